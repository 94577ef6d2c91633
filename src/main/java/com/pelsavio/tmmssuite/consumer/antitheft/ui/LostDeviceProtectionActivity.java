/*
 * Hosts the lost-device protection screen: a two-tab pager (device locating and the snoop camera)
 * behind a layout that stays unclickable until the self-protection lock is passed whenever an
 * account is logged in. onCreate unlocks the layout, stores the lock message, wires the lock
 * listener and receivers, and builds the pager; onResume then starts push (GCM/C2DM) registration
 * and refreshes the stored location state. Two broadcast receivers turn job results into dialogs,
 * the login screens or finishing the activity. The fragments call the public helpers here for
 * permission bit flags, credential lookup and the permissions screen.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.ui.SecretSnapFragment;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.main.ui.SsoLoginActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.pagerindicator.TabPageIndicator;
import com.pelsavio.tmmssuite.consumer.parentalControls.AppLockScreenAddView;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.ChildClickableLinearLayout;
import com.pelsavio.uicomponent.Dialog2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class LostDeviceProtectionActivity extends TrackedMenuActivity
{
    private static final String TAG = LogTagUtil.makeLogTag(LostDeviceProtectionActivity.class);

    SecretSnapFragment snapFragment;
    private NetworkJobManager netJobManager;
    /**
     * Ids passed to showDialog and matched in onCreateDialog; they are separate from the
     * registration error codes tested in c2dmReceiver, even though the numbers overlap.
     */
    public final int dialogSetupGoogleAccount = 1001;
    public final int dialogGoogleAccountError = 1002;
    public final int dialogConnectProblem = 1003;
    public final int dialogTooManyAccounts = 1004;
    public final int dialogNotSupported = 1005;
    public final int dialogBackgroundSync = 1006;
    public final int dialogLocationOff = 1007;

    /**
     * Built once in setupViewPager and read by LdpPagerAdapter, so its order fixes the tab order:
     * index 0 is the locate page, index 1 the snoop camera.
     */
    private ArrayList<Fragment> fragments = null;
    private TabPageIndicator tabIndicator = null;
    private ViewPager viewPager = null;
    private LdpPagerAdapter pagerAdapter = null;
    private int currentPage = 0;

    private ProgressDialog progressDialog = null;
    /**
     * Gates the registration checks in onResume. It starts true, turns false after a registration
     * error so resuming does not retry on its own, and turns true again when the user picks retry
     * or Google sign-in.
     */
    private boolean registrationPending = true;

    /**
     * Set when the lock screen is unlocked or the password activity reports success. It is written
     * to the saved state under "PWD_CHECKED", so recreating the activity does not lock the layout
     * again.
     */
    private boolean pwdChecked = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ldp_main);
        getSupportActionBar().setTitle(R.string.antitheft_title);
        if (savedInstanceState != null)
        {
            pwdChecked = savedInstanceState.getBoolean("PWD_CHECKED", false);
            Logger.verbose(TAG, "get saved mPwdChecked: " + pwdChecked);
        }
        Logger.verbose(TAG, "mPwdChecked: " + pwdChecked);
        netJobManager = NetworkJobManager.getInstance(getApplicationContext());
        // The main layout's children are clickable only when no account is logged in or the
        // password was already checked; otherwise the lock listener or onActivityResult enables
        // them later.
        setMainClickable(!netJobManager.isLogin() || pwdChecked);
        // Runs before the pager is built so the stored lock message already holds the account's
        // mail address when the fragments first read it.
        saveAccountAddress(getApplicationContext(), getResources().getString(R.string.phone_lock_message));
        setupSelfProtection();
        registerC2dmReceiver();
        registerLoginReceiver();
        setupViewPager();
    }

    private static String fillPlaceholder(String defaultMsg, String mailAddr)
    {
        int macthCount = 0;
        String ret = defaultMsg;
        // Reluctant match, so "[a] and [b]" yields two separate tokens instead of one span from
        // the first bracket to the last.
        Pattern p = Pattern.compile("\\[.*?\\]");
        Matcher matcher = p.matcher(ret);
        while (matcher.find())
        {
            ++macthCount;
            String targetStr = matcher.group(0);
            String replaceStr = null;
            switch (macthCount)
            {
                case 1:
                    replaceStr = mailAddr;
                    break;

                default:
                    break;
            }
            if ((replaceStr != null) && (replaceStr.length() > 0))
            {
                // String.replace swaps every copy of the matched text, so if the first token
                // appears twice, both copies get the address.
                ret = ret.replace(targetStr, replaceStr);
            }
        }
        return ret;
    }

    /**
     * Opens the system sync settings; the Google sign-in button of the account error dialog uses
     * it so the user can add or fix the account.
     */
    public static void openSyncSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SYNC_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Asks the user to turn on device administration. Setup hands off to
     * DeviceAdminUtil.requestAdmin and Later just closes the dialog.
     */
    public static void showDeviceAdminDialog(final Context context, final Switcher switcher) {
        // The switch is turned off before the dialog shows, so it reads off whichever button is
        // chosen; granting admin happens outside this dialog.
        switcher.setChecked(false);
        new Dialog2.AlertDialogBuilder(context)
                .setTitle(R.string.device_admin_title).
                setMessage(R.string.device_admin_content).
                setNeutralButton(R.string.device_admin_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                setPositiveButton(R.string.device_admin_setup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceAdminUtil.requestAdmin(context);
                    }
                }).create().show();
    }


    /**
     * Stores the lock-screen message with the account address filled in. It leaves an existing
     * message alone unless the address counts as a fake account, and it writes nothing when no
     * usable address exists.
     */
    public static void saveAccountAddress(Context context, String defaultMsg) {
        AppPrefs.init(context);
        String message = AppPrefs.getMessage();
        String mailAddr = NetworkJobManager.getInstance(context).getAccount();
        // A fake account address is blanked so it can never be written into the message.
        if (ServiceUtil.isFakeAccount(mailAddr)) {
            mailAddr = "";
        }
        // Early return keeps a saved message that may have been edited; the check runs on the
        // address after blanking, so whether it passes also depends on how isFakeAccount treats an
        // empty string.
        if ((message != null) && !ServiceUtil.isFakeAccount(mailAddr)) {
            return;
        }
        Logger.info(TAG, "mail address:" + mailAddr);
        if ((mailAddr != null) && (!"".equals(mailAddr)))
        {
            message = fillPlaceholder(defaultMsg, mailAddr);
            AppPrefs.setMessage(message);
        } else {
            Logger.error(TAG, "account is null");
        }
    }

    /**
     * Toggles click handling for every child of the main layout at once; the views themselves stay
     * visible either way.
     */
    private void setMainClickable(boolean clickable)
    {
        ChildClickableLinearLayout mainLayout = (ChildClickableLinearLayout) findViewById(R.id.ly_main);
        mainLayout.setChildClickable(clickable);
    }

    /**
     * Configures the inherited self-protection lock for this screen with the lazy, config and
     * extra checks off and its own source string. The listener passes lock and unlock results back
     * to the checker, then unlocks the main layout.
     */
    private void setupSelfProtection()
    {
        setSelfProtectionLazy(false);
        setSelfProtectionCheckCfg(false);
        setSelfProtectionCheckExtra(false);
        setSelfProtectionSource("com.pelsavio.tmms.ldp");
        // Both callbacks forward to getSelfLockChecker first so the checker keeps its own state,
        // and only then touch this activity.
        getSelfLockChecker().setLockScreenListener(new AppLockScreenAddView.LockActionListener() {
            @Override
            public void onLockAction(String packageName, int reason)
            {
                Logger.debug(TAG, "onUnlockFailed reason=" +
                        reason);
                getSelfLockChecker().onLockScreenResult(packageName, reason);
            }

            @Override
            public void onUnlockResult(String packageName, boolean ok)
            {
                Logger.debug(TAG, "onUnlockSuccess");
                // After the checker is told, the layout becomes clickable and pwdChecked is set,
                // so onSaveInstanceState keeps the unlock across recreation.
                getSelfLockChecker().onLockScreenUnlocked(packageName, ok);
                setMainClickable(true);
                pwdChecked = true;
            }
        });
    }

    /**
     * Null checks make this idempotent: fragments, adapter and indicator are created only on the
     * first call. The page listener and current item are set again on every call.
     */
    private void setupViewPager()
    {
        if (fragments == null)
        {
            fragments = new ArrayList<Fragment>();
            snapFragment = new SecretSnapFragment();
            fragments.add(new FindMyAndroidFragment());
            fragments.add(snapFragment);
        }

        if (viewPager == null)
        {
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            pagerAdapter = new LdpPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabIndicator = (TabPageIndicator) findViewById(R.id.tabindicator);
            tabIndicator.setViewPager(viewPager);
        }

        // The listener goes on the indicator, not the pager, because the indicator took over the
        // pager's callbacks in setViewPager.
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // The tab divider is visible only while the user drags between pages and hides
                // when scrolling settles or runs on its own.
                ViewUtil.setVisible(LostDeviceProtectionActivity.this, R.id.ly_tab_divider, state == ViewPager.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2)
            {
            }

            @Override
            public void onPageSelected(int paramInt)
            {
            }
        });
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Serves the shared fragments list. Being a state adapter, it may destroy off-screen fragments
     * and call getItem again, which returns the same stored instance.
     */
    public class LdpPagerAdapter extends FragmentStatePagerAdapter
    {
        public LdpPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles come from position modulo 2, so they line up with the list order: even
            // positions are the locate tab, odd ones the snoop camera tab.
            switch (position % 2)
            {
                case 0:
                    return getString(R.string.locate_device);
                case 1:
                    return getString(R.string.snoop_camera_title);
                default:
                    return "Error";
            }
        }
    }

    /**
     * Handles the result of push registration started in onResume or by the retry button. Success
     * only closes the progress dialog; an error also clears registrationPending and chooses a
     * dialog from the error code.
     */
    private BroadcastReceiver c2dmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsavio.tmmssuite.C2DMRegistrationJob.succ".equals(action)) {
                Logger.info(LostDeviceProtectionActivity.TAG, "register C2DM sucessfully");
                dismissProgressDialog();
            } else if ("com.pelsavio.tmmssuite.C2DMRegistrationJob.erro".equals(action)) {
                // Errors without a job result in the extras are ignored, which leaves the progress
                // dialog and registrationPending as they were.
                Bundle bundle = intent.getExtras();
                JobResult jobResult = JobResult.getJobResult(bundle);
                if (jobResult == null) {
                    return;
                }
                // The error job stores an Integer as its result; the cast relies on that.
                int errCode = (Integer) jobResult.result;
                Logger.error(LostDeviceProtectionActivity.TAG, "regiset c2dm err:" + errCode);
                dismissProgressDialog();
                // Cleared before the dialog shows, so the onResume that follows closing the dialog
                // does not start registration again.
                registrationPending = false;
                // 1003 opens the account setup screen, 1004 the account error dialog, 1005 the
                // too-many-accounts dialog, 1006 and 1007 the not-supported dialog, and any other
                // code the connection problem dialog with its retry button.
                if ((errCode == 1003)) {
                    //go to setup account
                    showDialog(dialogSetupGoogleAccount);
                } else if ((errCode == 1004)) {
                    //account error
                    showDialog(dialogGoogleAccountError);
                } else if ((errCode == 1005)) {
                    //too many account
                    showDialog(dialogTooManyAccounts);
                } else if ((errCode == 1006) || (errCode == 1007)) {
                    //not supported
                    showDialog(dialogNotSupported);
                } else {
                    //connection problem
                    showDialog(dialogConnectProblem);
                }
            }
        }
    };

    /**
     * Handles login results and the credential query that queryCredentials starts. Successful
     * login or account creation closes this screen; the query result sends the user to SSO login
     * or normal login.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int fromPage = 0;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                fromPage = bundle.getInt("from_page", 0);
            }
            // Success from either login flow finishes the activity unless the extras carry
            // from_page 114; a missing extra counts as 0, so it finishes.
            if (((action.equals("com.tmmssuite.consumer.login.success")) && (fromPage != 114))
                    || ((action.equals("com.tmmssuite.consumer.createaccount.success")) && (fromPage != 114))) {
                //if user logins, finish this activity
                finish();
            } else if (action.equals("com.pelsavio.tmmssuite.QueryCredentialFromLdp.succ")) {
                // The result is a JSON array of SSO email entries stored as one string.
                JobResult jobResult = JobResult.getJobResult(bundle);
                if (jobResult == null) {
                    return;
                }
                String ssoEmails = (String) jobResult.result;
                Logger.info(TAG, "SSOList: " + ssoEmails);

                JSONArray array = null;
                try {
                    // A non-empty array is saved as the credential list before SSO login opens.
                    // Both an empty array and unparsable text fall back to normal login, and every
                    // branch closes the ProgressHelper spinner that queryCredentials opened.
                    array = new JSONArray(ssoEmails);
                    if (array.length() > 0) {
                        AppPrefs.setCredentialList(ssoEmails);
                        ProgressHelper.dismiss();
                        startSsoLoginActivity();
                    } else { //if there are no email..
                        ProgressHelper.dismiss();
                        startLoginActivity();
                    }
                } catch (JSONException e) {
                    Logger.info(TAG, "server returned wrong json format");
                    ProgressHelper.dismiss();
                    startLoginActivity();
                }
            } else if (action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")) {
                // If generating the access token fails, the spinner closes and normal login opens.
                ProgressHelper.dismiss();
                startLoginActivity();
            }
        }
    };

    /**
     * Both filters need the app's package name as a category, so only intents tagged with it reach
     * the receiver. The same receiver is registered locally and with the context, and onDestroy
     * undoes both.
     */
    private void registerC2dmReceiver() {
        IntentFilter ifl = new IntentFilter();
        ifl.addAction("com.pelsavio.tmmssuite.C2DMRegistrationJob.succ");
        ifl.addAction("com.pelsavio.tmmssuite.C2DMRegistrationJob.erro");
        ifl.addCategory(getPackageName());
        ifl.addCategory(Intent.CATEGORY_DEFAULT);
        ViewUtil.registerLocalReceiver(this, c2dmReceiver, ifl);
        registerReceiver(c2dmReceiver, ifl);
    }

    /**
     * The local filter takes all four actions with the package category. The second filter has the
     * two success actions and no category, so app-wide success broadcasts without that category
     * still arrive.
     */
    private void registerLoginReceiver() {
        IntentFilter ifl = new IntentFilter();
        ifl.addAction("com.tmmssuite.consumer.createaccount.success");
        ifl.addAction("com.tmmssuite.consumer.login.success");
        ifl.addAction("com.pelsavio.tmmssuite.QueryCredentialFromLdp.succ");
        ifl.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        ifl.addCategory(getPackageName());
        ViewUtil.registerLocalReceiver(this, loginReceiver, ifl);
        // The login screens send their success app-wide; the job results above come locally.
        IntentFilter loginDone = new IntentFilter("com.tmmssuite.consumer.createaccount.success");
        loginDone.addAction("com.tmmssuite.consumer.login.success");
        ViewUtil.registerNotExportedReceiver(this, loginReceiver, loginDone);
    }

    /**
     * Both login starters send from_page 102, which tells the login screens where the request came
     * from.
     */
    private void startLoginActivity() {
        Intent login = new Intent(this, Login.class);
        login.putExtra("from_page", 102);
        startActivity(login);
    }

    private void startSsoLoginActivity()
    {
        Intent ssoIntent = new Intent(this, SsoLoginActivity.class);
        ssoIntent.putExtra("from_page", 102);
        startActivity(ssoIntent);
    }

    /**
     * Exceptions are swallowed so a receiver that is not registered in one of the two places does
     * not stop onDestroy.
     */
    private void unregisterLoginReceiver() {
        try {
            ViewUtil.unregisterLocalReceiver(this, loginReceiver);
            unregisterReceiver(loginReceiver);
        } catch (Exception e) {

        }

    }

    /**
     * Stores true when either the GPS or the network provider is on. It is called from onResume
     * and whenever the progress dialog is dismissed.
     */
    private void updateLocationState() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        AppPrefs.setLocationEnabled(gpsProvider || networkProvider);
    }

    /**
     * Builds the dialog for each id given to showDialog; the activity keeps the built dialog and
     * reuses it on later shows. Every branch shares the inflated message view, but only some set
     * its text and support link.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        View view = getLayoutInflater().inflate(R.layout.ikb_dialog_message, null);
        TextView messageText = (TextView) view.findViewById(R.id.tv_dialog_message);
        SupportDetailLink supportDetailLink = (SupportDetailLink) view.findViewById(R.id.ikb_support_link);
        Dialog2.AlertDialogBuilder build = null;
        // Setting up a Google account is a full activity, not a dialog, so it is started here and
        // no dialog is returned.
        if (id == dialogSetupGoogleAccount) {
            Intent setupAccount = new Intent(this, SetupGoogleAccountActivity.class);
            startActivity(setupAccount);
            return null;
        } else if (id == dialogGoogleAccountError) {
            // Cancelling or pressing search in this and the next three dialogs finishes the
            // activity; the key handler returns false so the dialog still gets the key.
            messageText.setText(getString(R.string.google_account_error));
            supportDetailLink.setHide(true);
            build = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.can_not_login)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                            if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
                                finish();
                            }
                            return false;
                        }
                    })
                    .setPositiveButton(R.string.sign_in_google_account, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Setting the flag again makes the next onResume, after the user comes
                            // back from sync settings, redo the registration checks.
                            registrationPending = true;
                            openSyncSettings(LostDeviceProtectionActivity.this);
                        }
                    });

        } else if (id == dialogConnectProblem) {
            messageText.setText(R.string.connect_google_problem);
            supportDetailLink.setHide(true);
            build = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.tmp_error)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                            if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
                                finish();
                            }
                            return false;
                        }
                    })
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The flag and progress dialog come before the registration starts, so
                            // the progress dialog is showing when c2dmReceiver reports the result.
                            registrationPending = true;
                            showProgressDialog();
                            netJobManager.startRegisterToGCM(false);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else if (id == dialogTooManyAccounts) {
            messageText.setText(R.string.too_many_google_account_used);
            // The support link points to the help page built for the "C2DM" and "C2DM5" keys; the
            // not-supported dialog uses "C2DM6".
            supportDetailLink.setSupportURL(IkbUrlBuilder.buildIkbUrl(this, "C2DM", "C2DM5"));
            build = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.unable_to_sign_in)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                            if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
                                finish();
                            }
                            return false;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else if (id == dialogNotSupported) {
            messageText.setText(R.string.prompt_to_reset);
            supportDetailLink.setSupportURL(IkbUrlBuilder.buildIkbUrl(this, "C2DM", "C2DM6"));
            build = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.not_supported)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                            if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
                                finish();
                            }
                            return false;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else if (id == dialogBackgroundSync) {
            // Not cancelable, so the user must either open sync settings or cancel, and cancel
            // finishes the activity.
            messageText.setText(R.string.enable_background_data_sync_content);
            supportDetailLink.setHide(true);
            build = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.enable_background_data_sync_title)
                    .setView(view)
                    .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent syncSettings = new Intent(
                                    Settings.ACTION_SYNC_SETTINGS);
                            startActivity(syncSettings);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else if (id == dialogLocationOff) {
            // Only here does Not now leave the activity open; the user stays on the screen with
            // location off.
            build = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.enable_location_title)
                    .setMessage(R.string.enable_location_content)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent locSettings = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(locSettings);
                        }
                    }).setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
        } else if (id == 1016) {
            // Shown by queryCredentials when there is no network; OK only closes the dialog.
            build = new Dialog2.AlertDialogBuilder(this)
                    .setTitle(R.string.unable_contact_tm)
                    .setMessage(R.string.unable_connect_internet)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            return null;
        }
        // Reached only by branches that set build; ids not handled above return null earlier.
        return build.create();
    }

    private boolean isBackgroundDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getBackgroundDataSetting();
    }

    /**
     * Creates at most one progress dialog; while one exists, more calls do nothing. Cancelling it
     * or pressing search finishes the activity.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    finish();
                }
                return false;
            }
        });
        // Errors from show are swallowed; the field is already set, so dismissProgressDialog can
        // still reset it.
        try {
            progressDialog.show();
        } catch (Exception e1) {

        }
    }

    /**
     * The field is cleared even when dismiss throws, so the next showProgressDialog builds a new
     * dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                progressDialog = null;
            }
        }
        // Runs whether or not a dialog existed. It refreshes the location state after registration
        // ends, which the onResume branch that shows the progress dialog skips.
        updateLocationState();
    }


    /**
     * Each resume rechecks registration while registrationPending holds. Background data comes
     * first, then whether GCM and C2DM registration are needed. Only the last two paths reach the
     * location update; the others leave it to dismissProgressDialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // After a registration error nothing runs here, not even the location update, until a
        // dialog button sets the flag again.
        if (registrationPending == false) {
            return;
        }
        // With background data off, the sync dialog shows and registration waits, because a job
        // started now could not reach the network.
        if (!isBackgroundDataEnabled()) {
            showDialog(dialogBackgroundSync);
            return;
        } else if (netJobManager.isNeedToRegisterGCM() == true && netJobManager.isNeedToRegisterC2DM() == true) {
            // When both registrations are needed, the progress dialog blocks the screen until
            // c2dmReceiver reports success or an error.
            showProgressDialog();
            if (progressDialog != null) {
                netJobManager.startRegisterToGCM(false);
            }
            return;
        } else if (netJobManager.isNeedToRegisterC2DM() == false
                && netJobManager.isNeedToRegisterGCM() == true) {
            // When only GCM needs registering, it runs in the background with no progress dialog,
            // and the location state updates at once.
            netJobManager.startRegisterToGCM(false);
        }
        // Check location provider status.
        updateLocationState();
    }

    /**
     * Undoes both registrations of c2dmReceiver and, through the helper that ignores failures,
     * both of loginReceiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtil.unregisterLocalReceiver(this, c2dmReceiver);
        unregisterReceiver(c2dmReceiver);
        unregisterLoginReceiver();
    }

    /**
     * Bit 0x40 marks the camera permission and 0x10 marks storage; the same 0x10 bit is used in
     * getAllPermissionFlags.
     */
    public int getStoragePermissionFlags()
    {
        int permissionFlags = 0;
        if (PermissionUtil.hasPermission(this, Manifest.permission.CAMERA))
        {
            permissionFlags |= 0x40;
        }
        if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            permissionFlags |= 0x10;
        }
        return permissionFlags;
    }

    /**
     * 80 is 0x50, meaning both 0x40 and 0x10. Flags 0x40 alone, that is 64, fail. Extra bits would
     * also fail, but getStoragePermissionFlags never sets any.
     */
    public boolean isCameraAndStorageGranted(int permissionFlags)
    {
        return permissionFlags == 80;
    }

    /**
     * Sets one bit per condition: 0x1 usage stats, 0x2 fine location, 0x8 call phone, 0x10
     * storage, 0x20 background sync, 0x80 non-empty GCM id, 0x100 device admin, 0x200 any location
     * provider. With every condition true the result is 0x3bb.
     */
    public int getAllPermissionFlags()
    {
        int permissionFlags = 0;

        if (PermissionUtil.isUsageStatsGranted(this))
        {
            permissionFlags |= 0x1;
        }
        if (PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            permissionFlags |= 0x2;
        }
        if (PermissionUtil.hasPermission(this, Manifest.permission.CALL_PHONE))
        {
            permissionFlags |= 0x8;
        }
        if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            permissionFlags |= 0x10;
        }
        if (PermissionUtil.isBackgroundSyncEnabled(this))
        {
            permissionFlags |= 0x20;
        }
        // Having a stored GCM registration id counts as granted; the masks in isPermissionGranted
        // leave this bit out.
        if (!PreferenceHelper.getInstance(this).gcmRegistrationID().isEmpty())
        {
            permissionFlags |= 0x80;
        }
        if (DeviceAdminUtil.isAdminActive(this))
        {
            permissionFlags |= 0x100;
        }
        if (GpsLocationHelper.isAnyLocationEnabled())
        {
            permissionFlags |= 0x200;
        }
        return permissionFlags;
    }

    public boolean isPermissionGranted(int permissionFlags)
    {
        // The usage-stats bit (0x1) is only required when the check is not skipped.
        if (ViewUtil.skipUsageStatsCheck())
        {
            // 0x33a is 0x200, 0x100, 0x20, 0x10, 0x8 and 0x2 combined. Example: everything but
            // usage stats gives 0x3ba; masked with 0x33a that is 0x33a, so it passes here, but
            // masked with 0x33b it stays 0x33a and fails below.
            return (permissionFlags & 0x33a) == 0x33a;
        }
        return (permissionFlags & 0x33b) ==
                0x33b;
    }

    public void openAllowPermissions()
    {
        Intent intent = new Intent(this, AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_ldp");
        startActivity(intent);
    }

    /**
     * With no network it shows dialog 1016. With a client token it shows the spinner and starts a
     * credential query whose result action loginReceiver handles. With an empty token it goes
     * straight to normal login.
     */
    public void queryCredentials()
    {
        if (!ViewUtil.isNetworkConnected(this))
        {
            showDialog(1016);
        } else {
            // Compared with equals on the token itself, so a null token would throw instead of
            // leading to login.
            String token = SsoTokenStore.getClientToken(getApplicationContext());
            if (!token.equals(""))
            {
                ProgressHelper.show(this);

                NetworkJobManager.getInstance(this).startQueryCredentialWithClientToken(token,
                        "com.pelsavio.tmmssuite.QueryCredentialFromLdp.succ");
            } else {
                startLoginActivity();
            }
        }
    }

    /**
     * The password activity reports success with request code 7139 and result code 100; only that
     * pair unlocks the layout. The base class still receives every result first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.debug(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the lock listener's unlock: the layout becomes clickable and pwdChecked is set
        // so the unlock is saved.
        if ((requestCode == 7139)
                && (resultCode == 100)) {
            setMainClickable(true);
            pwdChecked = true;
        }
    }

    /**
     * Only pwdChecked is saved; pager position and dialog state come from the base class or are
     * rebuilt in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PWD_CHECKED", pwdChecked);
        Logger.verbose(TAG, "save PWD_CHECKED: " + pwdChecked);
    }
}
