/*
 * Drives a screen that offers in-app purchase of licence products, with sign-in, activation-code
 * entry and a rotating strip of protection summaries. onCreate sends some logged-in users straight
 * to RenewTiSubscription. Otherwise it builds the summary strip and six product slots, registers
 * resultReceiver and, when online and logged in, either starts billing or shows a single Buy/Renew
 * row. Billing readiness arrives as messages on handler, which triggers a product-list request.
 * Its broadcast reply leads to a SKU detail query, whose listener stores inventory and fills the
 * slots through showProducts, or falls back to showBuyOrRenew.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.vending.billing.util.IabHelper;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingAgent;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingMessenger;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.license.ui.RenewTiSubscription;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.tutorial.PendingTipCounter;
import com.pelsavio.tmmssuite.consumer.util.SummaryCache;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ProductInfoItem;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity behind the purchase and activation screen; all screen state lives in the fields below
 * and is reached through lifecycle callbacks, click listeners, resultReceiver and handler.
 */
public class ExtendProtection extends TrackedActivity {

    private static final String TAG = LogTagUtil.getTag(ExtendProtection.class);

    final public int mode = 1;
    NetworkJobManager networkJobManager;
    @BindView(R.id.rl_buy_renew) RelativeLayout rlBuyRenew;
    @BindView(R.id.rl_enter_ac) RelativeLayout rlEnterAc;
    @BindView(R.id.rl_sign_in) RelativeLayout rlSignIn;
    @BindView(R.id.tv_more_option) TextView tvMoreOption;
    @BindView(R.id.tv_buy_renew) TextView tvBuyRenew;
    @BindView(R.id.iap_not_support_des) TextView iapNotSupportDes;
    @BindView(R.id.tv_learnmore_ldp) TextView tvLearnMoreLdp;
    @BindView(R.id.iv_buy_activate_scroll_shadow) ImageView ivBuyActivateScrollShadow;
    @BindView(R.id.by_activate_scrollview) ScrollView buyActivateScrollview;

    @BindView(R.id.cf_feature) CustomViewPager circleFeature;
    LinearLayout buyItemsLayout;
    LinearLayout jpPremiumLayout;
    /**
     * Six product slots, filled in order by showProducts. setupFeatures creates them against six
     * layout ids, so it must run before setupListeners, which iterates every slot.
     */
    SkuHolder[] skuHolders = new SkuHolder[6];
    /**
     * Inventory from the last successful SKU detail query. formatPrice and getPriceSummary read
     * prices from it, so it must be assigned before showProducts runs.
     */
    private com.android.vending.billing.util.c inventory;

    /**
     * -1 when idle. onSignInClicked sets 4 while a client-token credential query is pending, and
     * resultReceiver puts it back to -1 when the credential reply or a token-generation error
     * arrives.
     */
    int credentialState = -1;

    ProgressDialog progressDialog = null;
    /**
     * Latest retry posted by scheduleQuery. Each retry posts its successor from inside its own
     * run, so only this most recent one can still be pending, and onDestroy removes it.
     */
    private Runnable retryRunnable;
    /**
     * Set when showProducts binds a premium item; it decides whether the learn-more link is shown.
     */
    boolean hasPremiumItem = false;

