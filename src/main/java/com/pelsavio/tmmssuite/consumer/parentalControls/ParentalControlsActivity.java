/*
 * Shows the parental controls screen as two tabs, app lock and website filter, and blocks touches
 * on its content until a password check passes for a logged-in user. onCreate disables the main
 * layout when the user is logged in and pwdChecked is false. Either an unlock result from the lock
 * screen listener or an activity result with request code 7139 and result 100 enables it again and
 * sets pwdChecked, which the saved instance state carries across recreation. A login receiver,
 * registered in onCreate and removed in onDestroy, reacts to login, account creation and SSO
 * credential broadcasts by finishing the screen or opening an SSO or plain login page. A one-time
 * hint for the lock setting menu icon is driven by the app lock used count in AppPrefs and the
 * shared static lockIconPosition, which is measured after layout.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.main.ui.SsoLoginActivity;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.consumer.pagerindicator.TabPageIndicator;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.LockStateTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.ChildClickableLinearLayout;
import com.pelsavio.uicomponent.Dialog2;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ParentalControlsActivity extends TrackedActivity {
    private final static String LOG_TAG = LogTagUtil.getTag(ParentalControlsActivity.class);
    /**
     * Bundle key under which onSaveInstanceState stores pwdChecked and onCreate reads it back.
     */
    private static final String PWD_CHECKED = "PWD_CHECKED";
	private TabPageIndicator tabIndicator = null;
    private ViewPager viewPager = null;
    private MenuCommonOperation menuHelper = null;
    /**
     * Filled by the pager adapter's getItem and keyed by page position, so it holds at most the
     * two pages it creates.
     */
    private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>(2);
    /**
     * Nothing in this class reassigns it, so onCreate always opens the pager on page 0, the app
     * lock tab.
     */
    private int currentPage = 0;
    private NetworkJobManager jobManager = null;
    private BroadcastReceiver loginReceiver = null;
    /**
     * Screen x and y of the lock setting icon, with x moved to the icon's horizontal centre. An x
     * of 0 means it has not been measured yet. Because it is static, a measured value carries over
     * to later instances of this activity.
     */
    public static int lockIconPosition[] = new int[2];
    /**
     * True once a password check has passed in this activity. While false for a logged-in user,
     * the main layout's children stay unclickable.
     */
    private boolean pwdChecked = false;

    /**
     * Runs the inherited lock checker on the main thread when a message with what 9999 arrives.
     */
    private Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
            if(msg.what == 9999)
            {
                getSelfLockChecker().checkLock();
            }
        }
    };

	/**
	 * Writes the alpha into the window's layout params. onBackPressed passes 0 so the window
	 * becomes fully transparent before the default back handling runs.
	 */
	private void setWindowAlpha(float alpha)
    {
    	Logger.debug("ParentalControlsActivity setWindowAlpha alpha=" + alpha);
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		layout.alpha = alpha;
		getWindow().setAttributes(layout);
    }
    
    /**
     * With false, the children of ly_main ignore clicks. This is how the screen stays blocked
     * until a password check passes.
     */
    private void setMainLayoutClickable(boolean clickable)
    {
        ((ChildClickableLinearLayout)findViewById(R.id.ly_main)).setChildClickable(clickable);
    }
    
    /**
     * Launches the hint screen if the icon position is already known, otherwise waits for the next
     * layout pass to measure it. Setting the used count to 6 pushes it past the threshold of 5, so
     * advanceHintCounter never calls this again. For example, count 5 leads here, becomes 6, and
     * later unlocks leave it at 6.
     */
    private void showHintLockSetting()
    {
        if(lockIconPosition[0] > 0)
        {
            AppPrefs.setAppLockUsedCount(6);
            Intent intent = new Intent(this, HintLockSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            try
            {
                final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
                
                if(observer != null && observer.isAlive())
                {
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener()
                            { 
                                @Override
                                public void onGlobalLayout() 
                                { 
                                    // Another path has already shown the hint and raised the count
                                    // above 5, so the listener removes itself without launching it
                                    // a second time.
                                    if(AppPrefs.getAppLockUsedCount() > 5)
                                    {
                                        if (observer.isAlive())
                                        { 
                                            observer.removeGlobalOnLayoutListener(this);
                                        }
                                        return;
                                    }
                                    
                                    if(lockIconPosition[0] == 0)
                                    {
                                        View v = findViewById(R.id.lock_setting);
                                        if(v != null)
                                        {
                                            // getLocationOnScreen fills [x, y] with the view's
                                            // top-left corner. Adding half the width gives the
                                            // centre x, so x 600 with width 96 becomes 648.
                                            v.getLocationOnScreen(lockIconPosition);
                                            int width = v.getWidth();
                                            lockIconPosition[0] += width/2;
                                        }
                                    }
                                    
                                    // If the icon view was not found, x stays 0 and the hint is
                                    // skipped. The listener still removes itself below, so it does
                                    // not retry.
                                    if(lockIconPosition[0] > 0)
                                    {
                                        AppPrefs.setAppLockUsedCount(6);
                                        Intent intent = new Intent(ParentalControlsActivity.this, HintLockSettingActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                    
                                    // Removing the listener after one pass makes it a one-shot
                                    // callback instead of running on every layout.
                                    if (observer.isAlive())
                                    { 
                                        observer.removeGlobalOnLayoutListener(this);
                                    }
                                } 
                            });
                }
            }
            catch (Exception ex)
            {
                Logger.error("Failed to create ViewTreeObserver");
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Pre-measures the icon after the first layout so a later showHintLockSetting can launch the
     * hint at once. onCreate calls it only while the hint can still appear. It re-measures on each
     * call, overwriting the static position.
     */
    private void measureLockSettingPosition()
    {
        try
        {
            final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            
            if(observer != null && observer.isAlive())
            {
                observer.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener()
                        { 
                            @Override
                            public void onGlobalLayout() 
                            { 
                                View v = findViewById(R.id.lock_setting);
                                if(v != null)
                                {
                                    v.getLocationOnScreen(lockIconPosition);
                                    int width = v.getWidth();
                                    lockIconPosition[0] += width/2;
                                }
                                if (observer.isAlive())
                                { 
                                    observer.removeGlobalOnLayoutListener(this);
                                } 
                            } 
                        });
            }
        }
        catch (Exception ex)
        {
            Logger.error("Failed to create ViewTreeObserver");
            ex.printStackTrace();
        }
    }
    
    /**
     * The null check keeps this to a single registration per instance. The filter requires the
     * package-name category, so only broadcasts that carry that category are delivered.
     */
    private void registerLoginReceiver()
    {
        if (loginReceiver == null) {
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action))
                        return;
                    Bundle extras = intent.getExtras();
                    int from_page = 0;
                    if (extras != null) {
                        // A missing extras bundle or key leaves from_page at 0, which counts as
                        // "not 114" in the account creation check below.
                        from_page = extras.getInt("from_page", 0);
                    }
                    if (TextUtils.isEmpty(action))
                        return;

                    // Login success always finishes this screen. Account creation success finishes
                    // it only when from_page is not 114.
                    if (action.equals("com.tmmssuite.consumer.login.success")
                            || (action.equals("com.tmmssuite.consumer.createaccount.success") && from_page != 114)) {
                        finish();
                        return;
                    } else if (action.equals("com.pelsavio.tmmssuite.QueryCredentialFromPC.succ")) {
                        JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        if (jobResult == null) {
                            return;
                        }
                        String SSOList = (String) jobResult.result;
                        Log.d(LOG_TAG, "SSOList received");
                        try {
                            JSONArray jsonArray = new JSONArray(SSOList);
                            if (jsonArray.length() > 0) {
                                AppPrefs.setCredentialList(SSOList);
                                ProgressHelper.dismiss();
                                openSsoLoginPage();
                                return;
                            }
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "server returned wrong json format");
                        }
                    } else if (!action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro"))
                        return;

                    // Reached on a token error, an empty credential list, or unparsable JSON. The
                    // progress indicator shown by checkSsoCredential is dismissed before the login
                    // page opens.
                    ProgressHelper.dismiss();
                    openLoginPage();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.tmmssuite.consumer.createaccount.success");
            filter.addAction("com.tmmssuite.consumer.login.success");
            filter.addAction("com.pelsavio.tmmssuite.QueryCredentialFromPC.succ");
            filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
            filter.addCategory(getPackageName());
            ViewUtil.registerNotExportedReceiver(this, loginReceiver, filter);
        }
    }
    
    /**
     * Exceptions from unregisterReceiver are caught so onDestroy can finish. Clearing the field
     * lets registerLoginReceiver register again.
     */
    private void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            try {
                unregisterReceiver(loginReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loginReceiver = null;
        }
    }
    
    /**
     * Tags the login page with from_page 101, the same value openSsoLoginPage sends.
     */
    private void openLoginPage() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("from_page", 101);
        startActivity(intent);
    }
    
    private void openSsoLoginPage() {
        Intent intent = new Intent(this, SsoLoginActivity.class);
        intent.putExtra("from_page", 101);
        startActivity(intent);
    }
    
    /**
     * Counts successful unlocks only while no app lock password is set. Counts 0 to 4 go up by
     * one, for example 3 becomes 4. At exactly 5 the hint is shown, which sets the count to 6 and
     * stops further counting.
     */
    private void advanceHintCounter()
    {
        if(AppPrefs.getAppLockPasswordValue() == null)
        {
            int count = AppPrefs.getAppLockUsedCount();
            if(count < 5)
            {
                count += 1;
                AppPrefs.setAppLockUsedCount(count);
            }
            else if(count == 5)
            {
                showHintLockSetting();
            }
        }
    }
    
    /**
     * Passes self-protection settings with a fixed source string to the inherited setters, then
     * installs the lock screen listener.
     */
    private void	setupSelfLock()
    {
        setSelfProtectionLazy(false);
        setSelfProtectionCheckCfg(false);
        setSelfProtectionCheckExtra(true);
        setSelfProtectionSource("com.pelsavio.tmms.pc");


        
        // Both callbacks forward to the inherited lock checker. The unlock callback also enables
        // the layout, sets pwdChecked and advances the hint counter, the same steps
        // onActivityResult takes for request 7139.
        getSelfLockChecker().setLockScreenListener(new AppLockScreenAddView.LockActionListener(){

            @Override
            public void onLockAction(String source, int reason) {
                Logger.debug("ParentalControlsActivity onUnlockFailed reason=" + reason);
                getSelfLockChecker().onLockScreenResult(source,reason);
            }

            @Override
            public void onUnlockResult(String source, 
                    boolean result) {
                Logger.debug("ParentalControlsActivity onUnlockSuccess");
                
                getSelfLockChecker().onLockScreenUnlocked(source, result);
                
                // password accepted: enable the activity's touch events
                setMainLayoutClickable(true);
                
                pwdChecked=true;
                advanceHintCounter();
            }
            
        });
    }

    /**
     * Without network it shows dialog 1016 and stops. With a non-empty client token it shows
     * progress and starts a credential query whose completion arrives at loginReceiver as the succ
     * action. An empty token goes straight to the login page.
     */
    public void checkSsoCredential() {
        if (!ViewUtil.isNetworkAvailable(this)) {
            showDialog(1016);
            return;
        }

        String clientToken = SsoTokenStore.getClientToken(getApplicationContext());
        if (!clientToken.equals("")) {
            ProgressHelper.show(this);
            NetworkJobManager.getInstance(this).startQueryCredentialWithClientToken(clientToken,
                    "com.pelsavio.tmmssuite.QueryCredentialFromPC.succ");
        } else {
            openLoginPage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("ParentalControlsActivity onActivityResult requestCode=" + requestCode + ", resultCode="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Request 7139 with result 100 is treated as a passed password check, exactly like the
        // lock screen's unlock callback.
        if(requestCode == 7139)
        {
            if(resultCode == 100)
            {
                setMainLayoutClickable(true);
                pwdChecked=true;     
                advanceHintCounter();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Makes the window transparent before the default back handling.
        setWindowAlpha(0.0F);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.parental_controls_main);
        getSupportActionBar().setTitle(R.string.parental_controls);
        ViewUtil.setupActivity(this);
        
        // pwdChecked must be restored before the clickability decision below, otherwise a
        // recreated screen would block a user who already passed.
        if(savedInstanceState != null){
            pwdChecked = savedInstanceState.getBoolean(PWD_CHECKED, false);
            Logger.log(LOG_TAG,"get saved mPwdChecked: " + pwdChecked);
        }
        Logger.log(LOG_TAG,"mPwdChecked: " + pwdChecked);
        
        jobManager = NetworkJobManager.getInstance(getApplicationContext());
        // If no job manager is available the screen finishes early, which also leaves the
        // receiver, pager and self lock unset.
        if (jobManager == null) {
            finish();
            return;
        }
        
        // Only a logged-in user who has not yet passed the password check starts with an
        // unclickable layout.
        if(jobManager.isLogin() && !pwdChecked){
            setMainLayoutClickable(false);
        }else{
            setMainLayoutClickable(true);
        }
        
        registerLoginReceiver();
        
        menuHelper = new MenuCommonOperation(this);
    	tabIndicator = (TabPageIndicator) findViewById(R.id.parental_controls_fragment_indicator);
        viewPager = (ViewPager) findViewById(R.id.parental_controls_fragment_vPager);
        
		// The two titles are handed over in page order: page 0 shows lock_app and page 1 shows
		// website_filter.
		ParentalControlsPagerAdapter pagerAdapter = new ParentalControlsPagerAdapter(getSupportFragmentManager(), getString(R.string.lock_app), getString(R.string.website_filter));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentPage);
		
		// The indicator is bound to the pager only after the adapter is set, so it can read the
		// page titles.
		tabIndicator.setViewPager(viewPager);

		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// This method will be invoked when a new page becomes selected.
			@Override
			public void onPageSelected(int position) { }

			// This method will be invoked when the current page is scrolled
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			// Called when the scroll state changes:
			// SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		
        // Measures the icon only while no password is set and the count is at most 5, the same
        // conditions under which the hint can still appear.
        if(AppPrefs.getAppLockPasswordValue() == null && AppPrefs.getAppLockUsedCount() <= 5)
        {
            measureLockSettingPosition();
        }
		
        setupSelfLock();
        
        // remember when parental controls was first opened
        SharedPreferences premiumPref = getSharedPreferences("premium_sharedprefs_summary", 0);
        // Stores the time of the first opening in epoch milliseconds. A stored 0 means never
        // opened, so later openings keep the first value.
        long parentalControlStartTime = premiumPref.getLong("key_pc", 0L);
        if (parentalControlStartTime == 0L) {
                premiumPref.edit().putLong("key_pc", new Date().getTime()).commit();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {    	
    	// Builds the two OK-only dialogs for ids 110 and 1016. Any other id returns null.
    	switch(id)
    	{
    		case 110:
	    	{
	            Dialog dialog = new Dialog2.AlertDialogBuilder(this)
	            	.setTitle(R.string.remote_wipe_popup_title)
	            	.setMessage(R.string.remote_wipe_popup_desc)
	                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
	                    public void onClick(DialogInterface dialog, int whichButton) { 
	                    dialog.dismiss();                                                
	                    } 
	                })
	                .create();

	            return dialog;
	    	}
            case 1016:
            {
                Dialog dialog = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
                            public void onClick(DialogInterface dialog, int whichButton) { 
                                dialog.dismiss(); 
                            } 
                        }).create();
    
                return dialog;
            }    	    
    	}
    	
    	return null;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // app_lock_setting is inflated first, so its lock_setting item comes before the main page
        // items.
        mi.inflate(R.menu.app_lock_setting, menu);
    	mi.inflate(R.menu.main_page_menu, menu);
		return true;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLoginReceiver();
    }

    /**
     * lock_setting opens the app lock settings and every other item goes to menuHelper. The method
     * always returns true, marking each item as handled.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	switch (itemId) {
        case R.id.lock_setting:
        {
            Intent intent = new Intent(this, AppLockSettingActivity.class);
            startActivity(intent);
            break;
        }
    	default:
    		menuHelper.handleMenuItem(itemId);
    		break;
    	}
    	
		return true;
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes onCreateOptionsMenu inflated lock_setting, and that jobManager is set because
        // onCreate finishes when it is null.
        MenuItem item = menu.findItem(R.id.lock_setting);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        boolean enable = true;
        // When logged out, the lock setting item is shown with the disabled icon and cannot be
        // tapped. When logged in, it uses the normal icon.
        if(!jobManager.isLogin()) {
            item.setIcon(R.drawable.ico_password_switch_disabled);
            enable = false;
        } else {
            item.setIcon(R.drawable.ico_password_switch);
        }
        item.setEnabled(enable);
    	menuHelper.updateMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onResume()
    {
    	super.onResume();
        // Forces onPrepareOptionsMenu to run again so the lock setting item reflects any login
        // change made while this screen was in the background.
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // Saved so a recreated screen does not ask for the password again.
        bundle.putBoolean(PWD_CHECKED, pwdChecked);
        Logger.log(LOG_TAG,"save PWD_CHECKED: " + pwdChecked);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // AppPrefs is initialised before its switch state is read for the tracker.
        AppPrefs.init(this);
        LockStateTracker.setLockEnabled(AppPrefs.getAppLockSwitchEnableState());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Reports the current app lock switch state to the tracker, tagged with this class's
        // simple name plus "_AppLock".
        LockStateTracker.updateLockState(this, AppPrefs.getAppLockSwitchEnableState(), ParentalControlsActivity.class.getSimpleName() + "_AppLock");
    }
    
    /**
     * Fixed two-page adapter: app lock on page 0 and website filter on page 1.
     */
    private class ParentalControlsPagerAdapter extends FragmentPagerAdapter {
		private String title = null;
		private String secondTitle = null;
		
		public ParentalControlsPagerAdapter(FragmentManager fm, String title, String secondTitle) {
			super(fm);
			this.title = title;
			this.secondTitle = secondTitle;
		}
		
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if(position == 0) {
				fragment = new APPLockPageFragment();
			}
			else if(position == 1) {
				fragment = new WebsiteFilterPageFragment();
			}

			if (fragment != null) {
                fragments.put(position, fragment);
			}

			return fragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
		            // Uses the remainder mod 2, so position 3 gives secondTitle. A negative
		            // position gives a remainder of -1 and falls to the default.
		            switch (position % 2) {
		            case 0:
		                return title;
		            case 1:
		                return secondTitle;

		            default:
		                return "Error";
		            }
		    }
		}
}
