/*
 * Shows the outcome text of a pattern update in an untitled, dialog-styled activity, with a
 * support link below it. onCreate reads the text from the "logresult" extra and passes it to
 * shouldHideSupport and getSupportUrl. Both match that text against localized result strings to
 * set the link's visibility and target. The close button finishes the activity. If a recent task
 * is rooted at this same class, it also starts the app's launch intent.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.util.NetworkChecker;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Iterator;
import java.util.List;

public class UpdateResultDialog extends BaseActivity {

    private SupportDetailLink supportLink;

    /**
     * Matches the text against the localized strings by exact equality, so it must be the resource
     * text unchanged. A result that matches none of the four strings, such as the success text,
     * still builds a URL, with an empty topic code. Null returns "" without building any URL.
     */
    public String getSupportUrl(String result) {
        String ikb = "";
        if (result == null) {
            return "";
        }
        if (result.equals(getString(R.string.update_cancel))) {
            ikb = "PaU4"; // User cancel update
        } else if (result.equals(getString(R.string.update_network_error))) {
            ikb = "PaU5"; // Network Error
        } else if (result.equals(getString(R.string.update_limited_storage))) {
            ikb = "PaU6"; // Limited storage
        } else if (result.equals(getString(R.string.update_failed))) {
            ikb = "PaU3"; // Failed
        }
        return IkbUrlBuilder.buildIkbUrl(this, "PatternUpdate", ikb);
    }

    /**
     * Null, success, no-need and cancel results hide the link. A network error hides it only while
     * no network is available, so with a connection the link stays visible. Any other text,
     * including the failure and limited-storage strings, shows it.
     */
    public boolean shouldHideSupport(String result, boolean isNetworkAvailable) {
        return result == null
                || result.equals(getString(R.string.update_success))
                || result.equals(getString(R.string.update_no_need))
                || result.equals(getString(R.string.update_cancel))
                || (result.equals(getString(R.string.update_network_error)) && !isNetworkAvailable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_result_dialog);

        ViewUtil.setupDialogWindow(this);

        supportLink = (SupportDetailLink) findViewById(R.id.ikb_support_link);

        Intent intent = new Intent();
        intent = getIntent();

        // This is null when the extra is absent. Both helpers below accept null and return hidden
        // and an empty URL.
        String log = intent.getStringExtra("logresult");

        boolean isNetworkAvailable =
                new NetworkChecker(getApplicationContext()).isNetworkAvailable();
        supportLink.setHide(shouldHideSupport(log, isNetworkAvailable));
        supportLink.setSupportURL(getSupportUrl(log));

        Button cancel = (Button) findViewById(R.id.btn_update_result_cancel);
        TextView tvResult = (TextView) findViewById(R.id.tv_update_result);
        tvResult.setText(log);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean alreadyExist = false;
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Scans up to 20 recent tasks, including those excluded from recents, for one
                // whose base intent targets this activity class.
                List<ActivityManager.RecentTaskInfo> listTaskInfo = activityManager.getRecentTasks(20,
                        ActivityManager.RECENT_WITH_EXCLUDED);
                String myPackageName = UpdateResultDialog.this.getClass().getName();
                Iterator<ActivityManager.RecentTaskInfo> it = listTaskInfo.iterator();

                while (it.hasNext()) {
                    ActivityManager.RecentTaskInfo taskInfo = it.next();
                    // An entry with no base intent or component throws here, and the catch skips
                    // that entry instead of ending the scan.
                    try {
                        if ((myPackageName.equals(taskInfo.baseIntent.getComponent().getClassName()))) {
                            alreadyExist = true;
                            break;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
                // finish runs before the relaunch check, so the dialog closes whether or not the
                // launch intent is started.
                UpdateResultDialog.this.finish();
                if (alreadyExist) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(intent);
                }
            }

        });
    }
}