    /**
     * Delivers billing messages to handleBillingMessage and runs the delayed retries; it holds the
     * activity only weakly, see ExtendHandler.
     */
    private final Handler handler = new ExtendHandler(this);
    /**
     * Handles the four actions added in registerResultReceiver: product-list success and error,
     * the credential query reply and an access-token error.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "receive action " + action);
            if(action.equals("com.pelsavio.tmmssuite.GetProductInfoListRequest.succ")) {
                JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                if (jobResult == null)
                    return;
                // The order of this array decides which slot each product lands in later; the SKU
                // id list is built in the same order.
                final ProductInfoItem[] products = (ProductInfoItem[]) jobResult.result;
                if (products != null && products.length != 0) {
                    List<String> skuIds = new ArrayList<String>();
                    for (ProductInfoItem item : products) {
                        Logger.i(TAG, "item info " + item.toString());
                        skuIds.add(item.ProductID);
                    }
                    // Runs once the SKU detail query finishes; any exception inside is caught and
                    // printed so it cannot escape the callback.
                    IabHelper.e listener = new IabHelper.e() {
                        @Override
                        public void a(com.android.vending.billing.util.b_2 queryResult,
                                      com.android.vending.billing.util.c queriedInventory) {
                            try {
                                Logger.d(TAG, "finished queryDetailedSkuInfo");
                                ProgressHelper.dismiss();
                                // When queryResult.d() is true the screen falls back to the single
                                // Buy/Renew row. Otherwise inventory is stored first, because
                                // showProducts formats prices from it.
                                if (queryResult.d()) {
                                    showBuyOrRenew();
                                } else {
                                    inventory = queriedInventory;
                                    logInventory(queriedInventory);
                                    showProducts(products);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                e.printStackTrace();
                            }
                        }
                    };

                    // If the query cannot be started, it is retried up to three more times, 2000
                    // ms apart; see scheduleQuery for the timing.
                    if (!BillingAgent.querySkuDetails(skuIds, listener)) {
                        Logger.e(TAG, "Failed to queryDetailedSkuInfo, try max 3 times after 2000ms ...");
                        scheduleQuery(skuIds, listener, 3, 2000);
                    }
                } else {
                    // An empty or null product list leaves nothing to bind, so the screen shows
                    // the plain Buy/Renew row instead.
                    Logger.i(TAG, "get product info is null, then changeUI2TMVersion");
                    ProgressHelper.dismiss();
                    showBuyOrRenew();
                }
            }else if (action.equals("com.pelsavio.tmmssuite.GetProductInfoListRequest.erro")){
                // Progress is dismissed before the null check, so an error that carries no
                // JobResult still clears the indicator.
                ProgressHelper.dismiss();
                JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                if (jobResult == null)
                    return;
                // The result is unboxed as an int error code. Code 98000015 only adds a log line,
                // 1001 also opens dialog 10030, and every code ends with the Buy/Renew row.
                int err=(int)jobResult.result;
                Logger.w(TAG, "get product info err:" + err);
                if(err==98000015){
                    Logger.i(TAG, "err == ServiceConfig.ERROR_IAP_NOT_SUPPORTED, then changeUI2TMVersion");
                }else if (err==1001){
                    showBuyOrRenew();
                    showDialog(10030);
                    return;
                }
                showBuyOrRenew();

            }else if (action.equals("com.pelsavio.tmmssuite.QueryCredentialFromExtentProtection.succ")) {
                // A pending sign-in marker (4) is cleared first, so a token error that arrives
                // later no longer opens the login page.
                credentialState = credentialState == 4 ? -1 : credentialState;

                JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                if (jobResult == null)
                    return;
                String credentialList = (String) jobResult.result;
                Logger.i(TAG, "SSOList received");
                try {
                    // A non-empty JSON array is saved to AppPrefs and opens the SSO login screen.
                    // An empty array or text that fails to parse falls through to the plain login
                    // page.
                    JSONArray array = new JSONArray(credentialList);
                    if (array.length() > 0) {
                        AppPrefs.setCredentialList(credentialList);
                        ProgressHelper.dismiss();
                        startSsoLogin();
                        return;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "server returned wrong json format");
                }
                ProgressHelper.dismiss();
                startLoginPage();

            } else if (action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")) {
                ProgressHelper.dismiss();
                // Acts only while a query started by onSignInClicked is pending; other token
                // errors just dismiss the progress indicator.
                if (credentialState == 4) {
                    startLoginPage();
                    credentialState = -1;
                }
            }
        }
    };

    /**
     * -1 means no scroll series is in progress; otherwise it holds the time of the latest scroll
     * change, which ScrollSettleTask compares against.
     */
    private long lastScrollTime = -1;
    /**
     * Last seen scroll offset, so that layout passes that fire the listener without moving the
     * view are ignored.
     */
    private int lastScrollY = 0;

    /**
     * Looks up a slot's child views inside the given container and hides it. A slot becomes
     * visible only when bindSku fills it, so slots that are never bound cannot be clicked.
     */
    private SkuHolder createSkuHolder(int layoutId) {
        SkuHolder holder = new SkuHolder();
        holder.container = findViewById(layoutId);
        holder.nameView = (TextView) holder.container.findViewById(R.id.tv_sku_name);
        holder.priceView = (TextView) holder.container.findViewById(R.id.tv_sku_price);
        holder.monthPriceView = (TextView) holder.container.findViewById(R.id.tv_month_price);
        holder.monthPriceLayout = (LinearLayout)holder.container.findViewById(R.id.ll_month_price);
        holder.priceLayout = holder.container.findViewById(R.id.ly_price);
        holder.container.setVisibility(View.GONE);
        return holder;
    }

    /**
     * Builds the per-month price text for the first slot. It returns null when item or inventory
     * is null or when inventory has no details for the product, because the currency then stays
     * null.
     */
    private String getPriceSummary(ProductInfoItem item) {
        if (item != null && inventory != null) {
            String currency = null;
            long monthPrice = 0;
            com.android.vending.billing.util.f skuDetails = inventory.a(item.ProductID);
            if (skuDetails != null) {
                // Integer division by 1,000,000 drops any remainder, so the monthly figure is in
                // whole currency units.
                monthPrice = skuDetails.d() / 1000000;
                currency = skuDetails.c();
            }

            // Type "0" spreads the price over LicensePeriod days turned into whole years: "730"
            // gives 2 years, so 12000 becomes 12000 / 24 = 500. LicensePeriod must be at least
            // 365, or the divisor is zero. Otherwise plan "4" divides by 12, and any other plan
            // keeps the value unchanged.
            if (item.IAPProductType.equals("0")) {
                int licencePeriod = Integer.valueOf(item.LicensePeriod) / 365;
                monthPrice = monthPrice / (licencePeriod * 12);
            } else if (item.SubscriptionPlanID.equals("4")) {
                monthPrice = monthPrice / 12;
            }
            // JPY is replaced by the localised yen string before the amount is put into the
            // monthly description.
            if (currency != null && currency.equals("JPY"))
                currency = getString(R.string.jp_yen);
            if (currency != null)
                return String.format(getString(R.string.jp_monthly_price_desc),
                        String.valueOf(monthPrice) + currency);
        }

        return null;
    }

