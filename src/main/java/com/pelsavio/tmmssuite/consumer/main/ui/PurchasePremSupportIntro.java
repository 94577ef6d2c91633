/*
 * Shows an intro screen offering up to two premium products, whose ids, types, names, prices and
 * details arrive as intent extras, and routes a tap on either product to login or to purchase.
 * onCreate loads the layout, initViews binds the views and fills each product row from the extras,
 * and setupClickListeners then wires both buttons, so the views must be bound before the listeners
 * are set. On a tap, NetworkJobManager decides the route: without login, goToLogin opens a login
 * screen carrying the product; with login, openMainWithProduct brings up the main entry, queues
 * the purchase 500 ms later and closes this screen.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

public class PurchasePremSupportIntro extends TrackedActivity {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity;
     * openMainWithProduct uses it to run the delayed purchase hand-off.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in onCreate before setupClickListeners, because both click listeners call isLogin
     * on it.
     */
    NetworkJobManager networkJobManager = null;

    private TextView contentText = null;
    private TextView placeHolderText = null;

    private RelativeLayout itemOneLayout = null;
    private Button itemOneButton = null;
    private TextView itemOneIdText = null;
    private TextView itemOnePriceText = null;
    private TextView itemOneDescText = null;

    private RelativeLayout itemTwoLayout = null;
    private Button itemTwoButton = null;
    private TextView itemTwoIdText = null;
    private TextView itemTwoPriceText = null;
    private TextView itemTwoDescText = null;

    /**
     * Product ids and types read from the launching intent in initViews, one pair per row.
     */
    private String firstProductId = null;
    private String secondProductId = null;
    private String firstProductType = null;
    private String secondProductType = null;
    /**
     * Written by openMainWithProduct and read by the delayed Runnable only when it fires, so the
     * Runnable uses whichever product was stored last.
     */
    private String pendingProductId = null;
    private String pendingProductType = null;

    /**
     * Both buttons follow the same rule: a logged-out user goes to login with that row's product,
     * and a logged-in user goes straight to purchase.
     */
    private void setupClickListeners() {
        itemOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String category = "Premium_1_" + itemOneIdText.getText();
                if (!networkJobManager.isLogin())
                {
                    // The campaign tag is set only on the login route, before the login screen
                    // starts.
                    CampaignTracker.setCampaign(PurchasePremSupportIntro.this, "fromPurchaseGP");
                    // 104 is the same from_page value that openMainWithProduct sends to the main
                    // entry.
                    goToLogin(104, firstProductId, firstProductType);
                }
                else
                            openMainWithProduct(firstProductId, firstProductType);
            }
        });

        itemTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String category = "Premium_2_" + itemTwoIdText.getText();
                if (!networkJobManager.isLogin()) {
                    CampaignTracker.setCampaign(PurchasePremSupportIntro.this, "fromPurchaseGP");
                    goToLogin(104, secondProductId, secondProductType);
                }
                else
                            openMainWithProduct(secondProductId, secondProductType);
            }
        });
    }

    /**
     * Picks Login when SsoTokenStore reports no sign-in and SsoLoginActivity otherwise, then hands
     * over the origin and the chosen product as extras. Unlike openMainWithProduct, it leaves this
     * screen open.
     */
    private void goToLogin(int from, String productId, String productType)
    {
        Intent i = new Intent();
        Class loginClass;
        if (!SsoTokenStore.isSignedIn(getApplicationContext())) {
            loginClass = Login.class;
        } else {
            loginClass = SsoLoginActivity.class;
        }

        i.setClass(PurchasePremSupportIntro.this, loginClass);
        i.putExtra("from_page", from);
        i.putExtra("productID", productId);
        i.putExtra("productType", productType);
        startActivity(i);
    }

    private void initViews(Intent intent) {
        contentText = (TextView) findViewById(R.id.tv_buy_prem_intro);
        contentText.setText(R.string.premium_intro_content);

        itemOneLayout = (RelativeLayout) findViewById(R.id.rl_intro_item_one_premium);
        itemOneButton = (Button) findViewById(R.id.btn_intro_item_one_premium);
        itemOneIdText = (TextView) findViewById(R.id.tv_intro_item_one_id_premium);
        itemOnePriceText = (TextView) findViewById(R.id.tv_intro_item_one_price_premium);
        itemOneDescText = (TextView) findViewById(R.id.tv_intro_item_one_desc_premium);

        itemTwoLayout = (RelativeLayout) findViewById(R.id.rl_intro_item_two_premium);
        itemTwoButton = (Button) findViewById(R.id.btn_intro_item_two_premium);
        itemTwoIdText = (TextView) findViewById(R.id.tv_intro_item_two_id_premium);
        itemTwoPriceText = (TextView) findViewById(R.id.tv_intro_item_two_price_premium);
        itemTwoDescText = (TextView) findViewById(R.id.tv_intro_item_two_desc_premium);

        placeHolderText = (TextView) findViewById(R.id.tv_intro_place_holder);

        // All rows start hidden. The checks below then set each row either to GONE, which also
        // frees its space, or to VISIBLE with its texts filled. The placeholder stays invisible.
        itemOneLayout.setVisibility(View.INVISIBLE);
        itemTwoLayout.setVisibility(View.INVISIBLE);
        placeHolderText.setVisibility(View.INVISIBLE);

        firstProductId = intent.getStringExtra("FIRST_PREMIUM_PRODUCT_ID");
        secondProductId = intent.getStringExtra("SECOND_PREMIUM_PRODUCT_ID");
        firstProductType = intent.getStringExtra("FIRST_PREMIUM_TYPE");
        secondProductType = intent.getStringExtra("SECOND_PREMIUM_TYPE");
        Logger.debug("mFirstProductId " + firstProductId);
        Logger.debug("mSecondProductId " + secondProductId);

        // "NO_PRODUCT_INFO" as the id removes the first row; any other id shows it with the name,
        // price and detail extras.
        if(firstProductId.equals("NO_PRODUCT_INFO"))
            itemOneLayout.setVisibility(View.GONE);
        else {
            itemOneLayout.setVisibility(View.VISIBLE);
            itemOneIdText.setText(intent.getStringExtra("FIRST_PREMIUM_NAME"));
            itemOnePriceText.setText(intent.getStringExtra("FIRST_PREMIUM_PRICE"));
            String desp = intent.getStringExtra("FIRST_PREMIUM_DETAIL");
            // A missing detail, or the literal text "null" in any case (for example "NULL"), hides
            // the description line instead of showing it.
            if (desp == null || desp.equalsIgnoreCase("null"))
                itemOneDescText.setVisibility(View.GONE);
            else
                itemOneDescText.setText(desp);
        }

        if(secondProductId.equals("NO_PRODUCT_INFO"))
            itemTwoLayout.setVisibility(View.GONE);
        else {
            itemTwoLayout.setVisibility(View.VISIBLE);
            itemTwoIdText.setText(intent.getStringExtra("SECOND_PREMIUM_NAME"));
            itemTwoPriceText.setText(intent.getStringExtra("SECOND_PREMIUM_PRICE"));
            String desp = intent.getStringExtra("SECOND_PREMIUM_DETAIL");
            if (desp == null || desp.equalsIgnoreCase("null"))
                itemTwoDescText.setVisibility(View.GONE);
            else
                itemTwoDescText.setText(desp);
        }
    }

    /**
     * The purchase starts 500 ms after the main entry is launched. If getRunningInstance() still
     * returns null by then, the purchase is only logged and dropped.
     */
    private void openMainWithProduct(final String productID, final String productType) {
        Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
        // The flag is added so that an existing main entry can come forward rather than only a new
        // one starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("from_page", 104);
        startActivity(intent);

        // Stored in fields because the Runnable runs after this method has returned and this
        // activity has finished.
        pendingProductId = productID;
        pendingProductType = productType;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
            // If the main entry has not registered a running instance within 500 ms, the product
            // is dropped with only a debug log.
            if (TmmsSuiteComMainEntry.getRunningInstance() != null) {
                TmmsSuiteComMainEntry.getRunningInstance().startLicensePurchase(pendingProductId, pendingProductType);
            } else {
                Logger.debug("MainUI instance is null");
            }
            } }, 500);

        // The activity finishes right away, but the posted Runnable is not removed, so it still
        // fires after the delay.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.extend_protection_prem_intro);

        getSupportActionBar().setTitle(R.string.premium_intro_title);

        // Obtained before setupClickListeners runs, so the listeners never see the null default.
        networkJobManager = NetworkJobManager.getInstance(this);
        initViews(getIntent());
        setupClickListeners();
    }
}
