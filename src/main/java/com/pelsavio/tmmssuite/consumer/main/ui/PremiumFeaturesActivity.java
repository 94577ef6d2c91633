/*
 * Presents locked premium features as swipeable pages, each with an icon, a name and a line on how
 * the user has used it, plus a button that leads to activation or purchase. initFeatureList builds
 * the ordered list of feature titles, drops those that are unsupported or already unlocked, picks
 * the start page from an intent extra and inflates one page view per title. initViews then wires
 * up the pager, the buy button and one indicator dot per title. featureNames, pageViews and
 * indicatorViews are parallel lists that share one index, and getFeatureItem builds page content
 * lazily and caches it by that index. currentPage follows each page change and is restored in
 * onResume.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookLoginFragment;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.parentalControls.AppLockMonitor;
import com.pelsavio.tmmssuite.consumer.util.SummaryCache;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PremiumFeaturesActivity extends TrackedActivity {
    private ViewPager featuresPager = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private Button buyButton = null;
    private NetworkJobManager jobManager = null;
    private int currentPage = 0;
    /**
     * Pre-inflated page roots, one per entry of featureNames at the same index; the adapter reuses
     * them instead of inflating on demand.
     */
    private ArrayList<View> pageViews = null;
    /**
     * Built page contents keyed by page index, so the usage text for each page is computed once
     * per activity instance.
     */
    private Map<Integer, FeatureItem> featureCache = null;
    private SharedPreferences summaryPrefs = null;
    /**
     * Localized feature titles in page order; getFeatureItem picks the fill method by comparing
     * against these same strings.
     */
    private ArrayList<String> featureNames = null;
    /**
     * Indicator dots, one per page at the same index; the dot at currentPage shows the chosen
     * image.
     */
    private ArrayList<ImageView> indicatorViews = null;

    /**
     * Serves the pre-inflated views. instantiateItem returns the view itself, which is why
     * isViewFromObject compares by identity.
     */
    private class FeaturePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. It stays in pageViews and is added again when the page is
            // instantiated again.
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Content comes from the cache, so revisiting a page rebinds the same text without
            // reading usage data again.
            FeatureItem featureItem = getFeatureItem(position);
            View view = pageViews.get(position);
            container.addView(view);

            ((ImageView) view.findViewById(R.id.img_feature_item_icon)).setImageResource(featureItem.iconRes);
            ((TextView) view.findViewById(R.id.feature_name)).setText(featureItem.title);
            ((TextView) view.findViewById(R.id.tv_item_des)).setText(featureItem.summary);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    
    /**
     * Maps the title passed by the caller to a page index. It falls back to the first page for a
     * null or empty title, or for one not in the list, such as a feature removed because it is
     * unlocked.
     */
    private int indexOfFeature(String title) {
        if (TextUtils.isEmpty(title)) {
            return 0;
        }
        // The list only holds the security scanner title, so the virus scanner title is translated
        // to it first.
        if (title.equals(getString(R.string.premium_virus_scanner))) {
            title = getString(R.string.premium_security_scanner);
        }
        int index = featureNames.indexOf(title);
        return index < 0 ? 0 : index;
    }
    
    /**
     * Dispatches on the localized title to the matching fill method. An empty title returns a
     * blank item without caching it. A title with no matching branch is cached with only its title
     * set, leaving the icon resource at 0.
     */
    private FeatureItem getFeatureItem(int index) {
        FeatureItem featureItem = featureCache.get(index);
        if (featureItem == null) {
            featureItem = new FeatureItem();
            String feature = featureNames.get(index);

            if (TextUtils.isEmpty(feature)) {
                return featureItem;
            }

            featureItem.title = feature;

            if (feature.equals(getString(R.string.app_manager))) {
                fillAppManager(featureItem);
            } else if (feature.equals(getString(R.string.wifi_checker))) {
                fillWifiChecker(featureItem);
            } else if (feature.equals(getString(R.string.parental_controls))) {
                fillParentalControl(featureItem);
            } else if (feature.equals(getString(R.string.antitheft_title))) {
                fillAntiTheft(featureItem);
            } else if (feature.equals(getString(R.string.content_shield))) {
                fillNetworkProtection(featureItem);
            } else if (feature.equals(getString(R.string.premium_security_scanner))) {
                fillVirusScan(featureItem);
            } else if (feature.equals(getString(R.string.feature_fpsa))) {
                fillFacebook(featureItem);
            } else if (feature.equals(getString(R.string.optimizer_title))) {
                fillSystemTuner(featureItem);
            } else if (feature.equals(getString(R.string.mainui_payguard_feature))) {
                fillPayGuard(featureItem);
            }

            featureCache.put(index, featureItem);
        }

        return featureItem;
    }

    /**
     * Picks the singular resource only for a quantity of exactly 1, so 0 and 2 both use the plural
     * form, then formats it with the given arguments.
     */
    private String formatPlural(int singular, int plural, int quantity, Object ... formatArgs) {
        String fmt = quantity == 1 ? getString(singular) : getString(plural);
        return String.format(fmt, formatArgs);
    }
    
    /**
     * Must run before initViews, which reads jobManager, featureNames, currentPage and
     * pageChangeListener.
     */
    private void initFeatureList() {
        jobManager = NetworkJobManager.getInstance(this);
        summaryPrefs = getSharedPreferences("premium_sharedprefs_summary", Context.MODE_PRIVATE);

        if (pageViews == null){
            pageViews = new ArrayList<View>();
        }

        if (featureCache == null) {
            featureCache = new HashMap<Integer, FeatureItem>();
        }

        if (featureNames == null) {
            featureNames = new ArrayList<String>();
        }
        // Both lists hold the same nine titles; only the page order differs.
        if (ProviderConfig.useFullFeatureList()) {
            addFullFeatureList();
        } else {
            addTrialFeatureList();
        }
        
        // Filtering happens before the start page and page views are derived, so every index
        // refers to the remaining titles.
        removeUnavailableFeatures();

        currentPage = indexOfFeature(getIntent().getStringExtra("intent_extra_from"));

        int featureCount = featureNames.size();
        for (int i = 0; i < featureCount; i++) {
            pageViews.add(LayoutInflater.from(this).inflate(R.layout.permium_features_items, null));
        }

        if (pageChangeListener == null) {
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Resets the previously selected dot before highlighting the new one; onResume
                    // later reuses currentPage.
                    indicatorViews.get(currentPage).setImageResource(R.drawable.img_dot);
                    indicatorViews.get(position).setImageResource(R.drawable.img_dot_choose);
                    currentPage = position;
                }
            };
        }
    }
    
    /**
     * used records whether usage data was found; the Wi-Fi checker and PayGuard fills set it to
     * true unconditionally.
     */
    private static class FeatureItem{
        @DrawableRes int iconRes;
        String summary;
        String title;
        boolean used;
    }
    
    private void fillAppManager(FeatureItem featureItem) {
        featureItem.iconRes=R.drawable.permium_ico_feature_app_manager;
        String usingHint = null;
        // A stored timestamp of 0, the default when the key is absent, means the app manager was
        // never used.
        long lastTime = summaryPrefs.getLong("key_app_manager", 0L);
        if (lastTime > 0L) {
            int uninstallAppNum = 0;
            // Negative counts are treated as 0, and a count of 0 or 1 picks the singular string.
            // For example, 3 apps used 2 days ago gives the plural string with 3 and the elapsed
            // text.
            if (AppPrefs.getAppManDownAppNum() > 0) {
                uninstallAppNum = AppPrefs.getAppManDownAppNum();
            }
            featureItem.used = true;
            usingHint = getString(uninstallAppNum > 1 ? R.string.premium_feature_had_used_app_manager_s : R.string.premium_feature_had_used_app_manager, 
                                                uninstallAppNum, formatElapsed(lastTime));
        } else {
            featureItem.used = false;
            usingHint = getString(R.string.premium_feature_never_use_app_manager);
        }
        
        featureItem.summary = usingHint;
    }
    