    /**
     * Returns a slot's price text, or an empty string when inventory has no details for the
     * product. inventory must be non-null, which holds when showProducts calls this after the
     * listener has stored it.
     */
    private String formatPrice(ProductInfoItem item, boolean isNeitherEnabled) {
        com.android.vending.billing.util.f skuDetails = inventory.a(item.ProductID);
        if (skuDetails == null) {
            return "";
        } else {
            String price = skuDetails.b();
            if (!isNeitherEnabled)
                return price;
            else {
                // For JPY the text is rebuilt from d() / 1,000,000 plus two spaces and the yen
                // string. Other currencies keep b(), and a tax-included suffix follows in both
                // cases.
                if (skuDetails.c().equals("JPY")) {
                    price = String.valueOf(skuDetails.d() / 1000000) + "  " + getString(R.string.jp_yen);
                } else {
                    price = skuDetails.b();
                }
                return price + " " + getString(R.string.jp_tax_included);
            }
        }
    }

    /**
     * Copies one product into slot index and makes it visible. It stores the id, type, price
     * detail and premium flag that the click handler and onViewLearnMoreClicked read later.
     */
    private void bindSku(int index, ProductInfoItem item, boolean isNeitherEnabled) {
        SkuHolder holder = skuHolders[index];
        holder.productId = item.ProductID;
        holder.productType = item.IAPProductType;
        holder.container.setVisibility(View.VISIBLE);
        holder.nameView.setText(item.ProductName);
        holder.priceView.setText(formatPrice(item, isNeitherEnabled));
        holder.priceDetail = item.PriceDetail;
        // Only the first slot is highlighted and may show the monthly row; every other slot hides
        // it.
        if (index == 0) {
            highlightSku(holder);
            if (isNeitherEnabled && item.PriceDetail != null &&
                    !item.PriceDetail.equals("") && ! item.PriceDetail.equalsIgnoreCase("null")) {
                // show the monthly price summary when a price detail is present
                holder.monthPriceLayout.setVisibility(View.VISIBLE);
                holder.monthPriceView.setText(getPriceSummary(item));
            } else if  (ProviderConfig.isNeitherEnabled()) {
                holder.monthPriceLayout.setVisibility(View.VISIBLE);
                holder.monthPriceView.setText(R.string.buy_activate_activity_sku_prompt_text);
            } else {
                holder.monthPriceLayout.setVisibility(View.GONE);
            }
        } else {
            holder.monthPriceLayout.setVisibility(View.GONE);
        }
        holder.premium = item.PremiumService;
    }

    /**
     * Opens Login with the page code and, when given, the product id and type. purchaseStatus is
     * not put into the intent.
     */
    private void startLogin(int fromPage, String productId, String productType, int purchaseStatus) {
        Intent intent = new Intent();
        intent.setClass(ExtendProtection.this, Login.class);
        intent.putExtra("from_page", fromPage);
        if (productId != null)
            intent.putExtra("productID", productId);
        if (productType != null)
            intent.putExtra("productType", productType);
        startActivity(intent);
    }

    /**
     * Maps billing message codes to screen changes. 10000, 10222 and 10333 show the Buy/Renew row
     * and request the product list, whose answer returns through resultReceiver. 10111 dismisses
     * progress and shows the not-supported text, and every other code is ignored.
     */
    private void handleBillingMessage(Message msg) {
        final int code = msg.what;
        Logger.i(TAG, "receive message from billing handler " + code);

        switch (code) {
            case 10000:
            case 10222:
            case 10333:
                rlBuyRenew.setVisibility(View.VISIBLE);
                iapNotSupportDes.setVisibility(View.GONE);

                networkJobManager.startGetProductInfoList(false);
                return;

            case 10111:
                ProgressHelper.dismiss();
                Logger.i(TAG, "ResponseHandler.RESPONSE_BILLING_UNSUPPORT --> show InAppNotSupport page ");
                showNotSupported();
                return;
            default:
                return;
        }
    }

    /**
     * Hands details for each id listed by inventory.a() to BillingAgent.putSkuDetails and logs
     * them. A null inventory or an empty id list stops early with an error log, and ids whose
     * lookup returns null are skipped.
     */
    private void logInventory(com.android.vending.billing.util.c inventory) {

        if (inventory == null) {
            Logger.e(TAG, "Inventory is null");
            return;
        }

        List<String> ownedSkus = inventory.a();
        if (ownedSkus == null || ownedSkus.isEmpty()) {
            Logger.e(TAG, "Inventory is empty");
            return;
        }

        for (String skuId : ownedSkus) {
            com.android.vending.billing.util.f skuDetails = inventory.a(skuId);
            if (skuDetails != null) {
                BillingAgent.putSkuDetails(skuId, skuDetails);
                Logger.i(TAG, "id:" + skuId + ", price:" + skuDetails.b() + ",currency:" + skuDetails.c() + ",micro:" + skuDetails.d());
            }
        }
    }

