/*
 * Shows one saved web-protection block entry passed in intent extras and lets the user delete it.
 * onCreate reads the id, time, URL, package, category and risk level, clamps the risk level to the
 * four known names, fills the text views and reveals the app row only when a package is given. The
 * options menu offers delete, which purges the entry by itemId, toasts and closes, and cancel,
 * which just closes. A progress dialog can be created for id 263.
 */
package com.pelsavio.tmmssuite.consumer.wtp.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;

public class WtpLogDetailActivity extends TrackedActivity {

    /**
     * Indexed directly by riskLevel, so valid levels are 0 to 3.
     */
    private static final int[] RISK_TYPE_NAMES = {
            R.string.risk_type_name_0,
            R.string.risk_type_name_1,
            R.string.risk_type_name_2,
            R.string.risk_type_name_3
    };

    /**
     * Key passed to purgeHistoryById by the delete menu item; it is set only when the intent carries
     * extras.
     */
    private String itemId;
    /**
     * Display fields copied from the extras in onCreate; they stay null without extras.
     */
    private String blockTime = null;
    private String blockUrl = null;
    private String pkgName = null;
    private String category = null;
    private int riskLevel = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wtp_log_item_detail);
        getSupportActionBar().setTitle(R.string.details);

        ViewUtil.setupActivity(this);

        Bundle b = getIntent().getExtras();
        // Without extras the layout is shown with empty views and itemId stays null.
        if (b == null) {
            return;
        }

        itemId = b.getString("itemid");

        blockTime = b.getString("blocktime");
        blockUrl = b.getString("blockurl");
        pkgName = b.getString("pkgname");
        category = b.getString("category");

        riskLevel = b.getInt("risklevel", 0);
        // Out-of-range levels such as 7 or -1 fall back to 0, so the array lookup cannot throw.
        if (riskLevel >= RISK_TYPE_NAMES.length || riskLevel < 0) {
            riskLevel = 0 ;
        }

        TextView vBlockTime = (TextView) findViewById(R.id.wtp_log_time);
        TextView vBlockType = (TextView) findViewById(R.id.wtp_log_type);
        TextView vBlockUrl =(TextView) findViewById(R.id.wtp_log_url);
        TextView vRiskLevel = (TextView) findViewById(R.id.wtp_log_level);

        vBlockTime.setText(blockTime);
        vBlockUrl.setText(blockUrl);
        vRiskLevel.setText(RISK_TYPE_NAMES[riskLevel]);


        vBlockType.setText(category);

        if (!TextUtils.isEmpty(pkgName)) {
            findViewById(R.id.ly_app).setVisibility(View.VISIBLE);
            TextView vPkg = (TextView) findViewById(R.id.wtp_app);
            String name = PackageUtils.getAppName(pkgName);
            // Falls back to the bare package when no distinct app name is found; otherwise it
            // shows, for example, "Maps (com.example.maps)".
            if (TextUtils.isEmpty(name) || name.equals(pkgName)) {
                vPkg.setText(pkgName);
            } else {
                vPkg.setText(String.format("%s (%s)", name, pkgName));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 263 yields an indeterminate, non-cancelable progress dialog; any other id returns
            // null.
            case 263:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.wait));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                return pd;

            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The submenu appears as an always-shown delete icon holding the delete (10) and cancel
        // (12) items.
        SubMenu subMenuSetting = menu.addSubMenu(R.string.delete);
        subMenuSetting.add(Menu.NONE, 10, Menu.NONE, R.string.delete);
        subMenuSetting.add(Menu.NONE, 12, Menu.NONE, R.string.cancel);
        subMenuSetting.getItem().setIcon(R.drawable.btn_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        Logger.debug("WtpLogDetailActivity", "onOptionsItemSelected: " + item.getItemId());

        switch (item.getItemId()) {

        case 10:
            // Purges the entry before the toast and closing, so the history list no longer holds
            // it when the user returns.
            WtpProvider.getRepository(this).purgeHistoryById(itemId);
            Toast.makeText(getApplicationContext(), R.string.deleted,
                    Toast.LENGTH_SHORT).show();
            ViewUtil.closeActivity(this);
            return true;

        case 12: // cancel
            ViewUtil.closeActivity(this);
            return true;
        }

        // Other ids, such as the home button, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
