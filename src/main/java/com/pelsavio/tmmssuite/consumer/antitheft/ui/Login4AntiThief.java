package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

/**
 * Sign-in asked for by lost device protection or parental controls: opens Login marked with the
 * page the sign-in came from (101 parental controls, 102 lost device protection), which Login
 * returns to afterwards.
 */
public class Login4AntiThief extends TrackedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent login = new Intent(this, Login.class);
        if (getIntent().getExtras() != null) {
            login.putExtras(getIntent().getExtras());
        }
        login.putExtra("from_page", "from_parental_control".equals(getIntent().getStringExtra("is_source")) ? 101 : 102);
        startActivity(login);
        finish();
    }
}
