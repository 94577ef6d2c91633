/*
 * Adds the main options menu to a tracked activity. It inflates the chosen menu resource and hands
 * item clicks to MenuCommonOperation before the superclass. When chat support is allowed, it marks
 * the chat item with an alert dot, counting the openings in AppPrefs. The count field pairs
 * onCreateOptionsMenu with onPrepareOptionsMenu, so the first qualifying prepare after each
 * inflation skips the icon update.
 */
package com.pelsavio.tmmssuite.tracker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.CenteredImageSpan;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class TrackedMenuActivity extends TrackedActivity {
    private static final String LOG_TAG = "TrackedMenuActivity";

    protected MenuCommonOperation mMenuComOperation;
    /**
     * Starts at 1; onCreateOptionsMenu drops it to 0, and the next qualifying onPrepareOptionsMenu
     * raises it back to 1 instead of calling updateIcon, so the prepares after that update the
     * icon.
     */
    private int count = 1;
    private final static int MAX_OPENNING_MENU_TIMES = 3;
    private int mMainMenuId = R.menu.main_page_menu;

    private void updateIcon(Menu menu) {
        String chatSupport = getResources().getString(R.string.chat_support);

        MenuItem item = menu.findItem(R.id.item_chat_support);
        if (item == null) return;

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Mark the chat support item with an alert dot for the first few openings
        int openChatSupportTimes = AppPrefs.getOpenChatSupportTimes();
        // Stored counts 0, 1 and 2 show the dot and are raised to 1, 2 and 3; from then on the
        // plain title is used.
        if (openChatSupportTimes < MAX_OPENNING_MENU_TIMES) {
            openChatSupportTimes++;
            AppPrefs.setOpenChatSupportTimes(openChatSupportTimes);
            // The trailing * is the character the image span covers, e.g. a 10-character title
            // gives 12 characters and a span from 11 to 12.
            String iconText = getResources().getString(R.string.chat_support) + " *";
            builder.append(iconText);
            int iconLines = iconText.length();
            Drawable iconDraw = getResources().getDrawable(R.drawable.ico_alert_dot);
            iconDraw.setBounds(0, 0, iconDraw.getIntrinsicWidth(), iconDraw.getIntrinsicHeight());
            builder.setSpan(new CenteredImageSpan(iconDraw, 1), iconLines - 1, iconLines, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.append(chatSupport);
        }

        item.setTitle(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so onOptionsItemSelected and onPrepareOptionsMenu depend on onCreate
        // having run.
        mMenuComOperation = new MenuCommonOperation(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(mMainMenuId, menu);
		count--;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItem = item.getItemId();

		if (mMenuComOperation.handleMenuItem(menuItem)) {
            return true;
        }

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if (RemoteConfigManager.isChatSupportEnabled() &&
				(ViewUtil.isChatSupportAllowed(this) || ProviderConfig.isFeatureEDisabled() || ProviderConfig.isCESSP2())) {
	    	if (count != 0) {
	    		updateIcon(menu);
	    	} else {
	    		count++;
			}
		}

	    mMenuComOperation.updateMenu(menu);
	    return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Takes effect only if set before the options menu is inflated, because onCreateOptionsMenu
     * reads it at that point.
     */
    protected void setMainMenuId(int menuId) {
        mMainMenuId = menuId;
    }
}
