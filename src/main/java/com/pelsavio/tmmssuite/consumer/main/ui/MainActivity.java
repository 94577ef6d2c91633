/*
 * Runs the main dashboard: a header with a scan button and status ring sits as the first row of a
 * grid of feature cards, and each card's text and level are built from cached summaries, settings
 * and permissions. updateWorkMode chooses between a pattern update, a health-check scan, a
 * security scan and normal mode from the update and scan agents, and shows the matching header
 * views. Scan callbacks, pattern-update handler messages and the stop button feed scanPercent and
 * trigger refreshes. Card data is loaded off the main thread by prepareUsageData; featureCards is
 * edited by id and then the adapter is notified. onCreate must run applyIntentState,
 * initFeatureCards and initStatusView in that order, and most delayed work runs on one handler
 * that onDestroy clears.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.pelsavio.appreport.activity.ReportMainActivity;
import com.pelsavio.optimizer.battery2.BatteryMonitor;
import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookLoginFragment;
import com.pelsavio.socialprivacyscanner.twitter.ui.TwitterLoginFragment;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.scan.ScanCallback;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.parentalControls.AppLockMonitor;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.CircleProgress;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanningResultActivity;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.HealthCheckHelper;
import com.pelsavio.tmmssuite.consumer.tutorial.PendingTipCounter;
import com.pelsavio.tmmssuite.consumer.util.SummaryCache;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldActivity;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldUtil;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.FeatureDemoActivity;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.FileRemover;
import com.pelsavio.tmmssuite.core.util.NetworkChecker;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.pmac.PmacSurvey;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import com.pelsavio.tmmssuite.wtp.cache.UrlPendingRegistry;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends TrackedMenuActivity implements ScanCallback {
    private static final String TAG = "MainActivity";

    private static int sColumnDefault = 2;
    /**
     * Carries scanPercent across activity instances in the same process: onDestroy writes it and
     * applyIntentState reads it back only when it is below 100. A recreated screen therefore keeps
     * an in-flight progress value but not the 101 finished marker.
     */
    private static int sSavedProgress = 0;

    /**
     * Delivers pattern-update progress messages to onPatternUpdateProgress on the thread that
     * created the activity. It also carries every delayed runnable posted through getHandler,
     * which onDestroy removes in one call.
     */
    protected Handler handler = new PatternUpdateHandler();
    protected MainFooterController mainHelper;
    protected ScanAgent scanManager;
    /**
     * Passed to FeatureCardAdapter when it is built and cleared after the card entrance animation
     * has run once. onCreate and applyIntentState turn it off whenever the intro is skipped.
     */
    protected boolean runAnimations = true;

    /**
     * Number of pending tips shown in the status ring. It is -1 until updateStatusView first reads
     * PendingTipCounter after a recorded scan, and 0 means protected. RippleRunnable stops at 0,
     * and updateWorkMode uses the value to pick the ok or the fix layout.
     */
    private int riskCount = -1;
    private View okStatusLayout;
    private View fixStatusLayout;
    private Button scanButton;
    private ImageView curveImage;
    private TextView okStatusText;
    private TextView riskCountText;
    private ImageView statusImage;
    private TextView fixStatusText;
    private ImageView statusBackground;
    private Animation scanAnimation;
    private Animation statusAnimation;
    private Animation alphaInAnimation;
    private Animation alphaOutAnimation;

    private ImageView rippleOne;
    private ImageView rippleTwo;
    private ImageView rippleThree;

    private View scanningEffectView;
    private View scanningCircleLayout;
    private View scanningLayout;
    private CircleProgress scanCircleProgress = null;
    private View updatingLayout;
    private TextView percentageText;
    private Button stopButton;
    /**
     * Progress shown in the circle. During a health check it holds the scaled 20..100 value,
     * during a security scan the raw percent, -1 while patterns update, and 101 once a scan
     * finishes or stops with an error. The 101 value pushes updateWorkMode out of the health-check
     * branch.
     */
    private int scanPercent = 0;
    /**
     * Tracks whether the scroll view is within 24dp of the top, so the overlay animates only when
     * that state flips rather than on every scroll event.
     */
    private boolean scrolledToTop = true;
    private NestedScrollView scrollView;

    private ImageView blurredOverlay;
    /**
     * The first fix label uses the space-padded strings from loadStatusTexts; later labels are set
     * straight from the resources.
     */
    private boolean firstFixText = true;
    private String thingsToFixText;
    private String thingToFixText;
    /**
     * Guards startRippleAnimation against scheduling a second set of ripple runnables. It is
     * cleared when a ripple runnable stops itself, or when the status turns to ready or protected.
     */
    private boolean rippleStarted = false;
    /**
     * True until the intro animation reveals the scan button. While true, the scan button stays
     * invisible in normal mode and onResume replays the intro instead of loading card data.
     */
    private boolean playIntroAnimation = true;
    private ImageView statusArrow;

    /**
     * Current header mode, recomputed by updateWorkMode whenever the agents may have changed.
     * RippleRunnable and prepareUsageData read it to decide what to animate or refresh.
     */
    private WorkMode workMode = WorkMode.NORMAL;

    private UpdatePatternAgent updateManager = UpdatePatternAgent.getInstance();

    /**
     * Set when the user stops a health check. The next NORMAL pass through updateWorkMode then
     * shows the interrupted popup, which clears this flag again after five seconds.
     */
    private boolean scanCancelled = false;

    private AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Together with refreshTypeFlags, lets requestRefresh merge the requests made within two
     * seconds into one posted run; that run clears both fields.
     */
    private boolean refreshPending = false;
    private int refreshTypeFlags = 0;

    /**
     * Makes the scan button visible and clears playIntroAnimation. Later onResume calls therefore
     * take the prepareUsageData branch instead of replaying the intro.
     */
    private void showScanButton() {
        ViewUtil.setVisibility(scanButton, View.VISIBLE);
        playIntroAnimation = false;
    }

    /**
     * updateWorkMode tests these as UPDATE_PATTERN, then HEALTH_CHECK, then SECURITY_SCAN, and
     * falls back to NORMAL, so a pattern update wins over any scan.
     */
    enum WorkMode {
        NORMAL,
        UPDATE_PATTERN,
        HEALTH_CHECK,
        SECURITY_SCAN
    }

    /**
     * Tags passed to AnimationEndListener so that one listener class can tell which animation
     * ended; only RIPPLE_1_ANIM has its own case there.
     */
    private enum AnimationType {
        SCAN_ANIM,
        STATUS_ANIM,
        CURVE_ANIM,
        RIPPLE_1_ANIM,
        RIPPLE_2_ANIM,
        RIPPLE_3_ANIM
    }

    /**
     * Routes messages by their what code. The handled code reads the agent's current progress
     * rather than taking it from the message, so no payload is read from the message.
     */
    private class PatternUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // pattern update progress changed
                case 911:
                    onPatternUpdateProgress(UpdatePatternAgent.getInstance().getProgress());
                    break;
            }
        }
    }

    private RecyclerView featureRecycler;
    private FeatureCardAdapter featureCardAdapter = null;
    private HeaderAdapter headerAdapter = null;
    private List<FeatureItem> featureCards = null;
    private FrameLayout statusView;
    private LinearLayout reportLayout;
    private LottieAnimationView reportAnimation;
    private LinearLayout featureDemoLayout;
    private View featureCardContainer;
    private int columnCount = 1;

    private BatteryMonitor optimizerInfo = null;
    private NetworkJobManager networkJobs = null;

    /**
     * Builds the card list and wires the recycler, the status header and the demo entry.
     * optimizerInfo and networkJobs must be set before buildFeatureCards runs, because several
     * card builders read them. statusView is inflated here, so initStatusView must run afterwards.
     * The grid and the adapter share one column count taken from resources.
     */
    private void initFeatureCards(Bundle savedInstanceState) {
        Logger.debug(TAG, "initFeatureCards");

        optimizerInfo = BatteryMonitor.getInstance(this);

        featureCards = buildFeatureCards();

        featureCardContainer = findViewById(R.id.fragment_feature_card);

        // runAnimations is read at this point, so it must already reflect applyIntentState.
        featureCardAdapter = new FeatureCardAdapter(this, featureCards, runAnimations);
        columnCount = getResources().getInteger(R.integer.dashboard_fc_column_num);
        featureCardAdapter.setItemsPerRow(columnCount);

        featureDemoLayout = findViewById(R.id.ll_feature_demo_card);
        scrollView = findViewById(R.id.scrollview);

        featureRecycler = findViewById(R.id.recycler);

        GridLayoutManager gridLayoutManager = new SafeGridLayoutManager(this, columnCount);
        featureRecycler.setLayoutManager(gridLayoutManager);
        featureRecycler.setNestedScrollingEnabled(false);

        headerAdapter = new HeaderAdapter(featureCardAdapter);
        // Inflated without a parent because it is handed to HeaderAdapter as its header view
        // rather than attached to a layout here.
        statusView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.mainui_status,
                null);
        reportLayout = statusView.findViewById(R.id.ll_report);
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ReportMainActivity.class);
                startActivity(intent);
            }
        });
        reportAnimation = statusView.findViewById(R.id.animation_report);
        // The Lottie asset plays once without looping; onResume plays it on the first resume and
        // jumps to its last frame on later ones.
        reportAnimation.setAnimation("in_app_report_icon.json");
        reportAnimation.loop(false);

        headerAdapter.setHeaderView(statusView);

        featureRecycler.setAdapter(headerAdapter);

        featureDemoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent featureIntent;
                // The target depends on the license check first. Otherwise the content shield
                // screen opens when the shield, the service permission or the browser package's
                // protection setting is off, and the demo opens when all three are on.
                if (LicenseFacade.isLicenseValid(MainActivity.this)) {
                    featureIntent = new Intent(MainActivity.this, FeatureDemoActivity.class);
                } else if (!ContentShieldUtil.isEnabled() || !PermissionUtil.hasServicePermission()
                        || !WtpSettings.getInstance().isEnabled("com.android.chrome")) {
                    featureIntent = new Intent(MainActivity.this, ContentShieldActivity.class);
                } else {
                    featureIntent = new Intent(MainActivity.this, FeatureDemoActivity.class);
                }
                featureIntent.putExtra("is_source", "from_feature_demo");
                startActivity(featureIntent);


            }
        });

        // The demo entry is shown only when that browser package is installed.
        featureDemoLayout.setVisibility(ViewUtil.isAppInstalled("com.android.chrome", this) ? View.VISIBLE : View.GONE);
    }

    /**
     * Walks FeatureItem.visibleIds in order and keeps only the ids that shouldShowCard approves,
     * so the list order follows visibleIds.
     */
    private List<FeatureItem> buildFeatureCards() {
        Logger.debug(TAG, "setFeatureCardInfoList()");

        List<FeatureItem> list = new ArrayList<>();
        for (Integer fid : FeatureItem.visibleIds) {
            if (shouldShowCard(fid)) {
                list.add(createFeatureCard(fid));
            }
        }
        return list;
    }

    /**
     * Rebuilds each listed card in featureCards through updateFeatureCard without notifying the
     * adapter; callers notify afterwards.
     */
    private void refreshCards(List<Integer> fidList) {
        Logger.debug(TAG, "refreshFeatureCards: " + Arrays.toString(fidList.toArray()));

        for (Integer fid : fidList) {
            updateFeatureCard(fid);
        }
    }

    /**
     * Shows or hides the interrupted-scan tip inside the header and returns the setVisibility
     * change flag, which updateWorkMode folds into its result. When shown, the tip's other icons
     * and texts are hidden. A five-second runnable then hides the tip and clears scanCancelled, so
     * the popup appears once per stop rather than on every later refresh.
     */
    private boolean updateScanCancelledPopup(boolean visible, boolean showExclamation, String msg) {
        boolean ret = false;
        View popup = statusView.findViewById(R.id.scan_cancelled);

        if (visible) {
            popup.findViewById(R.id.img_arrow_down).setVisibility(View.GONE);
            popup.findViewById(R.id.img_exclamation).setVisibility(showExclamation ? View.VISIBLE : View.GONE);
            popup.findViewById(R.id.tip_close).setVisibility(View.GONE);
            popup.findViewById(R.id.tv_expire_in_days).setVisibility(View.GONE);
            ((TextView) (popup.findViewById(R.id.tv_desc))).setText(msg);

            ret |= ViewUtil.setVisibility(popup, View.VISIBLE);
            // bringToFront and the elevation keep the tip above its siblings; the parent's
            // requestLayout and invalidate apply the new drawing order at once.
            popup.bringToFront();
            ViewCompat.setElevation(popup, 10F);
            ((View) (popup.getParent())).requestLayout();
            ((View) (popup.getParent())).invalidate();

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanCancelled = false;
                    ViewUtil.setVisibility((findViewById(R.id.scan_cancelled)), View.GONE);
                    pause(100, "dismiss popup");
                }
            }, 5000);
        } else {
            ret |= ViewUtil.setVisibility(popup, View.GONE);
        }

        return ret;
    }

    /**
     * Linear search by card id that returns -1 for a null list or a missing id. Example: ids [1,
     * 3, 7] with cardId 3 give 1.
     */
    private int indexOfCard(List<FeatureItem> list, int cardId) {
        int i = 0;
        while (list != null && i < list.size()) {
            if (list.get(i).getId() == cardId) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the first position whose id is greater than cardId, so inserting there keeps an
     * ascending list ascending. Example: ids [1, 3, 7] with cardId 5 give 2, cardId 9 gives 3
     * (append), and a null list gives 0.
     */
    private int insertIndexFor(List<FeatureItem> list, int cardId) {
        if (list == null) {
            return 0;
        }

        int i = 0;
        while (i < list.size()) {
            if (cardId < list.get(i).getId()) {
                return i;
            }
            i++;
        }

        return list.size();
    }

    /**
     * Chooses the zero, singular or plural resource by exact count and fills its single argument
     * with the locale-formatted number. Example: 1234 in an English locale becomes 1,234 and uses
     * the plural string; negative counts also take the plural.
     */
    private String pluralString(int strZero, int strSingular, int strPlural, int number) {
        String key = NumberFormat.getNumberInstance().format(number);

        switch (number) {
            case 0:
                return String.format(getResources().getString(strZero), key);
            case 1:
                return String.format(getResources().getString(strSingular), key);
            default:
                return String.format(getResources().getString(strPlural), key);
        }
    }

    /**
     * Works like pluralString, but places the formatted count first and appends rest after it, so
     * these resource strings must expect the count as their first argument. Example: number 3 with
     * one extra time string gives params [3, time] formatted with the plural resource. A null rest
     * leaves only the count.
     */
    private String pluralFormat(int strZero, int strSingular, int strPlural, int number, Object... rest) {
        Object[] params;
        if (rest != null) {
            params = new Object[rest.length + 1];
            params[0] = NumberFormat.getNumberInstance().format(number);
            System.arraycopy(rest, 0, params, 1, rest.length);
        } else {
            params = new Object[1];
            params[0] = NumberFormat.getNumberInstance().format(number);
        }

        String formatString;
        switch (number) {
            case 0:
                formatString = getResources().getString(strZero);
                break;
            case 1:
                formatString = getResources().getString(strSingular);
                break;
            default:
                formatString = getResources().getString(strPlural);
        }

        return String.format(formatString, params);
    }

    /**
     * Splits seconds into days, hours and minutes, drops the zero parts and joins the rest with
     * spaces; leftover seconds below a minute are discarded. Example: 90061 gives 1 day, 1 hour
     * (3661 / 3600) and 1 minute (61 / 60). When every part is zero, as with 45 seconds, the
     * one-minute string is returned so the card never shows an empty time.
     */
    private String formatDuration(long seconds) {
        int days = (int) (seconds / 86400);
        int hours = (int) (seconds % 86400 / 3600);

        int minutes = (int) (seconds % 3600 / 60);

        String strDay = "";
        strDay = days == 0 ? strDay : String.format(getResources().getString(R.string.day_simple), days);

        String strHour = "";
        strHour = hours == 0 ? strHour : String.format(getResources().getString(R.string.hour_simple), hours);

        String strMinute = "";
        strMinute = minutes == 0 ? strMinute : String.format(getResources().getString(R.string.minute_simple), minutes);

        String result = strDay.length() > 0 && strHour.length() > 0 ? strDay + " " + strHour : strDay + strHour;
        result = result.length() > 0 && strMinute.length() > 0 ? result + " " + strMinute : result + strMinute;
        if (result.length() == 0) {
            result = String.format(getResources().getString(R.string.minute_simple), 1);
        }

        return result;
    }

    // maps scan progress into the 20..100 range of the status circle
    private int scaleScanProgress(int percent) {
        // Example: 0 maps to 20, 50 to 60 (40 + 20) and 100 to 100; the cast truncates, so 1 gives
        // 20 (0.8 becomes 0).
        return (int) (percent * 0.80f) + 20;
    }

    /**
     * Refreshes scanManager from the singleton and sets the circle on the UI thread, so scan
     * callback threads may call this method. It skips the update once the scan is no longer
     * running or percent reaches 100, which leaves the final state to updateWorkMode and
     * refreshAll.
     */
    private void updateScanningCircle(final int percent) {
        scanManager = ScanAgent.getInstance();

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (scanManager != null && scanManager.isScanInProgress() && percent < 100) {
                            scanCircleProgress.setMainProgress(percent);
                            percentageText.setText(percent + "%");

                            pause(100, "updateScanningCircle");
                        }
                    }
                }
        );
    }

    /**
     * Called from PatternUpdateHandler. A progress above 100 is treated as a finished update:
     * scanPercent becomes -1 and refreshAll recomputes the mode, the status and the cards.
     * Otherwise updateWorkMode re-evaluates the mode before the circle is set to the raw progress.
     */
    private void onPatternUpdateProgress(final int progress) {
        if (progress <= 100) {
            updateWorkMode();
            scanCircleProgress.setMainProgress(progress);
        } else {
            Logger.info(TAG, "Pattern update finished.");
            scanPercent = -1;
            refreshAll(true);
        }

        pause(100, "updateUpdatingCircle");
    }

    /**
     * Synchronized so that callers on different threads do not interleave edits of featureCards. A
     * visible card is rebuilt and either replaces its existing entry or is inserted at its
     * id-ordered position; a hidden card is removed. An unknown fid returns without any change,
     * and this method never notifies the adapter.
     */
    private synchronized void updateFeatureCard(int fid) {
        if (featureCards == null) {
            Logger.debug(TAG, "updateFeatureCardInfoList() : mFeatureCardInfoList is null.");
            return;
        }

        int index = indexOfCard(featureCards, fid);

        if (shouldShowCard(fid)) {
            FeatureItem featureCardInfo = createFeatureCard(fid);

            if (featureCardInfo == null) {
                Logger.debug(TAG, "updateFeatureCardInfoList() : invalid fid(" + fid + ")");
                return;
            }

            if (index != -1) {
                featureCards.set(index, featureCardInfo);
            } else {
                index = insertIndexFor(featureCards, fid);
                featureCards.add(index, featureCardInfo);
            }
        } else {
            if (index != -1) {
                featureCards.remove(index);
            }
        }
    }

    /**
     * Dispatches to one builder per feature id; an unknown id is logged and gives null, which
     * updateFeatureCard treats as no change.
     */
    private FeatureItem createFeatureCard(int fid) {
        switch (fid) {
            case FeatureItem.FEATURE_ID_SCANNER:
                return buildThreatCard();
            case FeatureItem.FEATURE_ID_WIFI_CHECKER:
                return buildWifiCard();
            case FeatureItem.FEATURE_ID_PARENTAL_CONTROL:
                return buildParentalControlCard();
            case FeatureItem.FEATURE_ID_LDP:
                return buildLostDeviceCard();
            case FeatureItem.FEATURE_ID_APP_MANAGER:
                return buildAppManagerCard();
            case FeatureItem.FEATURE_ID_FB_SCANNER:
                return buildPrivacyCard();
            case FeatureItem.FEATURE_ID_SYSTEM_TUNER:
                return buildOptimizerCard();
            case FeatureItem.FEATURE_ID_PAYGUARD:
                return buildPayGuardCard();
            case FeatureItem.FEATURE_ID_CONTENT_SHIELD:
                return buildSafeSurfCard();
            default: {
                Logger.debug(TAG, "createFeatureCardInfo() : invalid fid(" + fid + ")");
                return null;
            }
        }
    }

    /**
     * Parental control has no gate and is always shown. Every other card follows
     * FeatureGate.isVisible, and unknown ids are hidden.
     */
    private boolean shouldShowCard(int fid) {
        switch (fid) {
            case FeatureItem.FEATURE_ID_SCANNER:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.THREAT_SCAN);
            case FeatureItem.FEATURE_ID_WIFI_CHECKER:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.WIFI_CHECKER);
            case FeatureItem.FEATURE_ID_PARENTAL_CONTROL:
                return true;
            case FeatureItem.FEATURE_ID_LDP:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.LOST_DEVICE_PROTECTION);
            case FeatureItem.FEATURE_ID_APP_MANAGER:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.APP_MANAGER);
            case FeatureItem.FEATURE_ID_FB_SCANNER:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.FPSA);
            case FeatureItem.FEATURE_ID_SYSTEM_TUNER:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.OPTIMIZER);
            case FeatureItem.FEATURE_ID_PAYGUARD:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.PAY_GUARD);
            case FeatureItem.FEATURE_ID_CONTENT_SHIELD:
                return FeatureGate.isVisible(this, FeatureGate.FeatureType.CONTENT_SHIELD);
            default: {
                Logger.debug(TAG, "isShowFeatureCard() : invalid fid(" + fid + ")");
                return false;
            }
        }
    }

    /**
     * Picks the scanner card text and level from the cached summaries, checking in this order. An
     * unavailable feature gives the trial or expiry text, level -11 and a different click action.
     * A running scan gives level -20. A last scan with threats uses the threat count as the level.
     * Real-time scan off gives -10. Otherwise the text describes fixed threats or scanned files
     * when they are counted, and the default description stays when neither is.
     */
    private FeatureItem buildThreatCard() {//FID_THREAT_SCANNER
        RelativeTime lastScan = SummaryCache.getSummary("threat_last_scan_summary");
        RelativeTime threatFix = SummaryCache.getSummary("threat_fix_summary");
        RelativeTime fileScan = SummaryCache.getSummary("threat_count_summary");

        String desc = getString(R.string.main_threat_scanner_desc);
        int level = 0;
        MainClickListener action = new MainClickListener(MainActivity.this, 1);

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.THREAT_SCAN)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else {
            if (ScanAgent.isScanning()) {
                desc = getResources().getString(R.string.scanning_now);
                level = -20;
            } else if (lastScan != null && lastScan.getCount() > 0) {
                // The count goes first and the summary's formatted time second, matching the
                // argument order of pluralFormat.
                desc = pluralFormat(R.string.main_threat_found_zero, R.string.main_threat_found_singular, R.string.main_threat_found_plural, lastScan.getCount(), lastScan.format(this));
                level = lastScan.getCount();
            } else {
                if (!ScanSettings.getInstance().get(ScanSettings.KEY_REAL_TIME_SCAN)) {
                    desc = getResources().getString(R.string.enable_real_time_scan);
                    level = -10;
                } else {
                    if (threatFix != null && threatFix.getCount() > 0) {
                        desc = pluralFormat(R.string.main_threat_fixed_zero, R.string.main_threat_fixed_singular, R.string.main_threat_fixed_plural, threatFix.getCount(), threatFix.format(this));
                    } else if (fileScan != null && fileScan.getCount() > 0) {
                        desc = pluralFormat(R.string.main_threat_scanned_zero, R.string.main_threat_scanned_singular, R.string.main_threat_scanned_plural, fileScan.getCount(), fileScan.format(this));
                    }
                }
            }
        }

        return new FeatureItem(
                FeatureItem.FEATURE_ID_SCANNER,
                desc,
                level,
                false,
                action);
    }

    /**
     * Pay guard card. The permission check needs the basic, legacy and service permissions, plus
     * fine location from Android O on; missing any of them gives the permission text at level -10.
     * With all permissions granted, a positive issue count is shown, or else a zero-issue sentence
     * over a one-month period.
     */
    private FeatureItem buildPayGuardCard() {//FID_PAYGUARD

        RelativeTime issueSummary = SummaryCache.getSummary("pay_guard_issue_summary");
        String desc;

        int level = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 24);

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.PAY_GUARD)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else if (PermissionUtil.hasBasicPermissions(this) && PermissionUtil.hasLegacyPermissions(this) && PermissionUtil.hasServicePermission()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            if (issueSummary != null && issueSummary.getCount() > 0) {
                desc = pluralFormat(R.string.main_payguard_issue_zero, R.string.main_payguard_issue_singular, R.string.main_payguard_issue_plural, issueSummary.getCount(), issueSummary.format(this));
            } else {
                // The zero case is always formatted with a count of 0 and a fixed one-month
                // string, not with cached data.
                int monthCount = 1;
                String monthString = String.format(getResources().getString(R.string.month_singular), monthCount);
                desc = pluralFormat(R.string.main_payguard_issue_zero, R.string.main_payguard_issue_singular, R.string.main_payguard_issue_plural, 0, monthString);
            }
        } else {
            desc = getResources().getString(R.string.mainui_payguard_desc_permission);
            level = -10;
        }
        return new FeatureItem(
                FeatureItem.FEATURE_ID_PAYGUARD,
                desc,
                level,
                false,
                action);
    }

    /**
     * Parental control card. After the license branch, a signed-in user is checked in this order:
     * missing permissions (legacy permissions count only below Android O), app lock together with
     * web filtering, app lock alone, filtering switched off, and filtering alone. A signed-out
     * user gets the not-set-up text. Only the permission and not-set-up cases set the level to
     * -10.
     */
    private FeatureItem buildParentalControlCard() {//FID_PARENT_CONTROL
        String desc;
        int level = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 23);

        if (LicenseFacade.isLicenseValid(this)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else if (networkJobs.isLogin()) {
            if (!PermissionUtil.hasBasicPermissions(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !PermissionUtil.hasLegacyPermissions(this) || !PermissionUtil.hasServicePermission()) {
                desc = getResources().getString(R.string.PC_dash_card_desc_without_permissions);
                level = -10;
            } else if (AppPrefs.getAppLockSwitchEnableState() && WtpSettings.getInstance().get(WtpSettings.pcStatus)) {
                int lockApps = AppLockMonitor.getInstance().countLockedApps();
                // The plural text is used only above one, so zero and one locked apps both take
                // the singular resource. Example: 3 locked apps give the plural string filled with
                // 3.
                if (lockApps > 1) {
                    desc = String.format(getResources().
                            getString(R.string.PC_dash_card_desc_enable_all_plural), lockApps);
                } else {
                    desc = String.format(getResources().
                            getString(R.string.PC_dash_card_desc_enable_all_singular), lockApps);
                }
                int webLevel = WtpSettings.getInstance().get(WtpSettings.pcLevel);
                // Levels 0, 1 and 2 each append their own suffix; any other level leaves the text
                // unchanged.
                switch (webLevel) {
                    case 2:
                        desc += getResources().getString(R.string.pc_level_2);
                        break;
                    case 1:
                        desc += getResources().getString(R.string.pc_level_1);
                        break;
                    case 0:
                        desc += getResources().getString(R.string.pc_level_0);
                        break;
                }
            } else if (AppPrefs.getAppLockSwitchEnableState()) {
                int lockApps = AppLockMonitor.getInstance().countLockedApps();
                if (lockApps > 1) {
                    desc = String.format(getResources().
                            getString(R.string.PC_dash_card_desc_enable_app_lock_plural), lockApps);
                } else {
                    desc = String.format(getResources().
                            getString(R.string.PC_dash_card_desc_enable_app_lock_singular), lockApps);
                }
            } else if (!WtpSettings.getInstance().get(WtpSettings.pcStatus)) {
                desc = getResources().getString(R.string.PC_dash_card_desc_has_not_set_up);
                level = -10;
            } else {
                int webLevel = WtpSettings.getInstance().get(WtpSettings.pcLevel);
                desc = getResources().getString(R.string.PC_dash_card_desc_enable_website_filtering);
                switch (webLevel) {
                    case 2:
                        desc += getResources().getString(R.string.pc_level_2);
                        break;
                    case 1:
                        desc += getResources().getString(R.string.pc_level_1);
                        break;
                    case 0:
                        desc += getResources().getString(R.string.pc_level_0);
                        break;
                }
            }
        } else {
            desc = getResources().getString(R.string.PC_dash_card_desc_has_not_set_up);
            level = -10;
        }
        return new FeatureItem(
                FeatureItem.FEATURE_ID_PARENTAL_CONTROL,
                desc,
                level,
                false,
                action);
    }

    /**
     * Wi-Fi card. perm is true when the checker setting is on and, from Android O on, a fine or
     * coarse location permission is also granted. With the feature available, a running check
     * while connected and permitted shows the checking text. Otherwise the card reports issues at
     * level -10, no issues, a disconnected state, or the disabled message.
     */
    private FeatureItem buildWifiCard() {//FID_WIFI_CHECKER
        String desc;
        int level = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 3);

        NetworkChecker networkChecker = new NetworkChecker(MainActivity.this);

        boolean linked = networkChecker.isConnected();
        boolean perm = false;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                && WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus))
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus))) {
            perm = true;
        }

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.WIFI_CHECKER)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else {
            if (!perm || !linked || !WifiSecurityState.isCheckInProgress()) {
                // A network that has not been checked is treated like one with risks, so a new
                // connection shows the issues text until a check records a result. The approve
                // variant is used when the network's BSSID is listed in UrlPendingRegistry.
                if (perm && linked && (AppPrefs.isWifiRiskFound() || !AppPrefs.isWifiChecked())) {
                    String ssid = NetworkUtils.getConnectedWifiSsid(this);
                    String bssid = NetworkUtils.getConnectedWifiBssid(this);
                    if (UrlPendingRegistry.contains(bssid)) {
                        desc = String.format(getResources().getString(R.string.wifi_main_ui_has_issues_approve), ssid);
                    } else {
                        desc = String.format(getResources().getString(R.string.wifi_main_ui_has_issues), ssid);
                    }
                    level = -10;
                } else if (perm && linked && !AppPrefs.isWifiRiskFound() && AppPrefs.isWifiChecked()) {
                    desc = getResources().getString(R.string.wifi_main_ui_no_issues);
                } else if (!linked) {
                    desc = getResources().getString(R.string.wifi_status_disconnected);
                } else if (!perm || !AppPrefs.isWifiRiskFound() && AppPrefs.isWifiChecked() || !ViewUtil.isPwpOn(this)) {
                    desc = getResources().getString(R.string.main_safesurfing_disabled);
                    level = -10;
                } else {
                    desc = String.format(getResources().getString(R.string.wifi_status_insecure_PWP_on), NetworkUtils.getConnectedWifiSsid(this));
                }
            } else {
                desc = getResources().getString(R.string.wifi_main_ui_checking);
            }
        }

        return new FeatureItem(
                FeatureItem.FEATURE_ID_WIFI_CHECKER,
                desc,
                level,
                false,
                action);
    }

    /**
     * Content shield card, checked in this order: feature unavailable, the WRS setting off, then
     * accessibility disabled on SDKs that WTPService supports; each of the last two gives level
     * -10. Otherwise blocked counts take precedence over filtered counts, and with neither a zero
     * sentence over a one-month period is built.
     */
    private FeatureItem buildSafeSurfCard() {//FID_SAFE_SURF
        RelativeTime safesurfBlock = SummaryCache.getSummary("safe_surf_concern_summary");
        RelativeTime safesurfFiltered = SummaryCache.getSummary("safe_surf_count_summary");

        String desc;
        int level = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 22);

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.CONTENT_SHIELD)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else if (!WtpSettings.getInstance().isWrsStatus()) {
            desc = getResources().getString(R.string.main_contentshield_disabled);
            level = -10;
        } else if (WTPService.isSdkSupported() && !WTPService.isAccessibilityEnabled()) {
            desc = getResources().getString(R.string.main_action_accessibility);
            level = -10;
        } else {
            if (safesurfBlock != null && safesurfBlock.getCount() > 0) {
                desc = pluralFormat(R.string.main_safesurfing_blocked_zero, R.string.main_safesurfing_blocked_singular, R.string.main_safesurfing_blocked_plural, safesurfBlock.getCount(), safesurfBlock.format(this));
            } else if (safesurfFiltered != null && safesurfFiltered.getCount() > 0) {
                desc = pluralFormat(R.string.main_safesurfing_filtered_zero, R.string.main_safesurfing_filtered_singular, R.string.main_safesurfing_filtered_plural, safesurfFiltered.getCount(), safesurfFiltered.format(this));
            } else {
                int monthCount = 1;
                String monthString = String.format(getResources().getString(R.string.month_singular), monthCount);
                desc = pluralFormat(R.string.main_safesurfing_filtered_zero, R.string.main_safesurfing_filtered_singular, R.string.main_im_filtered_plural, 0, monthString);
            }
        }

        return new FeatureItem(
                FeatureItem.FEATURE_ID_CONTENT_SHIELD,
                desc,
                level,
                false,
                action);

    }

    /**
     * Lost device card. The expiry text appears only when the feature is unavailable and
     * isFreeLicense is false, so a free edition goes through the regular checks. Next, signing in,
     * push registration (flagged only when both registrations are still needed), locate or
     * location switched off, and the secret camera switched off each give level -10. With
     * everything on, a photo date is preferred over a locate date, both in the device's date
     * format, and with neither the not-located text is shown.
     */
    private FeatureItem buildLostDeviceCard() {//FID_LOST_DEVICE
        long lastLocateTime = networkJobs.getLastRemoteLocateTime();
        long lastSecretTakenTime = AppPrefs.getCamera();
        String desc;
        int level = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 5);

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.LOST_DEVICE_PROTECTION) && !isFreeLicense()) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else if (!networkJobs.isLogin()) {
            desc = getResources().getString(R.string.main_ldp_notsignin);
            level = -10;
        } else if (networkJobs.isNeedToRegisterGCM() && networkJobs.isNeedToRegisterC2DM()) {
            desc = getResources().getString(R.string.main_ldp_nogcm);
            level = -10;
        } else if (!AppPrefs.getLocate() || !AppPrefs.getLocationEnabled()) {
            // Which of the two disabled texts appears depends only on the camera switch.
            if (AppPrefs.getSnoopCameraSwitchStatus()) {
                desc = getResources().getString(R.string.main_ldp_find_my_android_disabled);
                level = -10;
            } else {
                desc = getResources().getString(R.string.main_ldp_disabled);
                level = -10;
            }
        } else if (AppPrefs.getLocate() && AppPrefs.getLocationEnabled() && !AppPrefs.getSnoopCameraSwitchStatus()) {
            desc = getResources().getString(R.string.main_ldp_secret_camera_disabled);
            level = -10;
        } else {

            if (lastSecretTakenTime > 0) {
                desc = String.format(
                        getResources().getString(R.string.main_ldp_photo_taken),
                        DateFormat.getDateFormat(this).format(lastSecretTakenTime));
            } else if (lastLocateTime > 0) {
                desc = String.format(
                        getResources().getString(R.string.main_ldp_located),
                        DateFormat.getDateFormat(this).format(lastLocateTime));
            } else {
                desc = getResources().getString(R.string.main_ldp_notlocated);
            }

        }
        // Appended after whichever branch ran, including the expiry text; the separator is an HTML
        // line-break tag.
        if (ProviderConfig.isCESSP2() || ProviderConfig.isFeatureEDisabled()) {
            desc += "<br />" + getResources().getString(R.string.permission_device_admin);
        }

        return new FeatureItem(
                FeatureItem.FEATURE_ID_LDP,
                desc,
                level,
                false,
                action);
    }

    /**
     * Set by buildAppManagerCard: 1 when the APK count or size alert is shown, else 0. It is reset
     * on each build while the feature is available.
     */
    int appManagerAlert = 0;

    /**
     * True only when the license status has an empty bizType and ViewUtil reports the free
     * edition; buildLostDeviceCard uses it to bypass the expiry text.
     */
    private boolean isFreeLicense() {
        if (networkJobs.getLicenseStatus().bizType.equals("") && ViewUtil.isFreeEdition(this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * App manager card. When both stored counts are negative, the generic description is shown.
     * Otherwise more than 10 APKs, or over 104857600 bytes (100 MiB) of APKs, gives the storage
     * alert at level -10; for example, 12 APKs totalling 20 MB alert because of the count. Without
     * an alert, the downloaded-apps size is shown when it is positive, or else only the app count.
     */
    private FeatureItem buildAppManagerCard() {//FID_APP_MANAGER
        String desc;
        int level = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 17);

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.APP_MANAGER)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else {
            appManagerAlert = 0;
            int apps = AppPrefs.getAppManDownAppNum();
            int count = AppPrefs.getAppManApkNum();

            if (apps < 0 && count < 0) {
                desc = getResources().getString(R.string.app_manager_description);
            } else {
                long size = AppPrefs.getAppManApkSize();

                if (count > 10 || size > 104857600L) {
                    appManagerAlert = 1;
                    desc = getResources().getString(R.string.apks_occupied_desc, FileRemover.formatSize(size));
                    level = -10;
                } else {
                    long fullSize = AppPrefs.getAppManDownAppSize();

                    if (fullSize > 0) desc = getResources().getString(R.string.apps_occupied_desc, apps, FileRemover.formatSize(fullSize));
                    else desc = getResources().getString(R.string.apps) + " " + apps;
                }
            }
        }
        return new FeatureItem(
                FeatureItem.FEATURE_ID_APP_MANAGER,
                desc,
                level,
                false,
                action);
    }

    /**
     * Privacy card, for a user signed in to either account. A positive fbLastFix count wins. In
     * the one-account cases, that account's concern count or the no-privacy text is shown. With
     * both signed in, both counts appear only when both are positive; otherwise whichever is
     * positive is used, with twLastScan checked before fbLastScan. Being signed out of both gives
     * level -10.
     */
    private FeatureItem buildPrivacyCard() {//FID_PRIVACY
        RelativeTime fbLastScan = SummaryCache.getSummary("fpsa_last_scan_summary");
        RelativeTime twLastScan = SummaryCache.getSummary("twsa_last_scan_summary");
        RelativeTime fbLastFix = SummaryCache.getSummary("fpsa_fix_summary");

        String desc;
        int level = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 7);

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.FPSA)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            level = -11;
        } else if (FacebookLoginFragment.isFbUserLoginIn() || TwitterLoginFragment.isTwUserLoginIn()) {
            if (fbLastFix != null && fbLastFix.getCount() > 0) {
                desc = pluralFormat(R.string.twitter_main_privacy_fixed_non_singular, R.string.twitter_main_privacy_fixed_singular, R.string.twitter_main_privacy_fixed_non_singular, fbLastFix.getCount(), fbLastFix.format(this));
            } else if (FacebookLoginFragment.isFbUserLoginIn() && !TwitterLoginFragment.isTwUserLoginIn()) {
                if (fbLastScan != null && fbLastScan.getCount() > 0) {
                    desc = pluralString(R.string.facebook_privacy_concerns_found_non_singular, R.string.facebook_privacy_concerns_found_singular, R.string.facebook_privacy_concerns_found_non_singular, fbLastScan.getCount());
                } else {
                    desc = getResources().getString(R.string.twitter_main_no_privacy);
                }
            } else if (!FacebookLoginFragment.isFbUserLoginIn() && TwitterLoginFragment.isTwUserLoginIn()) {
                if (twLastScan != null && twLastScan.getCount() > 0) {
                    desc = pluralString(R.string.twitter_privacy_concerns_found_non_singular, R.string.twitter_privacy_concerns_found_singular, R.string.twitter_privacy_concerns_found_non_singular, twLastScan.getCount());
                } else {
                    desc = getResources().getString(R.string.twitter_main_no_privacy);
                }
            } else {
                if (fbLastScan != null && fbLastScan.getCount() > 0 && twLastScan != null && twLastScan.getCount() > 0) {
                    // The counts are passed as strings, so this resource takes two string
                    // arguments rather than numbers.
                    desc = String.format(getResources().getString(R.string.both_privacy_concerns_found),
                            fbLastScan.getCount() + "", twLastScan.getCount() + "");
                } else if (twLastScan != null && twLastScan.getCount() > 0) {
                    desc = pluralString(R.string.twitter_privacy_concerns_found_non_singular, R.string.twitter_privacy_concerns_found_singular, R.string.twitter_privacy_concerns_found_non_singular, twLastScan.getCount());
                } else if (fbLastScan != null && fbLastScan.getCount() > 0) {
                    desc = pluralString(R.string.facebook_privacy_concerns_found_non_singular, R.string.facebook_privacy_concerns_found_singular, R.string.facebook_privacy_concerns_found_non_singular, fbLastScan.getCount());
                } else {
                    desc = getResources().getString(R.string.twitter_main_no_privacy);
                }
            }
        } else {
            desc = getResources().getString(R.string.twitter_main_not_sign_in);
            level = -10;
        }

        return new FeatureItem(
                FeatureItem.FEATURE_ID_FB_SCANNER,
                desc,
                level,
                false,
                action);
    }

    /**
     * System tuner card, tested in this order: battery at or below 10 and not charging; low memory
     * according to MemoryUtil; battery 1..20 and not charging; battery 1..80 with the charge or
     * remaining time; used RAM under 40 percent with the charged, charging or remaining time;
     * otherwise used and total memory. Example: 15 percent, not charging, with enough memory gives
     * the low battery text at -10, and 50 percent while charging gives the charge time. The
     * highlighted flag is passed through unchanged.
     */
    private FeatureItem buildOptimizerCard() {//FID_OPTIMIZER
        int level = optimizerInfo.getBatteryLevel();
        boolean isCharging = optimizerInfo.isCharging();

        int usedRamPercentage = optimizerInfo.getUsedMemoryPercent();
        long totalRam = optimizerInfo.getTotalMemory();
        boolean highlighted = optimizerInfo.isHighlighted();

        String desc;
        int msgLevel = 0;

        MainClickListener action = new MainClickListener(MainActivity.this, 14);

        if (!FeatureGate.isAvailable(this, FeatureGate.FeatureType.OPTIMIZER)) {
            desc = ProviderConfig.isCESSP2() ? getResources().getString(R.string.premium_expired4cessp) : getResources().getString(RemoteConfigManager.getTrialMessageRes(this));
            action = new MainClickListener(MainActivity.this, 11);
            msgLevel = -11;
        } else if (level <= 10 && !isCharging) {
            desc = String.format(getResources().getString(R.string.main_systemtuner_lowbattery), level);
            msgLevel = -10;
        } else if (MemoryUtil.isLowMemory(this)) {
            desc = String.format(getResources().getString(R.string.main_systemtuner_littlememory), usedRamPercentage);
            msgLevel = -10;
        } else if (level <= 20 && level > 0 && !isCharging) {
            desc = String.format(getResources().getString(R.string.main_systemtuner_lowbattery), level);
            msgLevel = -10;
        } else if (level > 0 && level <= 80) {
            if (isCharging) {
                desc = String.format(getResources().getString(R.string.main_systemtuner_chargingbattery), formatDuration(optimizerInfo.getChargeTime()));
            } else {
                desc = String.format(getResources().getString(R.string.main_systemtuner_battery), formatDuration(optimizerInfo.getRemainingTime()));
            }
        } else if (usedRamPercentage < 40) {
            if (optimizerInfo.isFullyCharged()) {
                desc = String.format(getResources().getString(R.string.main_systemtuner_chargedbattery), formatDuration(optimizerInfo.getRemainingTime()));
            } else {
                if (isCharging) {
                    desc = String.format(getResources().getString(R.string.main_systemtuner_chargingbattery), formatDuration(optimizerInfo.getChargeTime()));
                } else {
                    desc = String.format(getResources().getString(R.string.main_systemtuner_battery), formatDuration(optimizerInfo.getRemainingTime()));
                }
            }
        } else {
            desc = String.format(getResources().getString(R.string.main_systemtuner_memory), formatSize(totalRam - optimizerInfo.getAvailableMemory()), formatSize(totalRam));
        }

        return new FeatureItem(
                FeatureItem.FEATURE_ID_SYSTEM_TUNER,
                desc,
                msgLevel,
                highlighted,
                action);
    }

    /**
     * Picks the largest binary unit that gives a whole value: GB with two decimals in the default
     * locale, and MB or KB truncated. Examples: 1610612736 gives 1.50GB, 5000000 gives 4MB (4.77
     * truncated), and anything under 1024 bytes, including 0, gives 1KB. The GB divisor 1073741824
     * still fits in an int.
     */
    private String formatSize(long size) {
        String strSize;
        long gigaBytes = size / (1024 * 1024 * 1024);
        if (gigaBytes > 0) {
            strSize = String.format("%.2fGB", size / (1024 * 1024 * 1024 * 1.0));
            return strSize;
        }

        long megaBytes = size / (1024 * 1024);
        if (megaBytes > 0) {
            strSize = megaBytes + "MB";
            return strSize;
        }

        long kiloBytes = size / 1024;
        if (kiloBytes > 0) {
            strSize = kiloBytes + "KB";
            return strSize;
        }

        return "1KB";
    }

    private synchronized void pause(int ms, String from) {
    }

    /**
     * Only RIPPLE_1_ANIM has a case here, and nothing runs once isRunning() is false.
     */
    private class AnimationEndListener implements Animation.AnimationListener {
        private AnimationType animationType;

        public AnimationEndListener(AnimationType type) {
            super();
            animationType = type;
        }


        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!isRunning()) return;

            switch (animationType) {
                case RIPPLE_1_ANIM:
                    pause(250, "ripple anim finished");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Fades one ripple image in and reposts itself every 10 seconds on the activity handler. It
     * stops and clears rippleStarted when the activity is not running or not in the foreground,
     * when there are no risks, or when the header leaves NORMAL mode; startRippleAnimation can
     * then start a fresh set later.
     */
    private class RippleRunnable implements Runnable {
        View rippleView;
        boolean isFirstRipple = false;

        public RippleRunnable(View view, boolean isFirstRipple) {
            super();
            rippleView = view;
            this.isFirstRipple = isFirstRipple;
        }

        @Override
        public void run() {
            if (!isRunning() || !isForeground() || riskCount == 0 || workMode != WorkMode.NORMAL) {
                rippleStarted = false;
                return;
            }

            Animation rippleAnim = rippleView.getAnimation();

            // The alpha-in animation is loaded only when the view has none attached.
            if (rippleAnim == null) {
                rippleAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.alpha_in);
            }

            // Only the first ripple gets a listener, so one end event is reported per round of
            // three.
            if (isFirstRipple) {
                rippleAnim.setAnimationListener(new AnimationEndListener(AnimationType.RIPPLE_1_ANIM));
            }

            rippleView.startAnimation(rippleAnim);

            getHandler().postDelayed(this, 10000);
        }
    }

    /**
     * Looks up the header views inside statusView, wires the scan, fix, scanning and stop clicks,
     * loads the padded status texts and starts the scanning effect. It reads scanPercent and
     * playIntroAnimation, so applyIntentState must run first, and it needs statusView and
     * scrollView from initFeatureCards.
     */
    private void initStatusView() {
        Logger.debug(TAG, "initStatusView");

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 24dp is converted to pixels for this screen; scrolling past it fades the blurred
                // overlay in.
                boolean onTop = scrollY <= ViewUtil.dpToPx(MainActivity.this, 24);
                if (onTop != scrolledToTop) {
                    scrolledToTop = onTop;
                    animateOverlay(scrolledToTop);
                }
            }
        });

        statusBackground = statusView.findViewById(R.id.status_background);

        scanButton = statusView.findViewById(R.id.btn_scan);
        curveImage = statusView.findViewById(R.id.img_curve);
        okStatusLayout = statusView.findViewById(R.id.ly_status_ok);
        fixStatusLayout = statusView.findViewById(R.id.ly_status_fix);
        riskCountText = statusView.findViewById(R.id.tv_risk_num);
        fixStatusText = statusView.findViewById(R.id.tv_status_fix);
        rippleOne = statusView.findViewById(R.id.img_ripple_1);
        rippleTwo = statusView.findViewById(R.id.img_ripple_2);
        rippleThree = statusView.findViewById(R.id.img_ripple_3);
        statusArrow = statusView.findViewById(R.id.img_status_arrow);
        scanningLayout = statusView.findViewById(R.id.ly_status_scanning);
        updatingLayout = statusView.findViewById(R.id.ly_status_updating);
        percentageText = statusView.findViewById(R.id.tv_percentage);
        okStatusText = statusView.findViewById(R.id.tv_status_ok);
        statusImage = statusView.findViewById(R.id.img_status);

        // The button stays hidden while the intro is pending, because the intro reveals it.
        ViewUtil.setVisibility(scanButton, playIntroAnimation ? View.INVISIBLE : View.VISIBLE);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the cancel flag and the progress before handing the click to
                // MainClickListener, so a new scan starts from 0 and no stale interrupted popup
                // appears.
                scanCancelled = false;
                scanPercent = 0;
                new MainClickListener(MainActivity.this, 8).onClick(view);
            }
        });

        fixStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, ScanningResultActivity.class);
                startActivity(i);
            }
        });

        scanningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a running health check opens the device scan screen; clicks in the other
                // modes do nothing.
                if (workMode == WorkMode.HEALTH_CHECK) {
                    Intent i = new Intent(MainActivity.this, DeviceScanActivity.class);
                    i.putExtra("is_source", "main_ui");
                    startActivity(i);
                }
            }
        });

        loadStatusTexts();

        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_small_big_normal);
        statusAnimation = AnimationUtils.loadAnimation(this, R.anim.status_small_big_normal);

        scanningEffectView = statusView.findViewById(R.id.iv_scanning_effect);

        Animation scanningAnim = AnimationUtils.loadAnimation(this, R.anim.scanning_inside_anim);
        scanningEffectView.startAnimation(scanningAnim);

        scanningCircleLayout = statusView.findViewById(R.id.scanning_circle);

        scanCircleProgress = statusView.findViewById(R.id.scanning_progress);
        scanCircleProgress.setMainProgress(scanPercent);
        percentageText.setText(scanPercent + "%");

        stopButton = statusView.findViewById(R.id.tv_stop);
        // Handles both jobs: it cancels a running pattern update, and it stops a scan only when it
        // is a health check. A stopped health check is marked cancelled so the next NORMAL update
        // shows the interrupted popup; security scans are left running.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(TAG, "click stop");

                if (updateManager.isUpdateInProgress()) {
                    updateManager.cancelUpdate();
                }

                scanManager = ScanAgent.getInstance();

                if (scanManager != null && scanManager.isHealthCheck() && scanManager.isScanInProgress()) {
                    scanManager.stopScan();
                    scanCancelled = true;
                    scanPercent = 0;

                    // The cancel is also persisted in AppPrefs, in addition to this activity's
                    // scanCancelled flag.
                    AppPrefs.setSecurityScanCancel(true);
                }
            }
        });
    }

    /**
     * Fades the overlay out at the top and in when scrolled; the visibility is set right after the
     * animation starts so the view's final state matches.
     */
    protected void animateOverlay(boolean onTop) {
        blurredOverlay.startAnimation(onTop ? alphaOutAnimation : alphaInAnimation);
        blurredOverlay.setVisibility(onTop ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Requires the fix layout to be visible. The three ripples start 100ms apart after a 10-second
     * delay, and rippleStarted blocks a second set while the first still reposts itself.
     */
    private void startRippleAnimation() {
        if (rippleStarted || fixStatusLayout.getVisibility() != View.VISIBLE) return;

        rippleStarted = true;

        Logger.debug(TAG, "startRippleAnim");

        getHandler().postDelayed(new RippleRunnable(rippleOne, true), 10000);
        getHandler().postDelayed(new RippleRunnable(rippleTwo, false), 10100);
        getHandler().postDelayed(new RippleRunnable(rippleThree, false), 10200);
    }

    /**
     * The fix layout is chosen after a recorded scan with a nonzero riskCount, which includes the
     * initial -1; otherwise the ok layout is returned.
     */
    private View currentStatusView() {
        return (AppPrefs.getLastThreatScanTime() > 0) && riskCount != 0 ? fixStatusLayout : okStatusLayout;
    }

    private void showFixStatus() {
        fixStatusLayout.setVisibility(View.VISIBLE);

        // Counts above 99 show 99+ at a smaller text size (12 instead of 19) so they fit the ring.
        if (riskCount > 99) {
            riskCountText.setText("99+");
            riskCountText.setTextSize(12);
        } else {
            riskCountText.setText("" + riskCount);
            riskCountText.setTextSize(19);
        }

        if (firstFixText) {
            fixStatusText.setText(riskCount == 1 ? thingToFixText : thingsToFixText);
            firstFixText = false;
        } else {
            fixStatusText.setText(riskCount == 1 ? R.string.status_thing_to_fix : R.string.status_things_to_fix);
        }
    }

    // pads both texts with spaces to the same length
    private void loadStatusTexts() {
        // Example: if the plural label with its trailing space is 14 characters and the singular
        // is 13, the singular gets one more space; only the shorter of the two is ever padded.
        thingsToFixText = getString(R.string.status_things_to_fix) + " ";
        thingToFixText = getString(R.string.status_thing_to_fix) + " ";

        int thingsLen = thingsToFixText.length();
        int thingLen = thingToFixText.length();

        for (int i = 0; i < thingsLen - thingLen; i++) {
            thingToFixText += " ";
        }

        for (int i = 0; i < thingLen - thingsLen; i++) {
            thingsToFixText += " ";
        }
    }

    private void startBackgroundCheck() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) {
                }
            }
        }).start();
    }

    private void releaseResources() {
    }

    /**
     * Hides both status layouts and runs the intro in timed stages on the handler. At 100ms it
     * pushes the curve up and animates the scan button, then reveals the button through
     * showScanButton after the scan animation's duration. At 400ms it shows the current status
     * view and the card container and animates the status, then calls onStatusAnimationEnd after
     * that duration to start the card animations. Each stage returns early if the activity has
     * stopped running.
     */
    private void startIntroAnimation() {
        Logger.debug(TAG, "startAnimation");

        okStatusLayout.setVisibility(View.INVISIBLE);
        fixStatusLayout.setVisibility(View.INVISIBLE);

        scanAnimation.setAnimationListener(new AnimationEndListener(AnimationType.SCAN_ANIM));

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) {
                    return;
                }
                Logger.debug(TAG, "startAnimation: curve and scan");

                Animation curvePushUpAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.curve_push_up);
                curvePushUpAnimation.setAnimationListener(new AnimationEndListener(AnimationType.CURVE_ANIM));
                curveImage.startAnimation(curvePushUpAnimation);
                scanButton.startAnimation(scanAnimation);

                // Delays the button's visible state until the scale animation has finished.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.showScanButton();
                    }
                }, scanAnimation.getDuration());
            }
        }, 100);

        statusAnimation.setAnimationListener(new AnimationEndListener(AnimationType.STATUS_ANIM));

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) {
                    return;
                }
                Logger.debug(TAG, "startAnimation: device status");

                // currentStatusView is evaluated when this runs, so it reflects the riskCount set
                // by the earlier refreshStatus.
                currentStatusView().setVisibility(View.VISIBLE);
                featureCardContainer.setVisibility(View.VISIBLE);
                currentStatusView().startAnimation(statusAnimation);

                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onStatusAnimationEnd();
                    }
                }, statusAnimation.getDuration());
            }
        }, 400);
    }

    /**
     * Runs at most once: it clears runAnimations and tells the adapter before scheduling, so later
     * calls return at the first check. Each pending animation is scheduled in list order, and only
     * the last is told that it ends the sequence.
     */
    private void startFeatureCardAnimation() {
        if (!isRunning() || !runAnimations) return;

        runAnimations = false;
        featureCardAdapter.setAnimationEnabled(runAnimations);

        Logger.info(TAG, "startFeatureCardAnimation");

        List<FeatureCardAdapter.PendingAnimation> anims = getCardAnimations();

        if (anims == null || anims.size() <= 0) return;

        int ct = anims.size();

        for (int i = 0; i < ct; i++) {
            anims.get(i).scheduleAnimation(i == ct - 1); //notify the end of animations on the last animation
        }
    }

    /**
     * Final step of the chain started by startIntroAnimation.
     */
    private void onStatusAnimationEnd() {
        pause(1000, "status anim finished");
        startFeatureCardAnimation();
    }

    /**
     * Registers only while a scan is running; updateWorkMode calls this again when the header
     * changes, so a scan started later still reports here.
     */
    protected void registerScanListener() {
        scanManager = ScanAgent.getInstance();

        if (scanManager != null && scanManager.isScanInProgress()) {
            Logger.info(TAG, "regScanUiInterface");
            scanManager.registerCallback(this);
        }
    }

    /**
     * Unregisters whenever the agent exists, whether or not a scan is running.
     */
    protected void unregisterScanListener() {
        scanManager = ScanAgent.getInstance();

        if (scanManager != null) {
            Logger.info(TAG, "unregScanUiInterface");
            scanManager.unregisterCallback(this);
        }
    }

    /**
     * Loads the cached summaries on an AsyncTask worker, then rebuilds the cards on the main
     * handler after delay ms. During a health check or a security scan the scanner card is left
     * out; otherwise all cards are rebuilt. It also clears the first-update flag in AppPrefs. Both
     * steps give up if the activity has stopped running.
     */
    protected void prepareUsageData(final int delay) {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object... params) {
                SummaryCache.loadSummaries(MainActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (!isRunning()) {
                    return;
                }
                MainActivity.this.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRunning()) {
                            return;
                        }

                        if (workMode == WorkMode.HEALTH_CHECK || workMode == WorkMode.SECURITY_SCAN) {
                            refreshCardsExceptScan("FeatureUsage.prepareData except security scan");
                        } else {
                            onFeatureCardsUpdate("FeatureUsage.prepareData");
                        }

                        AppPrefs.setFirstUpdateData(false);
                    }
                }, delay);

                super.onPostExecute(result);
            }

        }.execute(null, null, null);
    }

    /**
     * Called by ScanAgent, possibly off the main thread. Health-check progress is scaled into
     * 20..100, while a security scan keeps the raw percent, and a repeated value returns before
     * touching the UI. Example: 50 during a health check becomes 60, and a second 50 is ignored.
     * The UI step re-evaluates the mode, redraws the cards and moves the circle during health
     * checks.
     */
    @Override
    public void onScanResult(int percent, String lastItem, int total, int count, int threatCount, int threatId, String className, String threatPath) {
        int oldPercent = scanPercent;

        scanPercent = workMode != WorkMode.SECURITY_SCAN ? scaleScanProgress(percent) : percent;

        if (oldPercent == scanPercent) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) {
                    return;
                }
                updateWorkMode();

                MainActivity.this.notifyCardsChanged();

                if (workMode == WorkMode.HEALTH_CHECK) {
                    updateScanningCircle(scanPercent);
                    pause(100, "ScanUiInterface.refreshProgress");
                }
            }
        });
    }

    /**
     * INIT resets progress to 20, the bottom of the scaled range. FINISHED and ERROR_STOPPED set
     * 101, which is above the 100 that updateWorkMode allows for HEALTH_CHECK, so the header drops
     * back unless HealthCheckHelper still reports checking. Every event then rebuilds all cards
     * and runs refreshAll on the UI thread.
     */
    @Override
    public void onStateChanged(ScanCallback.ScanEvent event, int percent, int count, int threatCount) {
        if (event == ScanCallback.ScanEvent.INIT) {
            scanPercent = 20;
        }

        if (event == ScanCallback.ScanEvent.FINISHED || event == ScanCallback.ScanEvent.ERROR_STOPPED) {
            scanPercent = 101;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.refreshAllFeatureCards();
                MainActivity.this.refreshAll(true);
                pause(100, "ScanUiInterface.refreshUI");
            }
        });

        Logger.info(TAG, "refreshUI mPercent: " + scanPercent);
    }

    /**
     * Rebuilds and redraws all cards unless the activity has stopped running.
     */
    protected void onFeatureCardsUpdate(String cause) {
        if (!isRunning()) return;

        Logger.trace(TAG, "updateFeatureCards: " + cause);

        refreshAllFeatureCards();
    }

    /**
     * Coalesces refreshes: type bits are ORed into refreshTypeFlags, and only the first call in a
     * window posts the two-second runnable. Bit 1 refreshes the system tuner card, bit 0 the
     * scanner card and bit 2 the status header, while 0xFF runs refreshAll instead. Example: a
     * call with 1 followed by a call with 4 within two seconds runs the scanner card refresh and
     * the status refresh once each.
     */
    protected synchronized void requestRefresh(String cause, int type) {
        Logger.trace(TAG, "refreshView reason: " + cause);

        refreshTypeFlags |= type;

        if (refreshPending) return;

        refreshPending = true;

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) return;

                Logger.debug(TAG, "refreshView type: " + Integer.toHexString(refreshTypeFlags));

                // Only exactly 0xFF takes the full path; any other combination of bits, even with
                // all three tested bits set, takes the partial path.
                if (refreshTypeFlags == 0xFF) {
                    refreshAll(false);
                } else {
                    if ((refreshTypeFlags & 1 << 1) > 0) {
                        refreshSystemTunerCard();
                    }

                    if ((refreshTypeFlags & 1) > 0) {
                        refreshScannerCards();
                    }

                    if ((refreshTypeFlags & 1 << 2) > 0) {
                        refreshStatus();
                    }
                }

                refreshTypeFlags = 0;
                refreshPending = false;
            }
        }, 2000);
    }

    /**
     * Full refresh: the status header and mode, then the footer helper views, then the card data
     * reloaded with no delay.
     */
    protected void refreshAll(boolean alwaysUpdate) {
        updateStatusView(alwaysUpdate);
        refreshHelperState();
        prepareUsageData(0);
    }

    protected synchronized void requestFullRefresh(String cause) {
        requestRefresh(cause, 0xFF); // 0xFF means update everything
    }

    /**
     * Derives workMode from the agents in priority order and sets every header view for that mode.
     * The results of ViewUtil.setVisibility are ORed into needRefreshUI as a change flag, and a
     * change re-registers the scan listener so a scan started after onResume reports here. Pattern
     * update sets scanPercent to -1. Health check rebuilds a progress outside 1..100 from the
     * agent. Security scan shows the scan button but disables it. Normal lays out by riskCount and
     * shows the interrupted popup when scanCancelled is set.
     */
    protected boolean updateWorkMode() {
        scanManager = ScanAgent.getInstance();
        boolean needRefreshUI = false;

        if (updateManager.isUpdateInProgress() && updateManager.getProgress() <= 100) {
            workMode = WorkMode.UPDATE_PATTERN;
            scanPercent = -1;
            scanCancelled = false;
            needRefreshUI |= ViewUtil.setVisibility(scanButton, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(okStatusLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(fixStatusLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(statusBackground, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(updatingLayout, View.VISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningCircleLayout, View.VISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(featureCardContainer, View.VISIBLE);

            // A silent update cannot be stopped from here: the stop button is made unclickable and
            // drawn in the translucent colour.
            if (updateManager.isSilent()) {
                stopButton.setClickable(false);
                stopButton.setTextColor(getResources().getColor(R.color.trans_charcoal));
            } else {
                stopButton.setClickable(true);
                stopButton.setTextColor(getResources().getColor(R.color.charcoal));
            }
            needRefreshUI |= updateScanCancelledPopup(false, false, null);
        } else if ((scanManager != null && scanManager.isScanInProgress() && scanManager.isHealthCheck() && scanPercent <= 100) || HealthCheckHelper.isChecking()) {
            workMode = WorkMode.HEALTH_CHECK;
            needRefreshUI |= ViewUtil.setVisibility(scanButton, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(okStatusLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(fixStatusLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(updatingLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(statusBackground, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningCircleLayout, View.VISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningLayout, View.VISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(featureCardContainer, View.VISIBLE);
            stopButton.setClickable(true);
            stopButton.setTextColor(getResources().getColor(R.color.charcoal));
            needRefreshUI |= updateScanCancelledPopup(false, false, null);

            if (scanPercent <= 0 || scanPercent > 100) {
                // Example: agent progress 50 gives 60, and with no agent the fallback 20 gives 36.
                scanPercent = scaleScanProgress(scanManager == null ? 20 : scanManager.getProgress());
                updateScanningCircle(scanPercent);
            }

            if (needRefreshUI) refreshAllFeatureCards();
        } else if (scanManager != null && scanManager.isScanInProgress() && !scanManager.isHealthCheck()) {
            workMode = WorkMode.SECURITY_SCAN;
            scanCancelled = false;
            needRefreshUI |= ViewUtil.setVisibility(scanButton, View.VISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(okStatusLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(fixStatusLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(statusBackground, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningCircleLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(updatingLayout, View.INVISIBLE);
            // During a security scan the status layouts and the scan button ignore clicks, and the
            // button gets the disabled look.
            okStatusLayout.setClickable(false);
            fixStatusLayout.setClickable(false);
            scanButton.setEnabled(false);
            scanButton.setClickable(false);
            scanButton.setTextColor(getResources().getColor(R.color.fleet_gray));
            scanButton.setBackgroundResource(R.drawable.btn_ss_scan_blue_disabled);
            needRefreshUI |= updateScanCancelledPopup(false, false, null);

            if (needRefreshUI) refreshScannerCards();
        } else {
            workMode = WorkMode.NORMAL;
            needRefreshUI |= ViewUtil.setVisibility(scanButton, playIntroAnimation ? View.INVISIBLE : View.VISIBLE);
            // While riskCount is still -1 both layouts are set invisible, and updateStatusView
            // then decides which one to show.
            needRefreshUI |= ViewUtil.setVisibility(okStatusLayout, riskCount == 0 ? View.VISIBLE : View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(fixStatusLayout, riskCount > 0 ? View.VISIBLE : View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(statusBackground, View.VISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningCircleLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(scanningLayout, View.INVISIBLE);
            needRefreshUI |= ViewUtil.setVisibility(updatingLayout, View.INVISIBLE);
            okStatusLayout.setClickable(true);
            fixStatusLayout.setClickable(true);
            scanButton.setEnabled(true);
            scanButton.setClickable(true);
            scanButton.setTextColor(getResources().getColor(R.color.charcoal));

            if (scanCancelled) {
                needRefreshUI |= updateScanCancelledPopup(true, true, getString(R.string.health_check_activity_device_scanned_interrupt, getString(R.string.scan_device_button)));
            } else {
                needRefreshUI |= updateScanCancelledPopup(false, false, null);
            }
        }

        if (needRefreshUI) {
            registerScanListener();
            pause(100, "ViewVisibility changed");
        }

        Logger.info(TAG, "updateWorkMode, workmode: " + workMode + ", return: " + needRefreshUI);

        return needRefreshUI;
    }

    /**
     * Re-runs updateWorkMode and repaints the status ring only in NORMAL mode. With no recorded
     * scan it shows the ready-to-scan state. Otherwise it reads the pending tip count and skips an
     * identical update unless forced. Zero risks give the green protected state; any other count
     * takes its colour from the tip flags and shows the fix layout and ripples. Returns false only
     * for a skipped identical update.
     */
    protected boolean updateStatusView(boolean forceUpdate) {
        WorkMode oldWorkMode = workMode;

        updateWorkMode();

        if (oldWorkMode != workMode) {
            pause(100, "Workmode changed from " + oldWorkMode + " to " + workMode);
        }

        if (workMode != WorkMode.NORMAL) {
            return true;
        }

        if (!(AppPrefs.getLastThreatScanTime() > 0)) {
            Logger.info(TAG, "change to ready to scan");

            rippleStarted = false;
            // No scan recorded yet: the ripples reset and the ok layout shows the ready text with
            // no status icon.
            scanButton.setBackgroundResource(R.drawable.ready_to_scan_bg);
            ViewUtil.setVisibility(statusBackground, View.INVISIBLE);
            fixStatusLayout.setVisibility(View.INVISIBLE);
            ViewUtil.setVisibility(statusImage, View.GONE);
            okStatusLayout.setVisibility(View.VISIBLE);
            okStatusText.setText(R.string.status_action_ready);
            okStatusText.setTextColor(getResources().getColor(R.color.charcoal));
        } else {
            // Read before the skip test, so a changed count still repaints even when the mode is
            // the same.
            int riskCountNew = PendingTipCounter.countPendingTips(MainActivity.this);

            if (!forceUpdate && oldWorkMode == workMode && riskCountNew == riskCount) { // ignore same updates
                return false;
            }

            Logger.debug(TAG, "updateStatusView");
            riskCount = riskCountNew;

            if (riskCount == 0) {
                rippleStarted = false;
                scanButton.setBackgroundResource(R.drawable.btn_scan_green);
                statusBackground.setImageResource(R.drawable.bg_scan_status_green);
                fixStatusLayout.setVisibility(View.INVISIBLE);
                statusImage.setImageResource(R.drawable.ico_green);
                statusImage.setVisibility(View.VISIBLE);
                okStatusLayout.setVisibility(View.VISIBLE);
                okStatusText.setText(R.string.status_protected);
                okStatusText.setTextColor(getResources().getColor(R.color.status_green));
            } else {
                int pendingFlags = PendingTipCounter.getFlags();

                // TYPE_FREE_AV set gives red, TYPE_FREE_OPT alone or no flag gives green, and
                // TYPE_FREE_DT without TYPE_FREE_AV gives yellow.
                if (pendingFlags >= PendingTipCounter.TYPE_FREE_AV) {
                    scanButton.setBackgroundResource(R.drawable.btn_scan_red);
                    statusBackground.setImageResource(R.drawable.bg_scan_status_red);
                    rippleOne.setImageResource(R.drawable.ico_red_ripple_1);
                    rippleTwo.setImageResource(R.drawable.ico_red_ripple_2);
                    rippleThree.setImageResource(R.drawable.ico_red_ripple_3);
                    statusArrow.setImageResource(R.drawable.ico_things_arrow_red);
                    fixStatusText.setTextColor(getResources().getColor(R.color.status_red));
                } else if (pendingFlags < PendingTipCounter.TYPE_FREE_DT) {
                    scanButton.setBackgroundResource(R.drawable.btn_scan_green);
                    statusBackground.setImageResource(R.drawable.bg_scan_status_green);
                    rippleOne.setImageResource(R.drawable.ico_good_ripple_1);
                    rippleTwo.setImageResource(R.drawable.ico_good_ripple_2);
                    rippleThree.setImageResource(R.drawable.ico_good_ripple_3);
                    fixStatusText.setTextColor(getResources().getColor(R.color.health_check_good));
                    statusArrow.setImageResource(R.drawable.ico_things_arrow_good);
                } else {
                    scanButton.setBackgroundResource(R.drawable.btn_scan_yellow);
                    statusBackground.setImageResource(R.drawable.bg_scan_status_yellow);
                    rippleOne.setImageResource(R.drawable.ico_yellow_ripple_1);
                    rippleTwo.setImageResource(R.drawable.ico_yellow_ripple_2);
                    rippleThree.setImageResource(R.drawable.ico_yellow_ripple_3);
                    statusArrow.setImageResource(R.drawable.ico_things_arrow_yellow);
                    fixStatusText.setTextColor(getResources().getColor(R.color.status_orange));
                }
                okStatusLayout.setVisibility(View.INVISIBLE);
                showFixStatus();
                startRippleAnimation();
            }
        }

        if (!playIntroAnimation) {
            pause(100, "things to fix changed");
        }

        return true;
    }

    /**
     * All delayed UI work goes through this handler so that onDestroy can cancel it all together.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Forwards to the footer controller; mainHelper exists only after onCreate has built it.
     */
    public void trackEvent(String key) {
        mainHelper.updateABTest(key);
    }

    /**
     * Makes the action bar background fully transparent (alpha 00) so the header shows through.
     * This assumes the theme provides a support action bar.
     */
    protected void setupActionBar() {
        Logger.info(TAG, "initActionBar");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        ColorDrawable menuBarBG = new ColorDrawable(Color.parseColor("#00ffffff"));
        actionBar.setBackgroundDrawable(menuBarBG);
        actionBar.setSplitBackgroundDrawable(menuBarBG);
    }

    /**
     * Rebuilds every id in FeatureItem.visibleIds, so cards that became visible are inserted and
     * hidden ones removed, then redraws the whole adapter.
     */
    protected void refreshAllFeatureCards() {
        Logger.debug(TAG, "refresh all feature cards");

        refreshCards(FeatureItem.visibleIds);
        notifyCardsChanged();
    }

    /**
     * Rebuilds only the scanner card and notifies its position.
     */
    void refreshScannerCards() {
        if (!isRunning()) return;

        Logger.debug(TAG, "refreshScannerCards()");

        List<Integer> idList = new ArrayList<>();
        idList.add(FeatureItem.FEATURE_ID_SCANNER);
        refreshCards(idList);

        notifyCardChanged(FeatureItem.FEATURE_ID_SCANNER);
    }

    /**
     * The position comes from featureCards, the list that FeatureCardAdapter was built with.
     */
    public void notifyCardChanged(int fid) {
        if (featureCards == null) {
            Logger.debug(TAG, "updateFeatureCardInfoList() : mFeatureCardInfoList is null.");
            return;
        }

        int index = indexOfCard(featureCards, fid);

        if (featureCardAdapter != null) {
            featureCardAdapter.notifyItemChanged(index);
        }
    }

    public void notifyCardsChanged() {
        if (featureCardAdapter != null) {
            featureCardAdapter.notifyDataSetChanged();
        }
    }

    protected void refreshCardsExceptScan(String cause) {
        if (!isRunning()) return;

        Logger.debug(TAG, "updateFeatureCards: " + cause);

        refreshCardsExceptSecurityScan();
    }

    /**
     * The scanner id is removed by value through Integer.valueOf; passing the plain int would call
     * remove by index instead.
     */
    protected void refreshCardsExceptSecurityScan() {
        Logger.debug(TAG, "refresh all feature cards except security scan");

        List<Integer> idList = new ArrayList<>();
        idList.addAll(FeatureItem.visibleIds);
        idList.remove(Integer.valueOf(FeatureItem.FEATURE_ID_SCANNER));
        refreshCards(idList);

        notifyCardsChanged();
    }

    /**
     * Non-forced status refresh, so nothing is repainted when both the mode and the tip count are
     * unchanged.
     */
    protected boolean refreshStatus() {
        return updateStatusView(false);
    }

    public void refreshHelperState() {
        mainHelper.refreshViews();
    }

    protected void initActionBar() {
        setupActionBar();
    }

    /**
     * Rebuilds only the system tuner card and notifies its position.
     */
    void refreshSystemTunerCard() {
        if (!isRunning()) return;

        Logger.debug(TAG, "refreshSystemTunerCard()");

        List<Integer> idList = new ArrayList<>();
        idList.add(FeatureItem.FEATURE_ID_SYSTEM_TUNER);
        refreshCards(idList);

        notifyCardChanged(FeatureItem.FEATURE_ID_SYSTEM_TUNER);
    }

    /**
     * Returns the adapter's pending card animations, which startFeatureCardAnimation schedules.
     */
    public List<FeatureCardAdapter.PendingAnimation> getCardAnimations() {
        return featureCardAdapter.getAnimations();
    }

    /**
     * Order matters here. The status bar colour is set before super.onCreate, and the overlay is
     * stretched by the status bar height so it also covers that strip. applyIntentState runs
     * before initFeatureCards and initStatusView, which read its flags, and networkJobs is set
     * before the cards are built. The status is then computed at once, and card data loads after 5
     * seconds.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        setStatusBarResource(true,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? R.color.trans_white : R.color.trans_gray);
        super.onCreate(savedInstance);

        Logger.info(TAG, "onCreate");

        setContentView(R.layout.main_layout);

        blurredOverlay = findViewById(R.id.blurredOverlay);
        ViewGroup.LayoutParams params = blurredOverlay.getLayoutParams();
        params.height += getSysStatusBarHeight();
        blurredOverlay.setLayoutParams(params);
        blurredOverlay.setVisibility(View.INVISIBLE);
        blurredOverlay.setBackgroundColor(getResources().getColor(R.color.trans_half_white));
        alphaInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
        alphaOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
        alphaInAnimation.setDuration(300);
        alphaOutAnimation.setDuration(300);

        //check whether recreated after a screen orientation change
        playIntroAnimation &= !isScreenOrientationChanged();
        // Card entrance animations follow the intro, so both are off after an orientation change.
        runAnimations = playIntroAnimation;
        networkJobs = NetworkJobManager.getInstance(this);

        applyIntentState();

        setupActionBar();

        initFeatureCards(savedInstance);
        initStatusView();

        mainHelper = new MainFooterController(this, savedInstance);

        refreshStatus();
        prepareUsageData(5000);
        startBackgroundCheck();

        // A null bundle means a fresh launch rather than a restore, so the survey check runs only
        // then.
        if (savedInstance == null) {
            PmacSurvey.checkMatchedLaunchApp();
        }

        RemoteConfigManager.fetchConfig(MainActivity.this);
        createAppShortcuts();
    }

    /**
     * Saves scanPercent to the static field for the next instance. It then removes every pending
     * message and runnable on the handler, which stops the ripple loops, the refresh timer and the
     * intro chain. An exception in the release steps is printed rather than thrown, and the steps
     * after a failing one are skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info(TAG, "onDestroy");

        sSavedProgress = scanPercent;

        try {
            handler.removeCallbacksAndMessages(null);
            mainHelper.releaseActivity();
            releaseResources();
            unregisterScanListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the report icon animation play only on the first resume of this instance.
     */
    private boolean resumedOnce = false;

    /**
     * Re-registers the scan listener, refreshes the footer and the status, and restarts the
     * ripples. The intro runs while playIntroAnimation is still true; otherwise card data loads
     * after 50ms. The remote wifi checker default is applied once, after account setup and only
     * under the two provider conditions. Because the applied flag is set only inside that inner
     * branch, other providers repeat the outer check on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.info(TAG, "onResume");

        registerScanListener();

        refreshHelperState();
        refreshStatus();
        startRippleAnimation();

        if (!resumedOnce) {
            resumedOnce = true;
            reportAnimation.playAnimation();
        } else {
            reportAnimation.setProgress(1);
        }

        if (playIntroAnimation) {
            startIntroAnimation();
        } else {
            prepareUsageData(50);
        }

        if (!AppPrefs.isWifiCheckerDefaultApplied() && PreferenceHelper.getInstance(this).isSetupAccountCompleted()) {
            if (ProviderConfig.isFeatureEDisabled() || ProviderConfig.isCESSP2()) {
                RemoteConfigManager.fetchConfig(this);
                WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, RemoteConfigManager.isWifiCheckerEnabled());
                AppPrefs.setWifiCheckerDefaultApplied(true);
                Logger.info("wifi checker default status:" + RemoteConfigManager.isWifiCheckerEnabled());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.info(TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        // Lets the footer controller store its state; MainFooterController receives the same
        // bundle in onCreate.
        mainHelper.saveState(outState);
    }

    @Override
    public void onStart() {
        Logger.info(TAG, "onStart");
        super.onStart();
    }


    /**
     * GridLayoutManager that prints and swallows IndexOutOfBoundsException thrown during child
     * layout, so that exception does not propagate out of the layout pass.
     */
    private class SafeGridLayoutManager extends GridLayoutManager {

        public SafeGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before initStatusView, which reads scanPercent and playIntroAnimation to set the
     * circle and scan-button visibility. Saved progress is restored only when it is below 100, so
     * 101 from a finished scan is not restored. A running pattern update, a false KEY_START_ANIM
     * extra (default true) or a running scan each turn off both the intro and the card animations.
     */
    private void applyIntentState() {
        if (scanPercent <= 0 && sSavedProgress < 100) {
            scanPercent = sSavedProgress;
        }

        if (updateManager.isUpdateInProgress()) {
            playIntroAnimation = false;
            runAnimations = false;
        }

        boolean startAnim = getIntent().getBooleanExtra("KEY_START_ANIM", true);
        playIntroAnimation &= startAnim;
        runAnimations &= startAnim;

        scanManager = ScanAgent.getInstance();
        if (scanManager != null && scanManager.isScanInProgress()) {
            runAnimations = false;
            playIntroAnimation = false;

            // A scan that is already running supplies the starting value only when none was
            // restored. Example: agent progress 25 gives 40.
            if (scanPercent <= 0) {
                scanPercent = scaleScanProgress(scanManager.getProgress());
            }
        }
    }

    /**
     * From Android 7.1 (API 25) on, publishes one dynamic launcher shortcut that opens
     * DeviceScanActivity with the VIEW action. setDynamicShortcuts replaces any earlier dynamic
     * set, so repeated onCreate calls do not add duplicates.
     */
    private void createAppShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo scanShortcut = new ShortcutInfo.Builder(this, "Scan")
                    .setShortLabel(getResources().getString(R.string.scan_device_button))
                    .setLongLabel(getResources().getString(R.string.scan_device_button))
                    .setIcon(Icon.createWithResource(this, R.drawable.icon_feature_security_scan_control_attention))
                    .setIntent(new Intent(this, DeviceScanActivity.class).setAction("android.intent.action.VIEW"))
                    .build();

            shortcutManager.setDynamicShortcuts(Arrays.asList(scanShortcut));
        }
    }
}
