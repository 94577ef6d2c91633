/*
 * Shows a purchase screen for one subscription product and launches its in-app billing purchase.
 * onCreate first reads a product item and SKU detail back from NetworkJobManager's getOot getters;
 * if either is missing, startPurchase installs billingHandler and initialises BillingAgent, whose
 * message 10000 triggers a product-list request. resultReceiver then picks the item whose
 * ProductID matches the remote-config ID, queries its SKU details, shows the price and hands both
 * objects to the setOot setters. The start button buys at once when the item is known; otherwise
 * it sets purchaseAfterLoad so the SKU callback buys. The overflow menu opens access-key entry or
 * a login flow guarded by pendingAction.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.vending.billing.util.IabHelper;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingAgent;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingMessenger;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ProductInfoItem;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ProgressHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.format.DateTimeParseException;

public class PremiumFeaturesPurchaseActivity extends TrackedActivity {
    private static final String logTag = LogTagUtil.getTag(PremiumFeaturesPurchaseActivity.class);

    /**
     * -1 means idle; trySsoLogin sets 4, and the two credential/token broadcasts are acted on only
     * while it is 4, resetting it to -1 so a later or foreign broadcast is ignored.
     */
    private int pendingAction = -1;
    /**
     * True from startPurchase until billingHandler's next message of any kind; only a 10000
     * message arriving while it is true requests the product list.
     */
    private boolean waitingForProductInfo = false;
    /**
     * Set when the start button is tapped before a product item is loaded; the SKU-details
     * callback then launches the purchase itself.
     */
    private boolean purchaseAfterLoad = false;
    private ProductInfoItem productInfoItem;
    private com.android.vending.billing.util.SkuDetails skuDetail;
    private NetworkJobManager networkJobManager;

    @BindView(R.id.up_scroll_divider)
    ImageView upScrollDivider;

    @BindView(R.id.down_scroll_divider)
    ImageView downScrollDivider;

    @BindView(R.id.scroll_content)
    ScrollView scrollContent;

    @BindView(R.id.closeButton)
    ImageButton closeButton;

    private Button startTrialButton;
    private TextView skuPriceText;
    private TextView activateText;

    /**
     * Returns "" when item or skuDetail is null. Otherwise it returns skuDetail.b(), except in the
     * Japan market with c() equal to "JPY", where d() is divided by 1,000,000: e.g. d() =
     * 1200000000 gives "1200  " plus the yen label.
     */
    private String formatPrice(ProductInfoItem item, boolean isJapanMarket) {
        String priceText = "";

        if (item != null && skuDetail != null) {
            if (isJapanMarket) {
                if (skuDetail.c().equals("JPY")) {
                    priceText = String.valueOf(skuDetail.d() / 1000000L) + "  " + getString(R.string.jp_yen);
                } else {
                    priceText = skuDetail.b();
                }

                // The tax-included label is appended in both Japan branches, including when b() is
                // used.
                priceText = priceText + " " + getString(R.string.jp_tax_included);
            } else {
                priceText = skuDetail.b();
            }
        }

        return priceText;
    }

    /**
     * The sign-in entry is hidden for logged-in users, so only access-key entry remains; each
     * click handler returns true for any item id.
     */
    private void showOverflowMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        popupMenu.getMenuInflater().inflate(R.menu.opt_out_trial_activate_menu, popupMenu.getMenu());

        if (NetworkJobManager.getInstance(this).isLogin()) {
            popupMenu.getMenu().findItem(R.id.sign_in).setVisible(false);
        }

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.enter_key:
                        openAccessKeyPage();
                        break;
                    case R.id.sign_in:
                        trySsoLogin();
                        break;
                }

                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {

            }
        });
    }

    /**
     * Needs skuDetail non-null, since e() is called on it directly, and item non-null for
     * SubscriptionPlanID.
     */
    private void updatePriceDisplay(ProductInfoItem item) {
        String price_currency = formatPrice(item, ProviderConfig.isJapanMarket());
        String priceamount = skuDetail.e();
        int pricemonth = 7;
        try {
            // e() is parsed as an ISO-8601 period and only its day field is kept: "P14D" gives 14,
            // "P1W" gives 7, while "P1M" gives 0. An unparseable string leaves the default of 7.
            pricemonth = org.threeten.bp.Period.parse(priceamount).getDays();
        } catch (DateTimeParseException e) {
        }
        String subscription = getResources().getString(R.string.activity_premium_purchase_subscribtion_year);
        // Plan ID "3" selects the monthly wording; any other ID keeps the yearly one.
        if (item.SubscriptionPlanID.equals("3")) {
            subscription = getResources().getString(R.string.activity_premium_purchase_subscribtion_month);
        }

        // Format arguments are, in order, the day count, the formatted price and the period
        // wording; the result is rendered as HTML.
        String text = String.format(getResources().getString(R.string.activity_premium_purchase_price), pricemonth, price_currency, subscription);
        skuPriceText.setText(Html.fromHtml(text));
        skuPriceText.setVisibility(View.VISIBLE);
    }

    private void showNetworkErrorDialog() {
        new Dialog2.AlertDialogBuilder(this)
                .setTitle(R.string.unable_contact_tm)
                .setMessage(R.string.unable_connect_internet)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Search and back keys close the dialog and are consumed; other keys pass through.
                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                        || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        }).create().show();
    }

    private void setupScrollDividers() {
        ScrollView scrollContent = this.scrollContent;
        if (scrollContent == null) {
            return;
        }

        // Show the dividers only when the content is taller than the scroll view
        scrollContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Negative when the child is taller than the visible area: measured 800 and child
                // 1200 give -400, so both dividers appear.
                int diff = PremiumFeaturesPurchaseActivity.this.scrollContent.getMeasuredHeight()
                        - PremiumFeaturesPurchaseActivity.this.scrollContent.getChildAt(0).getHeight();
                if (diff < 0) {
                    upScrollDivider.setVisibility(View.VISIBLE);
                    downScrollDivider.setVisibility(View.VISIBLE);
                } else {
                    upScrollDivider.setVisibility(View.GONE);
                    downScrollDivider.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Offline, it only shows the error dialog. An empty client token goes straight to the login
     * page; otherwise the credential query runs in the background and its answer arrives in
     * resultReceiver as the QueryCredentialFromStartTrial.succ action.
     */
    private void trySsoLogin() {
        if (!ViewUtil.isNetworkAvailable(this)) {
            showNetworkErrorDialog();
            return;
        }

        String syncKey = SsoTokenStore.getClientToken(getApplicationContext());
        if (!syncKey.equals("")) {
            ProgressHelper.show(this);

            // Marks the request as started here so resultReceiver accepts the matching broadcasts.
            pendingAction = 4;
            networkJobManager.startQueryCredentialWithClientToken(syncKey, "com.pelsavio.tmmssuite.QueryCredentialFromStartTrial.succ");
        } else {
            openLoginPage();
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("from_page", 105);
        startActivity(intent);
    }

    private void openSsoLoginPage() {
        Intent intent = new Intent(this, SsoLoginActivity.class);
        intent.putExtra("from_page", 105);
        startActivity(intent);
    }

    private void openAccessKeyPage() {
        Intent intent = new Intent(this, InputAKActivity.class);
        intent.putExtra("from_page", 110);
        startActivity(intent);
    }

    /**
     * The same receiver is registered both locally through ViewUtil and with the system, with the
     * package name as a category; from Android 13 it is registered as not exported.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.GetProductInfoListRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.GetProductInfoListRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.QueryCredentialFromStartTrial.succ");
        filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");

        filter.addCategory(this.getPackageName());

        ViewUtil.registerLocalReceiver(this, resultReceiver, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    private void unregisterResultReceiver() {
        // Any exception from either release call is ignored so onDestroy completes.
        try {
            ViewUtil.releaseReceiver(this, resultReceiver);
            unregisterReceiver(resultReceiver);
        } catch (Exception e) {
        }
    }

    private void openMainEntry() {
        // finish runs first, so this screen leaves the back stack as the main entry is brought
        // forward.
        finish();
        Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("from_page", 104);
        startActivity(intent);
    }

    /**
     * Runs on the main thread. Message 10000 requests the product list when a load is pending;
     * 10111, 10222 and 10333 dismiss the progress indicator and show dialogs 1011, 1012 and 1013.
     * Other codes change nothing but the flag.
     */
    private final Handler billingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Logger.info(logTag, "receive message from billing handler " + type);
            switch (type) {
                case 10000:
                    try {
                        // Without this check, a 10000 message arriving when no load is pending
                        // would start a second product-list request.
                        if (waitingForProductInfo) {
                            boolean isFakeAccount = networkJobManager.isLoginWithFakeAccount();
                            Logger.info(logTag, "is login with fake account: " + isFakeAccount);
                            networkJobManager.startGetProductInfoList(false);
                        }
                    } catch (Exception ex) {
                        // showDialog or the job manager can throw once the activity is finishing;
                        // the exception is only logged.
                        Logger.warn(logTag, "MainUI may be finished already.");
                        ex.printStackTrace();
                    }
                    break;
                case 10111:
                    try {
                        ProgressHelper.dismiss();
                        showDialog(1011);
                    } catch (Exception ex) {
                        Logger.warn(logTag, "MainUI may be finished already.");
                        ex.printStackTrace();
                    }
                    break;
                case 10222:
                    try {
                        ProgressHelper.dismiss();
                        showDialog(1012);
                    } catch (Exception ex) {
                        Logger.warn(logTag, "MainUI may be finished already.");
                        ex.printStackTrace();
                    }
                    break;
                case 10333:
                    try {
                        ProgressHelper.dismiss();
                        showDialog(1013);
                    } catch (Exception ex) {
                        Logger.warn(logTag, "MainUI may be finished already.");
                        ex.printStackTrace();
                    }
                    break;
            }

            // Reset after every message, so only the first message after startPurchase can start a
            // product-list load.
            waitingForProductInfo = false;
        }

    };

    /**
     * Must run on the main thread: the handler is bound to the creating thread's looper. The
     * progress indicator stays up until a broadcast or billing message dismisses it.
     */
    public void startPurchase() {
        waitingForProductInfo = true;
        BillingMessenger.setHandler(billingHandler);
        ProgressHelper.show(this);
        BillingAgent.init(false, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(logTag, "onActivityResult( " + requestCode + ", " + resultCode + ", " + data + " )");

        // Only request code 10001 is handled. With data present, RESULT_OK and IabHelper.b(data)
        // equal to 0 open the main entry; the result is then passed to BillingAgent in every 10001
        // case, including null data.
        if (requestCode == 10001) {
            if (data != null) {
                int dataInt = IabHelper.b(data);
                if (resultCode == Activity.RESULT_OK && dataInt == 0) {
                    openMainEntry();
                }
            }

            BillingAgent.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles four actions: product list success, which leads to SKU query, price display and an
     * optional purchase; product list error, which leads to an error dialog; and credential
     * success or token error, both only when pendingAction is 4, which lead to the SSO or plain
     * login page.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            Logger.info(logTag, "receive action " + action);
            if (action.equals("com.pelsavio.tmmssuite.GetProductInfoListRequest.succ")) {
                JobResult r = JobResult.getJobResult(i.getExtras());
                if (r == null) return;
                // Assumes the success result carries a ProductInfoItem array; another type would
                // throw ClassCastException here.
                ProductInfoItem[] infoItem = (ProductInfoItem[]) r.result;

                if (infoItem == null || infoItem.length == 0) {
                    Logger.info(logTag, "get product info is null, exampleco server error");
                    ProgressHelper.dismiss();
                    showNetworkErrorDialog();
                    return;
                }

                List<String> skuList = new ArrayList<>();

                for (ProductInfoItem temp_ProductInfoItem : infoItem) {
                    Logger.info(logTag, "item info " + temp_ProductInfoItem.toString());
                }

                String productID = RemoteConfigManager.getOptOutItem();

                // Every item matching the remote-config ID is added; if several match, skuList
                // holds duplicates and the last one becomes productInfoItem.
                for (ProductInfoItem temp_ProductInfoItem : infoItem) {
                    if (temp_ProductInfoItem.ProductID.equals(productID)) {
                        skuList.add(temp_ProductInfoItem.ProductID);
                        productInfoItem = temp_ProductInfoItem;
                        networkJobManager.setOotProductInfoItem(temp_ProductInfoItem);
                    }
                }

                // No match is reported with the same dialog as a connection failure.
                if (skuList.size() == 0) {
                    ProgressHelper.dismiss();
                    showNetworkErrorDialog();
                    return;
                }

                boolean ret_query = BillingAgent.querySkuDetails(skuList,
                        new IabHelper.e() {
                            @Override
                            public void a(com.android.vending.billing.util.b_2 result, com.android.vending.billing.util.c inv) {
                                try {
                                    Logger.debug(logTag, "finished queryDetailedSkuInfo");
                                    ProgressHelper.dismiss();
                                    // When result.d() is true, dialog 1013 is shown and nothing is
                                    // stored or purchased.
                                    if (result.d()) {
                                        showDialog(1013);
                                        return;
                                    }

                                    // Uses the first entry of inv.a(); an empty list throws, which
                                    // the catch below turns into dialog 1013.
                                    skuDetail = inv.a((String) inv.a().get(0));
                                    updatePriceDisplay(productInfoItem);
                                    networkJobManager.setOotSkuDetail(skuDetail);

                                    // Completes the tap that arrived before loading finished.
                                    if (purchaseAfterLoad && productInfoItem != null) {
                                        purchaseProduct(productInfoItem.ProductID, productInfoItem.IAPProductType);
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // The screen may be gone by now, and then showDialog throws too.
                                    try {
                                        showDialog(1013);
                                    } catch (Exception e) {
                                        Logger.warn(logTag, "MainUI may be finished already.");
                                    }
                                }
                            }
                        });

                // A false return means the callback will not run, so the progress indicator is
                // closed here.
                if (!ret_query) {
                    Logger.error(logTag, "Failed to queryDetailedSkuInfo ...");
                    ProgressHelper.dismiss();
                    showDialog(1013);
                }
            } else if (action.equals("com.pelsavio.tmmssuite.GetProductInfoListRequest.erro")) {
                ProgressHelper.dismiss();
                JobResult r = JobResult.getJobResult(i.getExtras());
                if (r == null) return;
                // Code 98000015 shows dialog 1011; any other code shows the network error dialog.
                int err = (Integer) r.result;
                Logger.warn(logTag, "get product info err:" + err);
                if (err == 98000015) {
                    Logger.info(logTag, "err == ServiceConfig.ERROR_IAP_NOT_SUPPORTED");
                    showDialog(1011);
                } else {
                    showNetworkErrorDialog();
                }
            } else if (action.equals("com.pelsavio.tmmssuite.QueryCredentialFromStartTrial.succ")) {
                // The response is processed only when this screen started the request.
                if (pendingAction == 4) {
                    pendingAction = -1;
                } else {
                    return;
                }

                JobResult r = JobResult.getJobResult(i.getExtras());
                if (r == null) return;

                // A non-empty JSON array is saved and opens the SSO page; an empty array or
                // unparseable text falls back to the plain login page.
                String qsRet = (String) r.result;
                Logger.info(logTag, "SSOList received");
                try {
                    JSONArray jsonArray = new JSONArray(qsRet);
                    if (jsonArray.length() > 0) {
                        // Keep the account list for the SSO login page
                        AppPrefs.setCredentialList(qsRet);

                        ProgressHelper.dismiss();
                        openSsoLoginPage();
                    } else {
                        ProgressHelper.dismiss();
                        openLoginPage();
                    }
                } catch (JSONException e) {
                    Log.d(logTag, "server returned wrong json format");
                    ProgressHelper.dismiss();
                    openLoginPage();
                }
            } else if (action.equals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro")) {
                // Unlike the success branch, the progress indicator is dismissed even when the
                // broadcast is then ignored.
                ProgressHelper.dismiss();
                if (pendingAction == 4) {
                    pendingAction = -1;
                } else {
                    return;
                }

                openLoginPage();
            }
        }
    };

    /**
     * Logs the click, re-initialises BillingAgent with its second flag false, and starts the
     * purchase flow with trimmed IDs; the outcome comes back through onActivityResult.
     */
    public void purchaseProduct(String _sku, String _sku_type) {
        FirebaseEventTracker.getInstance(this).logOptOutTrialClick(_sku);

        BillingAgent.init(false, false);

        BillingAgent.launchPurchaseFlow(PremiumFeaturesPurchaseActivity.this,
                _sku.trim(),
                _sku_type.trim());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is hidden, so the close button is the only in-layout exit.
        getSupportActionBar().hide();

        networkJobManager = NetworkJobManager.getInstance(this);
        setContentView(R.layout.activity_premium_purchase);
        ButterKnife.bind(this);

        startTrialButton = (Button)findViewById(R.id.bt_start_trial);
        skuPriceText = (TextView)findViewById(R.id.sku_price);
        skuPriceText.setVisibility(View.INVISIBLE);

        activateText = (TextView)findViewById(R.id.tv_activate);

        startTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productInfoItem != null) {
                    purchaseProduct(productInfoItem.ProductID, productInfoItem.IAPProductType);
                } else {
                    purchaseAfterLoad = true;
                    startPurchase();
                }
            }
        });

        activateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu(v);
            }
        });

        // Registered before the network check, so the receiver exists even when onCreate returns
        // early; onDestroy releases it in both cases.
        registerResultReceiver();

        // Offline, the screen shows no price and starts no load, but the start button still works
        // because its listener is already set.
        if (!ViewUtil.isNetworkAvailable(this)) {
            showNetworkErrorDialog();
            return;
        }

        setupScrollDividers();

        productInfoItem = networkJobManager.getOotProductInfoItem();
        skuDetail = networkJobManager.getOotSkuDetail();
        // Both cached objects are needed to show the price; if either is missing, a full reload
        // runs through startPurchase.
        if (skuDetail != null && productInfoItem != null) {
            updatePriceDisplay(productInfoItem);
        } else {
            startPurchase();
        }
    }

    /**
     * Ids 1011, 1012 and 1013 build OK-only dialogs that differ only in message; any other id
     * returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog2.AlertDialogBuilder b = null;
        DialogInterface.OnClickListener clickListener = null;
        switch (id) {
            case 1011:
                b = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_unsupport_msg)
                        .setCancelable(true);
                clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                break;
            case 1013:
                b = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_service_unreach_msg)
                        .setCancelable(true);
                clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                break;
            case 1012:
                b = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_noservice_msg)
                        .setCancelable(true);
                clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                break;
            default:
                return null;
        }

        return b.setPositiveButton(R.string.ok, clickListener)
                .create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterResultReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only on first open.
        FirebaseEventTracker.getInstance(this).onOptOutTrialOpen();
    }

    @OnClick(R.id.closeButton)
    public void onViewClicked() {
        finish();
    }
}