/**
 * Reports only the largest nonzero unit, using a 30-day month. An elapsed 45 days and 3 hours
 * gives months = 1 and returns the singular month text, while 90 minutes gives hours = 1. A
 * negative timestamp returns null.
 */
private String formatElapsed(long timestamp) {
        
        if (timestamp < 0) return null;
        
        long duration = new Date().getTime() - timestamp;
        
        // The month length needs a long literal because 30 days in milliseconds, 2,592,000,000,
        // exceeds the int range.
        int months = (int) (duration / (30 * 24 * 60 * 60 * 1000L));
        int days = (int) ((duration % (30 * 24 * 60 * 60 * 1000L)) / (24 * 60 * 60 * 1000));
        int hours = (int) ((duration % (24 * 60 * 60 * 1000L)) / (60 * 60 * 1000));
        int minutes = (int) ((duration % (60 * 60 * 1000L)) / (60 * 1000));
        
        if (months > 0) {
            return formatPlural(R.string.month_singular, R.string.month_plural, months, months);
        }
        
        if (days > 0) {
            return formatPlural(R.string.day_singular, R.string.day_plural, days, days);
        }
        
        if (hours > 0) {
            return formatPlural(R.string.hour_singular, R.string.hour_plural, hours, hours);
        }
        
        if (minutes > 0) {
            return formatPlural(R.string.minute_singular, R.string.minute_plural, minutes, minutes);
        }

        // Elapsed times under a minute are shown as one minute. So are timestamps in the future,
        // whose negative duration makes every unit non-positive.
        return formatPlural(R.string.minute_singular, R.string.minute_plural, 1, 1);
    }


    /**
     * Relies on initFeatureList having run. The page listener is added before the adapter is set.
     */
    private void initViews() {
        featuresPager = (ViewPager) this.findViewById(R.id.viewPager_features);
        featuresPager.addOnPageChangeListener(pageChangeListener);
        featuresPager.setAdapter(new FeaturePagerAdapter());

        buyButton = (Button) this.findViewById(R.id.btn_buy_activate);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An activation key requirement wins. Failing that, an active free trial opens the
                // purchase screen, and otherwise the extend-protection screen opens. The extra
                // tells the target that it was opened from here.
                if (ProviderConfig.requiresActivationKey()) {
                	intent.setClass(PremiumFeaturesActivity.this, InputAKActivity.class);
                } else if (RemoteConfigManager.isInFreeTrial(PremiumFeaturesActivity.this)) {
                    intent.setClass(PremiumFeaturesActivity.this, PremiumFeaturesPurchaseActivity.class);
                } else {
                    intent.setClass(PremiumFeaturesActivity.this, ExtendProtection.class);
                }
                intent.putExtra("intent_extra_from_premium_features", true);
                startActivity(intent);
            }
        });

        boolean registered = jobManager.isLogin();
        // Logged-in users on a free license see the renew label; everyone else, including
        // logged-out users, sees buy.
        if (registered && LicenseFacade.isFreeLicense(jobManager)) {
            buyButton.setText(R.string.renew_activite);
        } else {
            buyButton.setText(R.string.buy_activite);
        }

        TextView textView = (TextView) this.findViewById(R.id.textView_remind_later);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (indicatorViews == null){
            indicatorViews = new ArrayList<ImageView>();
        }

        // Dots are 5 dp squares with a 5 dp left margin, one per feature title, and they share one
        // LayoutParams object.
        int indicatorSize = ViewUtil.dpToPx(this,5);
        int featureCount = featureNames.size();
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
        llParams.leftMargin = indicatorSize;
        ImageView imageView = null;
        LinearLayout linearLayout =(LinearLayout) findViewById(R.id.layout_item_indicator);
        for (int i = 0; i < featureCount; i++) {
            imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.img_dot);
            linearLayout.addView(imageView, llParams);
            indicatorViews.add(imageView);
        }
        // Marks the dot of the start page chosen by indexOfFeature; onPageSelected only moves the
        // highlight between existing dots.
        indicatorViews.get(currentPage).setImageResource(R.drawable.img_dot_choose);
    }
    
    private void fillNetworkProtection(FeatureItem featureItem) {
        featureItem.iconRes=R.drawable.ico_feature_surf_control_large;
        String usingHint = null;
        // A missing safe-surf summary or a count of 0 shows the never-used text. A count of 1 uses
        // the singular text and more use the plural, each with the time text formatted by the
        // summary.
        RelativeTime summary = SummaryCache.getSummary("safe_surf_concern_summary");
        if (summary != null && summary.getCount() > 0) {
            featureItem.used = true;
            int count = summary.getCount();
            usingHint = getString(count > 1 ? R.string.premium_feature_had_used_network_protection_s : R.string.premium_feature_had_used_network_protection, 
                                                    count, summary.format(this));
        } else {
            featureItem.used = false;
            usingHint = getString(R.string.premium_feature_never_use_network_protection);
        }

        featureItem.summary = usingHint;
    }

    /**
     * Title order here sets both the page order and the dot order.
     */
    private void addFullFeatureList() {
        featureNames.add(getString(R.string.premium_security_scanner));
        featureNames.add(getString(R.string.content_shield));
        featureNames.add(getString(R.string.wifi_checker));
        featureNames.add(getString(R.string.feature_fpsa));
        featureNames.add(getString(R.string.parental_controls));
        featureNames.add(getString(R.string.optimizer_title));
        featureNames.add(getString(R.string.app_manager));
        featureNames.add(getString(R.string.antitheft_title));
        featureNames.add(getString(R.string.mainui_payguard_feature));
    }
    
    private void fillParentalControl(FeatureItem featureItem) {
        featureItem.iconRes=R.drawable.permium_img_parental_controls;
        String usingHint = null;
        // The key_pc timestamp decides whether parental controls were used, and the number of
        // locked apps supplies the count.
        long lastTime = summaryPrefs.getLong("key_pc", 0L);
        if (lastTime > 0L) {
            featureItem.used = true;
            int num = AppLockMonitor.getInstance().countLockedApps();
            usingHint = getString(num > 1 ? R.string.premium_feature_had_used_PC_s : R.string.premium_feature_had_used_PC, num, formatElapsed(lastTime));
        } else {
            featureItem.used = false;
            usingHint = getString(R.string.premium_feature_never_use_PC);
        }

        featureItem.summary = usingHint;
    }
    
    private void addTrialFeatureList() {
        featureNames.add(getString(R.string.premium_security_scanner));
        featureNames.add(getString(R.string.content_shield));
        featureNames.add(getString(R.string.optimizer_title));
        featureNames.add(getString(R.string.app_manager));
        featureNames.add(getString(R.string.wifi_checker));
        featureNames.add(getString(R.string.parental_controls));
        featureNames.add(getString(R.string.antitheft_title));
        featureNames.add(getString(R.string.feature_fpsa));
        featureNames.add(getString(R.string.mainui_payguard_feature));
    }
    
    private void fillAntiTheft(FeatureItem featureItem) {
        featureItem.iconRes=R.drawable.ico_feature_threat_ldp_large;
        String usingHint = null;
        // A locate time of 0 or less means never used; otherwise the date is shown in the device's
        // short date format.
        long lastTime = jobManager.getLastRemoteLocateTime();
        if (lastTime > 0L) {
            featureItem.used = true;
            usingHint = getString(R.string.premium_feature_had_used_LDP, DateFormat.getDateFormat(this).format(lastTime));
        } else {
            featureItem.used = false;
            usingHint = getString(R.string.premium_feature_never_use_LDP);
        }
        
        featureItem.summary = usingHint;
    }

    /**
     * Keeps only features that are supported but still locked, so the page advertises nothing the
     * user already has. Anti-theft is also dropped when hasNoLicense holds. Parental controls and
     * PayGuard are never removed here, and removing an absent title does nothing.
     */
    private void removeUnavailableFeatures() {
        if (!FeatureGate.isSupported(this, FeatureGate.FeatureType.THREAT_SCAN) ||
                FeatureGate.isUnlocked(this, FeatureGate.FeatureType.THREAT_SCAN)) {
            featureNames.remove(getString(R.string.premium_security_scanner));
        }
        if (!FeatureGate.isSupported(this, FeatureGate.FeatureType.WIFI_CHECKER) ||
                FeatureGate.isUnlocked(this, FeatureGate.FeatureType.WIFI_CHECKER)) {
            featureNames.remove(getString(R.string.wifi_checker));
        }
        if (!FeatureGate.isSupported(this, FeatureGate.FeatureType.CONTENT_SHIELD) ||
                FeatureGate.isUnlocked(this, FeatureGate.FeatureType.CONTENT_SHIELD)) {
            featureNames.remove(getString(R.string.content_shield));
        }
        if (!FeatureGate.isSupported(this, FeatureGate.FeatureType.LOST_DEVICE_PROTECTION) ||
                FeatureGate.isUnlocked(this, FeatureGate.FeatureType.LOST_DEVICE_PROTECTION) ||
                hasNoLicense()) {
            featureNames.remove(getString(R.string.antitheft_title));
        }
        if (!FeatureGate.isSupported(this, FeatureGate.FeatureType.FPSA) ||
                FeatureGate.isUnlocked(this, FeatureGate.FeatureType.FPSA)) {
            featureNames.remove(getString(R.string.feature_fpsa));
        }
        if (!FeatureGate.isSupported(this, FeatureGate.FeatureType.OPTIMIZER) ||
                FeatureGate.isUnlocked(this, FeatureGate.FeatureType.OPTIMIZER)) {
            featureNames.remove(getString(R.string.optimizer_title));
        }
        if (!FeatureGate.isSupported(this, FeatureGate.FeatureType.APP_MANAGER) ||
                FeatureGate.isUnlocked(this, FeatureGate.FeatureType.APP_MANAGER)) {
            featureNames.remove(getString(R.string.app_manager));
        }
    }

    /**
     * Wi-Fi checker and PayGuard use fixed summaries and read no usage data.
     */
    private void fillWifiChecker(FeatureItem featureItem) {
        featureItem.iconRes = R.drawable.icon_feature_wifi_checker_control;
        featureItem.used = true;
        featureItem.summary = getString(R.string.wifi_checker_scan);
    }
    
    private void fillPayGuard(FeatureItem featureItem) {
        featureItem.iconRes = R.drawable.icon_payguard;
        featureItem.used = true;
        featureItem.summary = getString(R.string.payguard_expired_prompt);
    }

    private boolean hasNoLicense() {
        // True only when the license business type is empty and the app is in restricted mode.
        return jobManager.getLicenseStatus().bizType.length() == 0 && ViewUtil.isRestrictedMode(this);
    }

    private void fillVirusScan(FeatureItem featureItem) {
        featureItem.iconRes=R.drawable.permium_icon_feature_security_scan_buy_activate;
        
        String usingHint = null;
        // Same count rules as the safe-surf summary, read from the summary of the last threat
        // scan.
        RelativeTime summary = SummaryCache.getSummary("threat_last_scan_summary");
        if (summary != null && summary.getCount() > 0) {
            featureItem.used = true;
            usingHint = getString(summary.getCount() > 1 ? 
                    R.string.premium_feature_had_used_virus_scan_s : R.string.premium_feature_had_used_virus_scan, 
                                                    summary.getCount(), summary.format(this));
        } else {
            featureItem.used = false;
            usingHint = getString(R.string.premium_feature_never_use_virus_scan);
        }
        
        featureItem.summary = usingHint;
    }
    
    private void fillFacebook(FeatureItem featureItem) {
        featureItem.iconRes=R.drawable.permium_ico_feature_fb;
        String usingHint = null;
        RelativeTime summary = SummaryCache.getSummary("fpsa_last_scan_summary");
        // Needs a logged-in Facebook user as well as a positive scan count; otherwise the
        // never-used text is shown even when scans were recorded.
        if (FacebookLoginFragment.isFbUserLoginIn() && summary != null && summary.getCount() > 0) {
            featureItem.used = true;
            usingHint = getString(summary.getCount() > 1 ? 
                    R.string.premium_feature_had_used_facebook_s : R.string.premium_feature_had_used_facebook, 
                                                    summary.getCount(), summary.format(this));
        } else {
            featureItem.used = false;
            usingHint = getString(R.string.premium_feature_never_use_facebook);
        }
        
        featureItem.summary = usingHint;
    }
    
    private void fillSystemTuner(FeatureItem featureItem) {
        featureItem.iconRes=R.drawable.permium_ico_feature_sys_tuner;
        long cleanMem = AppPrefs.getSystemTunerMemoryRegained();
        
        String hint = null;
        // Exactly 0 regained bytes means never used; any other value is formatted as a size.
        if (cleanMem==0L) {
            featureItem.used = false;
            hint = getString(R.string.premium_feature_never_use_system_tuner);
        } else {
            featureItem.used = true;
            hint = formatStorageSize(cleanMem);
        }
        
        featureItem.summary =  hint;
    }
    
    /**
     * Generates memory size text with the matching unit suffix.
     */
    public String formatStorageSize(long size) {
        // Divides by 2^30, 2^20 or 2^10 and keeps one decimal by cutting the text after the digit
        // that follows the dot, so it truncates rather than rounds. For example, 2,086,666 bytes
        // gives 1.99 and shows 1.9 with the megabyte unit. Sizes under 1024 show the raw integer
        // with the bytes unit.
        String fmt = null;
        int fmtRes = 0;
        if (size >= 1073741824) {
            float result = ((float) size) / 1073741824;
            int dotPos = String.valueOf(result).indexOf(".");
            String tmp = String.valueOf(result) + "000";
            // The cut keeps the dot and one digit: 1.5 becomes the text 1.5000 and is cut to 1.5.
            fmt = tmp.substring(0, dotPos + 1 + 1);
            fmtRes = R.string.gigabyte;
        } else if (size >= 1048576) {
            float result = ((float) size) / 1048576;
            int dotPos = String.valueOf(result).indexOf(".");
            String tmp = String.valueOf(result) + "000";
            fmt = tmp.substring(0, dotPos + 1 + 1);
            fmtRes = R.string.megabyte;
        } else if (size >= 1024) {
            float result = ((float) size) / 1024;
            int dotPos = String.valueOf(result).indexOf(".");
            String tmp = String.valueOf(result) + "000";
            fmt = tmp.substring(0, dotPos + 1 + 1);
            fmtRes = R.string.kikobyte;
        } else {
            fmt = Long.toString(size);
            fmtRes = R.string.bytes;
        }
        
        // The number and the unit strings fill the usage text for the system tuner.
        return getString(R.string.premium_feature_had_used_system_tuner, fmt,  getString(fmtRes));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_premium_features);

        setTitle(R.string.premium_features);
        
        ViewUtil.setupActivity(this);

        // The list, the page views and the listener must exist before initViews builds the pager
        // and the dots.
        initFeatureList();
        initViews();
    }
    
    @Override
    protected void onDestroy() {
        // Detaches the listener that initViews registered on the pager.
        if (featuresPager!=null && pageChangeListener!=null) {
            featuresPager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        // Shows the start page on first display and the last selected page on later resumes, since
        // onPageSelected keeps currentPage updated.
        featuresPager.setCurrentItem(currentPage);
        super.onResume();
    }
}
