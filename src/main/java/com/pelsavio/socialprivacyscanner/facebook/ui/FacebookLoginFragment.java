/*
 * Shows the Facebook sign-in page and decides whether a stored login can skip straight to the scan
 * result. The page starts disabled; the public checkForJump then either re-enables it when no
 * login is stored, or runs a FacebookScanController in its login-check state. On the first
 * page-finished callback it enables the page and either opens the result fragment, filled with the
 * last saved scan read from a content provider, or clears the stored login. Tapping the sign-in
 * area opens the web view fragment, and tapping the promise text shows an informational dialog.
 * The isFinishing flag keeps enable and disable calls away from views after the bindings are
 * released.
 */
package com.pelsavio.socialprivacyscanner.facebook.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pelsavio.socialprivacyscanner.PrivacyResultFragment;
import com.pelsavio.socialprivacyscanner.base.BaseFragment;
import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.base.WebViewControl;
import com.pelsavio.socialprivacyscanner.facebook.business.FacebookScanController;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.uicomponent.Dialog2;

import org.json.JSONObject;

public class FacebookLoginFragment extends BaseFragment {

    @BindView(R.id.btnSignIn)
    RelativeLayout mRlSignIn;
    @BindView(R.id.promise_txt)
    TextView mTvPromise;

    private Unbinder mUnbinder;
    /**
     * Guards checkForJump's callback so only the first page-finished event acts. It is set true
     * there and never reset in this class, so every later callback on this instance returns early.
     */
    private boolean isChecking=false;
    /**
     * True from onDestroyView until the next onResume. During that time enablePage and disablePage
     * skip the views, which the unbinder has set to null.
     */
    private boolean isFinishing=false;

    private void clearLoginInfo() {
        // Writes the same two keys isFbUserLoginIn reads, so afterwards isFbUserLoginIn returns
        // false.
        SharedPreferenceControl.putBoolean("loggedIn", false);
        SharedPreferenceControl.putString("logingAcc", "");
    }

    private void destroySelf() {
        FragmentCacheHelper.getInstance().removeFragment(getFragmentManager(), this, 0, FragmentCacheHelper.FACEBOOK_LOGIN);
    }

    private void disablePage() {
        if (!isFinishing) {
            mRlSignIn.setEnabled(false);
            mTvPromise.setEnabled(false);
        }
    }

    private void enablePage() {
        if (!isFinishing) {
            mRlSignIn.setEnabled(true);
            mTvPromise.setEnabled(true);
        }
    }

    private void initListener() {
        mRlSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        setupPromiseDialog();
    }

    private void initView() {
        // Starts disabled so the user cannot sign in until checkForJump either finds no stored
        // login or gets its first page-finished result.
        disablePage();
    }

    public static boolean isFbUserLoginIn() {
        // Both conditions are required: a true "loggedIn" flag and a non-empty "logingAcc". Either
        // one missing means not logged in.
        if (!SharedPreferenceControl.getBoolean("loggedIn")) {
            return false;
        }
        if (TextUtils.isEmpty(SharedPreferenceControl.getString("logingAcc"))) {
            return false;
        }
        return true;
    }

    /**
     * Reads the saved scan from the provider and stores the "FBPSE" object of its JSON, as a
     * string, under "scan" in the given bundle. It returns false when the query gives no cursor or
     * when parsing or the lookup throws; the bundle is written only on success.
     */
    public static boolean jumpToLastScanResult(Context context, Bundle bundle) {
        ContentResolver contentResolver = context.getContentResolver();
        String fbURL = "content://com.pelsavio.tmmspersonal.apac.provider.private/facebook/private";
        Uri uriFb = Uri.parse(fbURL);
        Cursor result = contentResolver.query(uriFb, null, null, null, null);
        if (result == null) {
            return false;
        }
        Logger.info("Cursor:" + result.getCount());
        String information = "";
        // Only the first row's "content" is used; the loop just logs every row.
        if (result.moveToFirst()) {
            information = result.getString(result.getColumnIndex("content"));
            do {
                String content = result.getString(result.getColumnIndex("content"));
                Logger.debug(content);
            } while (result.moveToNext());
        }
        // Closed before parsing, so the cursor is released even when the JSON step fails.
        result.close();
        boolean noException = false;
        JSONObject mJson = null;
        try {
            mJson = new JSONObject(information);
            bundle.putString("scan", mJson.getJSONObject("FBPSE").toString());
            noException = true;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return noException;
    }

    private void jumpToWebView() {
        FragmentCacheHelper.getInstance().addFragment(getFragmentManager(), FacebookWebViewFragment.newInstance(), 0, FragmentCacheHelper.FACEBOOK_WEBVIEW);
    }

    public static FacebookLoginFragment newInstance() {
        return new FacebookLoginFragment();
    }

    private void setupPromiseDialog() {
        mTvPromise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               new Dialog2.AlertDialogBuilder(getActivity())
                        .setTitle(R.string.promise_dialog_title)
                        .setMessage(R.string.promise_dialog_desc)
                        .setPositiveButton(getString(R.string.promise_dialog_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show() ;
            }
        });
    }

    /**
     * Verifies the stored Facebook session and opens the result page when it is still valid.
     */
    public void checkForJump() {
        final Context context = getContext();
        // getContext is null when the fragment is not attached. Returning here leaves the page in
        // whatever enabled state it already has.
        if (context == null) {
            return;
        }
        if (isFbUserLoginIn()) {
            FacebookScanController mController = new FacebookScanController(context, WebViewControl.getFbWebView(context), null);
            mController.getBuilder()
                    .setState(mController.new FacebookCheckLogin())
                    .addPageFinishedListener(new FacebookScanController.PageFinishedListener() {

                        @Override
                        public void onPageFinished(String url) {
                            if (isChecking) {
                                return;
                            }
                            isChecking = true;
                            enablePage();
                            // Only "login_success" counts as a confirmed login. Any other URL
                            // drops the stored session, so the next isFbUserLoginIn returns false.
                            if (url.equals("login_success")) {
                                //Check if we have previous scan result
                                Bundle bundle = new Bundle();
                                boolean hasLastResult = jumpToLastScanResult(context, bundle);
                                //No matter we have last result or not,we should go to result page
                                FragmentCacheHelper.getInstance().addFragment(getFragmentManager(), PrivacyResultFragment.newInstance(0, bundle.getString(PrivacyResultFragment.JSON_SCAN,""), true), 0, FragmentCacheHelper.FACEBOOK_RESULT);
                                if (hasLastResult) {
                                    bundle.putBoolean(PrivacyResultFragment.JUMP2RESULT, true);
                                }
                            } else {
                                //login not confirmed, so drop the stored session
                                clearLoginInfo();
                            }
                        }
                    })
                    .launch();
        } else {
            //if we are not logged here,we should enable the page
            enablePage();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_privacy_scanner_login,
                container, false);
        // The unbinder is kept so onDestroyView can release these bindings. Binding must come
        // before initView and initListener, since both touch the bound views.
        mUnbinder = ButterKnife.bind(this, v);

        initView();
        initListener();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set before unbinding so any callback still pending, such as checkForJump's, no longer
        // touches the views once unbind sets them to null.
        isFinishing=true;
        mUnbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows enablePage and disablePage to act again once the fragment is resumed.
        isFinishing=false;
    }

    /**
     * Public entry that does the same as tapping the sign-in area: it adds the web view fragment
     * through the cache helper.
     */
    public void signIn() {
        jumpToWebView();
    }
}