    /**
     * Restyles the first slot: blue background, white text, and larger name and price sizes.
     */
    private void highlightSku(SkuHolder skuHolder) {
        skuHolder.container.setBackgroundResource(R.drawable.bg_btn_blue);
        skuHolder.priceView.setTextSize(17f);
        skuHolder.nameView.setTextColor(getResources().getColor(R.color.white));
        skuHolder.nameView.setTextSize(14f);
        skuHolder.priceView.setTextColor(getResources().getColor(R.color.white));
        skuHolder.monthPriceView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Binds a slot's click to a purchase of the id and type that bindSku stored in it; the prefix
     * is used for the log line.
     */
    private void setSkuClick(final SkuHolder skuHolder, final String prefix) {
        skuHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(TAG, "Event " + prefix);
                String action = prefix + "_" + skuHolder.nameView.getText();
                startPurchase(skuHolder.productId, skuHolder.productType);
            }
        });
    }

    /**
     * Ids and types are trimmed before the purchase flow starts, so stray whitespace from the
     * product list is not passed on.
     */
    private void startPurchase(String productId, String productType) {
        BillingAgent.launchPurchaseFlow(this, productId.trim(), productType.trim());
    }

    /**
     * Posts a delayed retry of the SKU detail query on handler. Each failed attempt posts the next
     * one with one fewer retry and the same interval.
     */
    private void scheduleQuery(final List<String> ids, final IabHelper.e listener, final int retries,
                               final int timeInterval) {
        // Zero or negative retries post nothing.
        if (retries <= 0) {
            return;
        }

        try {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.e(TAG, "tryToQueryDetailedSkuInfo, retry: " + retries);
                        if (!BillingAgent.querySkuDetails(ids, listener)) {
                            // With 3 retries and 2000 ms, attempts run about 2 s, 4 s and 6 s
                            // after the first failure. When the attempt holding retries 1 also
                            // fails, progress is dismissed and the Buy/Renew row is shown. A query
                            // that starts ends the chain, and the listener takes over.
                            if (retries > 1) {
                                scheduleQuery(ids, listener, retries - 1, timeInterval);
                            } else {
                                Logger.w(TAG, "Failed to tryToQueryDetailedSkuInfo, changeUI2TMVersion");
                                ProgressHelper.dismiss();
                                showBuyOrRenew();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(retryRunnable, timeInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the Buy/Renew row and the not-supported text, then binds products into slots in array
     * order. Last, it sets which extra views show, depending on the provider flag and on whether a
     * premium item was bound.
     */
    private void showProducts(ProductInfoItem[] products) {
        int skuIndex = 0;
        boolean isLdpEnabled = AntitheftHelper.isLostDeviceProtectionActivated();
        boolean isNeitherEnabled = ProviderConfig.isNeitherEnabled();
        rlBuyRenew.setVisibility(View.GONE);
        iapNotSupportDes.setVisibility(View.GONE);

        ProductInfoItem firstPremProduct = null;
        for (ProductInfoItem item : products) {
            // At most six products are bound; any further products are ignored.
            if (skuIndex >= skuHolders.length)
                break;
            // Non-premium items are bound while slots remain. Premium items are bound only when
            // ProviderConfig.isNeitherEnabled() and lost-device protection are both on.
            if (!item.PremiumService ||
                    (isNeitherEnabled && isLdpEnabled)) {
                if (item.PremiumService) {
                    hasPremiumItem = true;
                    // Each premium match overwrites this, so after the loop it holds the premium
                    // item bound last.
                    firstPremProduct = item;
                }
                bindSku(skuIndex, item, isNeitherEnabled);
                skuIndex++;
            }
        }

        // Without the provider flag the extra item list stays hidden, and tvMoreOption appears
        // only when more than two slots were filled, for example three. With it, the learn-more
        // link appears only when a premium item was bound.
        if (!isNeitherEnabled) {
            buyItemsLayout.setVisibility(View.GONE);
            tvMoreOption.setVisibility(skuIndex <= 2 ? View.GONE : View.VISIBLE);
            tvLearnMoreLdp.setVisibility(View.GONE);
        } else if (hasPremiumItem) {
            tvLearnMoreLdp.setVisibility(View.VISIBLE);
            if (firstPremProduct != null && firstPremProduct.ProductID != null
                    && firstPremProduct.ProductID.contains("gk")) {
                // gk premium support product skus contain "gk"
                tvLearnMoreLdp.setText(R.string.learn_more_premium_gk);
                // Tag 1 or 0 tells onViewLearnMoreClicked whether to open a web page or the
                // premium intro screen. It is set in the same branch that makes the link visible.
                tvLearnMoreLdp.setTag(1);
            } else {
                tvLearnMoreLdp.setTag(0);
            }
        }
    }

    /**
     * Returns null when neither cached summary exists, or when both counts are zero. The concern
     * count wins over the plain count, 1 picks the singular string, and counts above 9999 show as
     * "9999+", so 12000 appears as "9999+".
     */
    private String getSafeSurfSummary() {
        RelativeTime concernSummary = SummaryCache.getSummary("safe_surf_concern_summary");
        RelativeTime countSummary = SummaryCache.getSummary("safe_surf_count_summary");
        if (concernSummary == null && countSummary == null) {
            return null;
        }

        int concernCount = concernSummary == null ? 0 : concernSummary.getCount();
        int count = countSummary == null ? 0 : countSummary.getCount();
        String summary = null;
        if (concernCount > 0) {
            String concernCountStr = String.valueOf(concernCount);
            if (concernCount > 9999) {
                concernCountStr = "9999+";
            }
            summary = concernCount == 1 ?
                    String.format(getResources().getString(R.string.buy_activate_activity_promotion_content_shield_issues_singular),
                            concernCountStr) :
                    String.format(getResources().getString(R.string.buy_activate_activity_promotion_content_shield_issues),
                            concernCountStr);
        } else if (count > 0) {
            String countStr = String.valueOf(count);
            if (count > 9999) {
                countStr = "9999+";
            }
            summary = count == 1 ?
                    String.format(getResources().getString(R.string.buy_activate_activity_promotion_content_shield_singular),
                            countStr) :
                    String.format(getResources().getString(R.string.buy_activate_activity_promotion_content_shield),
                            countStr);
        }

        return summary;
    }

    /**
     * Same choice as getSafeSurfSummary: the last-scan count wins over the total count, and 1
     * picks the singular string. Here the count is passed to the format as an int and is not
     * capped.
     */
    private String getThreatSummary() {
        RelativeTime lastScanSummary = SummaryCache.getSummary("threat_last_scan_summary");
        RelativeTime countSummary = SummaryCache.getSummary("threat_count_summary");

        if (lastScanSummary == null && countSummary == null) {
            return null;
        }

        int lastCount = (lastScanSummary == null) ? 0 : lastScanSummary.getCount();
        int count = (countSummary == null) ? 0 : countSummary.getCount();
        String summary = null;
        if (lastCount > 0) {
            summary = lastCount == 1 ?
                    String.format(getResources()
                                    .getString(R.string.buy_activate_activity_promotion_security_scan_issues_singular),
                            lastCount) :
                    String.format(getResources()
                                    .getString(R.string.buy_activate_activity_promotion_security_scan_issues),
                            lastCount);
        } else if (count > 0) {
            summary = count == 1 ?
                    String.format(getResources()
                                    .getString(R.string.buy_activate_activity_promotion_security_scan_singular),
                            count) :
                    String.format(getResources()
                                    .getString(R.string.buy_activate_activity_promotion_security_scan), count);
        }

        return summary;
    }

    /**
     * Returns null when the stored gained-memory text is null or empty; otherwise it fills that
     * text into the memory promotion string.
     */
    private String getMemorySummary() {
        String memoryString = PreferenceManager2.getOptimizerGainedMemory();
        String summary = null;
        summary = (!TextUtils.isEmpty(memoryString)) ? String.format(getResources()
                        .getString(R.string.buy_activate_activity_promotion_memory),
                memoryString) : null;
        return summary;
    }

    /**
     * Returns the plain renew promotion text; setupFeatures decides whether it is shown.
     */
    private String getRenewSummary() {
        String summary = getResources().getString(R.string.buy_activate_activity_promotion_ti_renew);
        return summary;
    }

    /**
     * Returns null when no tips are pending; 1 picks the singular string.
     */
    private String getFixSummary() {
        String summary = null;
        int items = PendingTipCounter.countPendingTips(this);
        if (items > 0) {
            summary = items == 1 ?
                    String.format(getResources()
                                    .getString(R.string.buy_activate_activity_promotion_things_tofix_singular),
                            items) :
                    String.format(getResources()
                                    .getString(R.string.buy_activate_activity_promotion_things_tofix), items);
        }
        return summary;
    }

    /**
     * Fills the rotating summary strip. Threat, safe-surf and memory entries are added whenever
     * present, while renew and fix entries are added only while fewer than three are listed, so
     * the strip never holds more than three. Example: threat and memory present and a logged-in GK
     * user gives renew as the third entry, and the fix entry is skipped.
     */
    private void setupFeatures() {
        List<String> imageList = new ArrayList<String>(3);
        String summary;
        summary = getThreatSummary();
        if (summary != null) {
            imageList.add(summary);
        }

        summary = getSafeSurfSummary();
        if (summary != null) {
            imageList.add(summary);
        }

        summary = getMemorySummary();
        if (summary != null) {
            imageList.add(summary);
        }

        summary = getRenewSummary();
        // The renew entry needs a real or fake login plus isGKUser, and it must still fit under
        // three entries.
        if (imageList.size() < 3 && ((networkJobManager.isLogin() || networkJobManager.isLoginWithFakeAccount())
                && networkJobManager.isGKUser()) && summary != null) {
            imageList.add(summary);
        }

        summary = getFixSummary();
        if (imageList.size() < 3 && summary != null) {
            imageList.add(summary);
        }

        // Auto-scroll starts here for the first display; onStop and onRestart pause and resume it
        // afterwards.
        circleFeature.setData(imageList);
        circleFeature.startAutoScroll();

        // Also finds the product layouts and creates all six slots. setupListeners, showProducts
        // and the visibility helpers use these, so this must run before them.
        buyItemsLayout = (LinearLayout)findViewById(R.id.buy_items);
        jpPremiumLayout = (LinearLayout)findViewById(R.id.jp_premium);
        skuHolders[0] = createSkuHolder(R.id.rl_prem_1);
        skuHolders[1] = createSkuHolder(R.id.rl_prem_2);
        skuHolders[2] = createSkuHolder(R.id.rl_item_1);
        skuHolders[3] = createSkuHolder(R.id.rl_item_2);
        skuHolders[4] = createSkuHolder(R.id.rl_item_3);
        skuHolders[5] = createSkuHolder(R.id.rl_item_4);
    }

    /**
     * Shows only the not-supported text, hiding the Buy/Renew row and both product layouts.
     */
    private void showNotSupported() {
        iapNotSupportDes.setVisibility(View.VISIBLE);
        rlBuyRenew.setVisibility(View.GONE);
        jpPremiumLayout.setVisibility(View.GONE);
        buyItemsLayout.setVisibility(View.GONE);
    }

    /**
     * Without a network connection it opens dialog 10031 and stops there. Otherwise it picks
     * between a credential query and the plain login page.
     */
    private void onSignInClicked() {
        if (!ViewUtil.isNetworkAvailable(this)) {
            showDialog(10031);
            return;
        }
        String clientToken = SsoTokenStore.getClientToken(getApplicationContext());
        // A stored client token starts a credential query whose reply comes back as the
        // QueryCredentialFromExtentProtection.succ broadcast; credentialState 4 marks it as
        // pending for the token-error branch.
        if (!clientToken.equals("")) {
            ProgressHelper.show(this);
            credentialState = 4;
            networkJobManager.startQueryCredentialWithClientToken(clientToken,
                    "com.pelsavio.tmmssuite.QueryCredentialFromExtentProtection.succ");
        } else {
            startLoginPage();
        }
    }

    /**
     * Page code 105 is passed so the login screen knows it was opened from here; startSsoLogin
     * passes the same code.
     */
    private void startLoginPage() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("from_page", 105);
        startActivity(intent);
    }

    private void startSsoLogin() {
        Intent intent = new Intent(this, SsoLoginActivity.class);
        intent.putExtra("from_page", 105);
        startActivity(intent);
    }

    /**
     * Wires click handlers for sign-in, activation code, the six slots and the Buy/Renew row, plus
     * a scroll listener that drives the shadow image.
     */
    private void setupListeners() {
        rlSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignInClicked();
            }
        });

        rlEnterAc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExtendProtection.this, InputAKActivity.class);
                intent.putExtra("from_page", 110);
                startActivity(intent);
            }
        });

        // premium is still false for every slot here because bindSku has not run yet, so each
        // prefix reads NonPremium_ plus the slot number, e.g. NonPremium_3_ for index 2.
        for (int i = 0; i < skuHolders.length; i++) {
            String prefix = skuHolders[i].premium ? "Premium_" : "NonPremium_";
            setSkuClick(skuHolders[i], prefix + (i + 1) + "_");
        }

        // A user who is not logged in is sent to Login with page code 106 after the campaign is
        // recorded; a logged-in user goes to LicenseExtend.
        rlBuyRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!networkJobManager.isLogin()) {
                    Logger.i(TAG, "User need sign for buy now");
                    CampaignTracker.setCampaign(ExtendProtection.this, "fromPurchaseOnline");
                    startLogin(106, null, null, 1);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ExtendProtection.this, LicenseExtend.class);
                    startActivity(intent);
                }
            }
        });

        // Shows the shadow while the scroll view moves and hides it once movement stops, using
        // lastScrollTime and ScrollSettleTask.
        buyActivateScrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = buyActivateScrollview.getScrollY();
                if (scrollY == lastScrollY) {
                    return;
                }
                // Only the first change of a series posts a settle check; later changes just
                // refresh the time and offset the check reads.
                if (lastScrollTime == -1) {
                    //this is the first scroll event in a series of
                    //scroll event
                    showShadow();
                    buyActivateScrollview.postDelayed(new ScrollSettleTask(), 100);
                }

                lastScrollTime = System.currentTimeMillis();
                lastScrollY = scrollY;
            }
        });
    }


    /**
     * Hides the shadow once 100 ms pass with no scroll change, otherwise checks again in 100 ms.
     * Example: changes at 0, 50 and 120 ms give checks at 100 (50 ms gap), 200 (80 ms) and 300
     * (180 ms), and the last one hides the shadow and resets lastScrollTime to -1.
     */
    private class ScrollSettleTask implements Runnable {

        @Override
        public void run() {
            if (System.currentTimeMillis() - lastScrollTime > 100) {
                lastScrollTime = -1;
                hideShadow();
            } else {
                buyActivateScrollview.postDelayed(this, 100);
            }
        }
    }

    private void showShadow() {
        ivBuyActivateScrollShadow.setVisibility(View.VISIBLE);
    }

    private void hideShadow() {
        ivBuyActivateScrollShadow.setVisibility(View.GONE);
    }

    /**
     * Fallback view: only the Buy/Renew row is visible, and both product layouts and the
     * not-supported text are hidden.
     */
    private void showBuyOrRenew() {
        iapNotSupportDes.setVisibility(View.GONE);
        rlBuyRenew.setVisibility(View.VISIBLE);
        jpPremiumLayout.setVisibility(View.GONE);
        buyItemsLayout.setVisibility(View.GONE);
        // Uses the same renew-or-buy test as the title set in onCreate.
        if (networkJobManager.isLogin() && LicenseFacade.isFreeLicense(networkJobManager))
            tvBuyRenew.setText(R.string.renew_now);
        else
            tvBuyRenew.setText(R.string.buy_now);
    }


    /**
     * Registers resultReceiver for the four actions that onReceive handles, with the package name
     * added as a category.
     */
    private void registerResultReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelsavio.tmmssuite.GetProductInfoListRequest.succ");
        intentFilter.addAction("com.pelsavio.tmmssuite.GetProductInfoListRequest.erro");
        intentFilter.addAction("com.pelsavio.tmmssuite.QueryCredentialFromExtentProtection.succ");
        intentFilter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        intentFilter.addCategory(getPackageName());
        ViewUtil.registerReceiverSafely(this, resultReceiver, intentFilter);
        // From API 33 a receiver registered at runtime has to declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter);
        }
    }

    /**
     * unregisterReceiver throws for a receiver that was never registered, which happens when
     * onCreate returns early, and the catch absorbs that.
     */
    private void unregisterResultReceiver() {
        try {
            ViewUtil.unregisterReceiverSafely(this, resultReceiver);
            unregisterReceiver(resultReceiver);
        } catch (Exception ignored) {

        }
    }

    /**
     * Finishes this screen and brings the main entry forward with page code 104.
     */
    private void goToMainEntry() {
        finish();
        Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("from_page", 104);
        startActivity(intent);
    }

    /**
     * The messenger handler is set before BillingAgent.init so that messages produced during init
     * reach handleBillingMessage. The progress indicator shown here is dismissed by a later branch
     * such as the SKU listener, an error, code 10111 or the final retry.
     */
    public void startBilling(){
        BillingMessenger.setHandler(handler);
        progressDialog = null;
        ProgressHelper.show(this);
        BillingAgent.init(false, true);
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network; otherwise it
     * returns and logs whether that network is connected.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            boolean isNetworkConnected = networkInfo.isConnected();
            Logger.e(TAG, "Netowrk status is " + isNetworkConnected);
            return isNetworkConnected;
        } else {
            return false;
        }
    }

    /**
     * Handles only request code 10001. RESULT_OK together with IabHelper.b(data) returning 0 leads
     * to goToMainEntry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, "c( " + requestCode + ", " + resultCode + ", " + data + " )");

        if (requestCode == 10001) {
            if (data != null) {
                int responseCode = IabHelper.b(data);
                if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                    goToMainEntry();
                }
            }
            // BillingAgent.handleActivityResult still runs for request 10001 whatever the outcome,
            // including null data and after goToMainEntry has finished the activity.
            BillingAgent.handleActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkJobManager = NetworkJobManager.getInstance(this);
        Logger.i(TAG, "in app value:" + networkJobManager.getInAppPurchaseValue());
        setContentView(R.layout.by_activate_page_new);
        ButterKnife.bind(this);

        // The title says renew only for a logged-in user whose licence LicenseFacade.isFreeLicense
        // reports as free.
        if(networkJobManager.isLogin()&& LicenseFacade.isFreeLicense(networkJobManager))
            getSupportActionBar().setTitle(R.string.renew_activite);
        else
            getSupportActionBar().setTitle(R.string.buy_activite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Logged-in or fake-account users whose in-app purchase value is "0" go to
        // RenewTiSubscription, and this activity finishes before the strip, listeners or receiver
        // are set up.
        if ((networkJobManager.isLogin() || networkJobManager.isLoginWithFakeAccount()) &&
                "0".equals(networkJobManager.getInAppPurchaseValue())) {
            Logger.i(TAG, "Goto Renew Titanium Subscription page if sign in with Ti account");
            Intent intent = new Intent();
            intent.setClass(this, RenewTiSubscription.class);
            startActivity(intent);
            finish();
            return;
        }
        setupFeatures();
        setupListeners();
        // Registered before any check: the Sign In row's credential query answers through it too.
        registerResultReceiver();
        // Offline shows dialog 10031. A real or fake login starts billing or shows the Buy/Renew
        // row, and anyone else gets dialog 10030, whose OK button starts a fake sign-in.
        if (!isNetworkAvailable(this)) {
            showDialog(10031);
        } else if (networkJobManager.isLogin() || networkJobManager.isLoginWithFakeAccount()) {
            // These builds buy through the billing flow and record a Play source; other builds
            // record the other source and show only the Buy/Renew row.
            if (ProviderConfig.isNotCessp() || ProviderConfig.isGooglePlayBuild()) {
                LicenseStatus.purchaseSource = LicenseStatus.PurchaseSource.FROM_GP;
                startBilling();
            } else {
                LicenseStatus.purchaseSource = LicenseStatus.PurchaseSource.FROM_OS;
                showBuyOrRenew();
            }
        } else {
            Logger.i(TAG, "is not login or is not fake login");
            showDialog(10030);
        }
    }

    /**
     * Builds the two dialogs opened with showDialog: 10030 for an unreachable server, with a
     * support link, and 10031 for no internet. Any other id gets null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 10030:
                View view = getLayoutInflater().inflate(R.layout.ikb_dialog_message, null);
                TextView errorMsg = (TextView) view.findViewById(R.id.tv_dialog_message);
                SupportDetailLink link = (SupportDetailLink) view.findViewById(R.id.ikb_support_link);
                String url = IkbUrlBuilder.buildIkbUrl(this, "Service", "SV1");
                errorMsg.setText(R.string.server_unavailable_msg);
                link.setSupportURL(url);
                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setView(view)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Before closing, a user with neither a real nor a fake login gets
                                // a fake sign-in started.
                                if(!networkJobManager.isLogin()&&!networkJobManager.isLoginWithFakeAccount())
                                    networkJobManager.startFakeSignIn(false);
                                dialog.dismiss();
                                finish();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back or search closes the whole activity, not just the dialog,
                                // and the key is consumed.
                                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    finish();
                                    return true;
                                }
                                return false;
                            }
                        }).create();
            case 10031:
                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    finish();
                                    return true;
                                }
                                return false;
                            }
                        }).create();
            default:
                return null;
        }
    }

    /**
     * Removes any pending SKU retry so it cannot touch views after destruction, then unregisters
     * the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (retryRunnable != null) handler.removeCallbacks(retryRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterResultReceiver();
    }

    /**
     * Every menu item, in practice the up arrow, goes back: navigateUp when opened from premium
     * features, otherwise finish and start the main entry.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (getIntent().getBooleanExtra("intent_extra_from_premium_features", false)) {
            ViewUtil.navigateUp(this);
        } else {
            finish();
            Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Runs again when the user comes back from the login screens, so a sign-in completed there
     * hides the row.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // hide the sign-in entry once the user is logged in
        if (networkJobManager.isLogin()) {
            rlSignIn.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the summary strip while the screen is not visible; onRestart resumes it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (circleFeature != null) {
            circleFeature.stopAutoScroll();
        }
    }

    /**
     * onRestart is used rather than onStart because setupFeatures already started the scroll for
     * the first display.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (circleFeature != null) {
            circleFeature.startAutoScroll();
        }
    }

    /**
     * Reveals the extra product list and hides the link that opened it.
     */
    @OnClick(R.id.tv_more_option)
    public void onViewClicked() {
        tvMoreOption.setVisibility(View.GONE);
        buyItemsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Tag 1 opens the premium support URL in a browser. Otherwise the intro screen gets up to two
     * premium slots as FIRST and SECOND extras.
     */
    @OnClick(R.id.tv_learnmore_ldp)
    public void onViewLearnMoreClicked() {
        Intent intent = null;
        if ((Integer)tvLearnMoreLdp.getTag() == 1) {
            // gk premium product, navigate to kb
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.premium_support_url)));
        } else {
            intent = new Intent(this, PurchasePremSupportIntro.class);
            int premiumIndex = 0;
            // A slot no premium holder fills is marked empty for the intro screen.
            intent.putExtra("FIRST_PREMIUM_PRODUCT_ID", "NO_PRODUCT_INFO");
            intent.putExtra("SECOND_PREMIUM_PRODUCT_ID", "NO_PRODUCT_INFO");
            // Slots are walked in order; the first two premium ones fill the extras, later ones
            // are counted but not sent, and slots that were never bound read as non-premium.
            for (SkuHolder holder : skuHolders) {
                if (holder.premium) {
                    if (premiumIndex == 0) {
                        intent.putExtra("FIRST_PREMIUM_PRODUCT_ID", holder.productId);
                        intent.putExtra("FIRST_PREMIUM_NAME", holder.nameView.getText());
                        intent.putExtra("FIRST_PREMIUM_PRICE", holder.priceView.getText());
                        intent.putExtra("FIRST_PREMIUM_DETAIL", holder.priceDetail);
                        intent.putExtra("FIRST_PREMIUM_TYPE", holder.productType);
                    } else if (premiumIndex == 1) {
                        intent.putExtra("SECOND_PREMIUM_PRODUCT_ID", holder.productId);
                        intent.putExtra("SECOND_PREMIUM_NAME", holder.nameView.getText());
                        intent.putExtra("SECOND_PREMIUM_PRICE", holder.priceView.getText());
                        intent.putExtra("SECOND_PREMIUM_DETAIL", holder.priceDetail);
                        intent.putExtra("SECOND_PREMIUM_TYPE", holder.productType);
                    }
                    premiumIndex++;
                }
            }
        }
        startActivity(intent);
    }

    /**
     * View references and product data for one purchase slot, set up by createSkuHolder and filled
     * by bindSku.
     */
    class SkuHolder {
        View container;
        TextView nameView;
        TextView priceView;
        TextView monthPriceView;
        LinearLayout monthPriceLayout;
        String productId;
        String productType;
        String priceDetail;
        /**
         * Starts false, so slots that were never bound count as non-premium in setupListeners and
         * onViewLearnMoreClicked.
         */
        Boolean premium = false;
        View priceLayout;
    }

    /**
     * Holds the activity through a WeakReference so that queued billing messages or retry posts do
     * not keep a destroyed activity in memory.
     */
    private static class ExtendHandler extends Handler {

        private WeakReference<ExtendProtection> protectionRef;

        public ExtendHandler(ExtendProtection protection) {
            protectionRef = new WeakReference<>(protection);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, messages are dropped without being handled.
            final ExtendProtection protection = protectionRef.get();
            if (protection != null) {
                protection.handleBillingMessage(msg);
            }

        }
    }

}
