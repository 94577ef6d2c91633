/*
 * Floating alert Activity that lists URLs and lets the user close it or allow the latest URL.
 * startAlert launches it with the URL in an extra. Because of SINGLE_TOP and CLEAR_TOP, an
 * instance already on top receives onNewIntent instead, so later URLs join the open list.
 * handleIntent strips the scheme, puts the URL at the top without duplicates, keeps a list per
 * source package when a package extra is present, and refreshes the adapter. The runtime subclass
 * name picks the IM layout or the website layout.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealtimeAlert4Url extends BaseActivity {
    /**
     * handleIntent calls notifyDataSetChanged on this adapter, so setupListView must run before
     * the first handleIntent.
     */
    protected SimpleAdapter urlAdapter = null;
    private ImageView iconView;
    protected TextView titleView;
    protected TextView suggestionView;
    private Button closeButton;
    private TextView allowUrlView;
    /**
     * Rows shown newest first. The adapter holds this same list object, so it is changed in place
     * and must not be reassigned.
     */
    protected List<Map<String, Object>> urlItems = new ArrayList<Map<String, Object>>();
    /**
     * Per-package URL lists, kept for the life of this instance.
     */
    protected Map<String, List<Map<String, Object>>> itemsByPackage = new HashMap<String, List<Map<String, Object>>>();
    WtpSettings urlStore = WtpSettings.getInstance();
    /**
     * The latest URL with its scheme removed; the allow action flags only this one.
     */
    private String currentUrl;

    public RealtimeAlert4Url() {
    }

    /**
     * Does nothing for a null or empty url. It sets no package extra, so alerts started here use
     * the shared list.
     */
    public static void startAlert(Context context, String url, Class<?> clazz) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, clazz);
            intent.putExtra("ACTION_DATA_URL", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    private void handleIntent(Intent intent) {
        String pkg = intent.getStringExtra("ACTION_DATA_PKG");
        currentUrl = intent.getStringExtra("ACTION_DATA_URL");
        int index = currentUrl.indexOf("://");
        if (index > 0) {
            currentUrl = currentUrl.substring(index + 3);
        }
        Logger.info("RealtimeAlert4Url", "onNewIntent: " + currentUrl + ", pkg: " + pkg);
        // The display is replaced by a copy of this package's list, so rows from other packages
        // disappear. For example, a.com under package A followed by b.com under package B shows
        // only b.com.
        if (!TextUtils.isEmpty(pkg)) {
            List<Map<String, Object>> items = itemsByPackage.get(pkg);
            if (items == null) {
                items = new ArrayList<Map<String, Object>>();
                itemsByPackage.put(pkg, items);
            }
            addUrl(items, currentUrl);
            urlItems.clear();
            urlItems.addAll(items);
            Drawable icon = PackageUtils.getIcon(pkg);
            // A null icon leaves the previous icon showing.
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
        } else {
            addUrl(urlItems, currentUrl);
        }
        updateSuggestionText();
        // Runs after updateSuggestionText so that the IM layout overwrites the title.
        updateTitleForType();
        urlAdapter.notifyDataSetChanged();
    }

    /**
     * Needs overlay permission; API 26 and above requires TYPE_APPLICATION_OVERLAY. On failure the
     * stack trace is printed and the window keeps its normal type.
     */
    private void applyWindowType() {
        if (PermissionUtil.hasOverlayPermission(this)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches substrings of the runtime class name, so RealtimeAlert4FaceBookLite gets the IM
     * layout while the Gmail, SMS and WhatsApp subclasses get the website layout. Renaming a
     * subclass can switch its layout.
     */
    private void updateTitleForType() {
        String className = getClass().getSimpleName();
        boolean applyImLayout = false;
        if (!TextUtils.isEmpty(className)) {
            if (className.contains("Line") || className.contains("Twitter")
                    || className.contains("FaceBook") || className.contains("Messenger")
                    || className.contains("Instagram") || className.contains("Snapchat")) {
                applyImLayout = true;
            }
        }
        if (applyImLayout) {
            titleView.setText(R.string.im_block_title);
            closeButton.setText(R.string.close);
            allowUrlView.setVisibility(View.VISIBLE);
        } else {
            updateSuggestionText();
            closeButton.setText(R.string.i_got_it);
            allowUrlView.setVisibility(View.GONE);
        }
    }

    /**
     * Only exactly one row uses the singular strings; zero rows and two or more rows use the
     * plural ones.
     */
    protected void updateSuggestionText() {
        if (urlItems.size() == 1) {
            titleView.setText(R.string.website_alert_singular);
            suggestionView.setText(R.string.website_alert_suggestion_singular);
        } else {
            titleView.setText(R.string.website_alert);
            suggestionView.setText(R.string.website_alert_suggestion);
        }
    }

    /**
     * A new row goes to index 0, so the newest URL is on top. An empty URL is never reported as
     * present and is still added.
     */
    protected void addUrl(List<Map<String, Object>> list, String url) {
        if (containsUrl(list, url)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("item_name", url);
        Logger.info("RealtimeAlert4Url", "Add: " + url);
        list.add(0, map);
    }

    /**
     * Binds the item_name key of each row to the item_name view; addUrl writes the same key.
     */
    protected void setupListView() {
        ListView lv = (ListView) findViewById(R.id.url_list);
        lv.setDividerHeight(0);
        urlAdapter = new SimpleAdapter(this, urlItems,
                R.layout.realtimealert4url_item, new String[] {
                "item_name"
        }, new int[] {
                R.id.item_name
        });
        lv.setAdapter(urlAdapter);
    }

    /**
     * Exact, case-sensitive match, so "a.com" and "a.com/" count as different URLs.
     */
    protected boolean containsUrl(List<Map<String, Object>> list, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        for (Map<String, Object> map : list) {
            String item = (String) map.get("item_name");
            if (!TextUtils.isEmpty(item) && item.equals(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Touches outside the window go to the windows behind it and are still reported here as
        // outside events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.realtimealert4url);
        ViewUtil.applyTheme(this);
        applyWindowType();

        // The adapter and all views must exist before handleIntent updates them.
        setupListView();

        iconView = (ImageView) findViewById(R.id.img_icon);
        titleView = (TextView) findViewById(R.id.tv_title);
        suggestionView = (TextView) findViewById(R.id.tv_suggestion);
        closeButton = (Button) findViewById(R.id.dialog_btn_cancel);
        allowUrlView = (TextView) findViewById(R.id.tv_allow_url);

        handleIntent(getIntent());

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        allowUrlView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the alert whether or not a URL was flagged.
                if (!TextUtils.isEmpty(currentUrl)) {
                    urlStore.setFlagged(currentUrl, true);
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        urlItems.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the existing views; getIntent still returns the first intent.
        handleIntent(intent);
    }
}
