package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.os.Bundle;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

/**
 * One entry of the update log: its type, result and time.
 */
public class LogDetail extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_log_detail);
        getSupportActionBar().setTitle(R.string.updatelog_title);
        ((TextView) findViewById(R.id.scanner_log_type)).setText(getIntent().getStringExtra("logtype"));
        ((TextView) findViewById(R.id.scanner_log_result)).setText(getIntent().getStringExtra("logresult"));
        ((TextView) findViewById(R.id.scanner_log_time)).setText(getIntent().getStringExtra("logtime"));
    }
}
