/*
 * Shows the Twitter sign-in page and decides whether a stored login is still valid. The views are
 * bound on creation and the page starts disabled. Tapping sign-in pushes a web view fragment.
 * `checkForJump` is called from elsewhere: if stored preferences mark a logged-in account, it runs
 * a scan controller in its login-check state on the shared Twitter web view. On `login_success` it
 * opens the result fragment with the last stored scan; on any other result it clears the stored
 * login. `isFinishing` stops the enable and disable calls from touching views after
 * `onDestroyView` has unbound them.
 */
package com.pelsavio.socialprivacyscanner.twitter.ui;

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
import com.pelsavio.socialprivacyscanner.twitter.business.TwitterScanController;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.uicomponent.Dialog2;

import org.json.JSONObject;

/**
 * The page is disabled from view creation until `checkForJump` decides whether a stored login
 * holds.
 */
public class TwitterLoginFragment extends BaseFragment {
    private Unbinder mUnbinder;
    @BindView(R.id.btnSignIn)
    RelativeLayout mRlSignIn;
    @BindView(R.id.intro_check)
    TextView mIntroTv;
    @BindView(R.id.fb_sigin_txt)
    TextView mSignInTv;
    @BindView(R.id.promise_txt)
    TextView mTvPromise;

    /**
     * Latches on the first page-finished callback. Nothing here resets it, so each fragment
     * instance handles at most one login-check result.
     */
    private boolean isChecking = false;
    /**
     * True from `onDestroyView` until the next `onResume`, the span in which the bound view fields
     * are null.
     */
    private boolean isFinishing = false;

    public static TwitterLoginFragment newInstance() { return new TwitterLoginFragment(); }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy_scanner_login, container, false);
        // Binding must come before `initView` and `initListener`, because the view fields stay
        // null until this call.
        mUnbinder = ButterKnife.bind(this, rootView);
        initView();
        initListener();
        return rootView;
    }

    private void initView() {
        mIntroTv.setText(R.string.twitter_desc);
        mSignInTv.setText(R.string.twitter_sign_in);
        // Sign-in and the promise text stay disabled until `checkForJump` enables them, either
        // when no login is stored or when a check result arrives.
        disablePage();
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

    public void signIn() {
        jumpToWebView();
    }

    private void destroySelf() {
        FragmentCacheHelper.getInstance().removeFragment(getFragmentManager(), this, 1, FragmentCacheHelper.TWITTER_LOGIN);
    }

    /**
     * Pushes a fresh web view fragment through the fragment cache helper under the
     * `TWITTER_WEBVIEW` key.
     */
    private void jumpToWebView() {
        FragmentCacheHelper.getInstance().addFragment(
                getFragmentManager(),
                TwitterWebViewFragment.newInstance(),
                1,
                FragmentCacheHelper.TWITTER_WEBVIEW
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set before unbinding, so a late check callback calling `enablePage` skips the nulled
        // views instead of dereferencing them.
        isFinishing = true;
        mUnbinder.unbind();
    }

    private void disablePage() {
        if(!isFinishing) {
            mRlSignIn.setEnabled(false);
            mTvPromise.setEnabled(false);
        }
    }

    private void enablePage() {
        if(!isFinishing) {
            mRlSignIn.setEnabled(true);
            mTvPromise.setEnabled(true);
        }
    }

    /**
     * Does nothing when the fragment has no context, so callers may invoke it before attach or
     * after detach.
     */
    public void checkForJump() {
        final Context context = getContext();
        if (context != null) {
            if (isTwUserLoginIn()) {
                final TwitterScanController twitterScanController = new TwitterScanController(context, WebViewControl.getTwWebView(context), null);
                twitterScanController.getBuilder().setState(twitterScanController.new TwitterCheckLogin()).addPageFinishedListener(new TwitterScanController.PageFinishedListener() {
                    @Override
                    public void onPageFinished(String result) {
                        // Cancels the controller's current state on every callback, so the check
                        // stops once a result arrives.
                        if (twitterScanController.getState() != null) {
                            twitterScanController.getState().cancel();
                        }
                        if (isChecking) return;
                        isChecking = true;
                        enablePage();
                        // Only the exact string `login_success` counts as valid; any other result
                        // is treated as a stale login.
                        if (result.equals("login_success")) {
                            Bundle args = new Bundle();
                            // Reads the stored scan into `args`. If there is no usable result, the
                            // result fragment gets whatever the bundle holds under `JSON_SCAN`,
                            // falling back to an empty string.
                            boolean hasLastResult = TwitterLoginFragment.jumpToLastScanResult(context, args);
                            FragmentCacheHelper.getInstance().addFragment(
                                    getFragmentManager(),
                                    PrivacyResultFragment.newInstance(1, args.getString(PrivacyResultFragment.JSON_SCAN, ""),true),
                                    1,
                                    FragmentCacheHelper.TWITTER_RESULT
                            );
                            if (hasLastResult) args.putBoolean(PrivacyResultFragment.JUMP2RESULT, true);
                        } else {
                            // Clearing both keys makes `isTwUserLoginIn` return false, so the next
                            // `checkForJump` just enables the page.
                            clearLoginInfo();
                        }
                    }
                }).launch();
            } else {
                enablePage();
            }
        }
    }

    /**
     * Both conditions must hold: the logged-in flag is true and the stored account name is
     * non-empty.
     */
    public static boolean isTwUserLoginIn() {
        if(!SharedPreferenceControl.getBoolean("twitterloggedIn")) return false;
        return !TextUtils.isEmpty(SharedPreferenceControl.getString("twitterlogingAcc"));
    }

    private void clearLoginInfo() {
        SharedPreferenceControl.putBoolean("twitterloggedIn", false);
        SharedPreferenceControl.putString("twitterlogingAcc", "");
    }

    // Puts the last stored scan result into the bundle; returns true if it is a usable result.
    public static boolean jumpToLastScanResult(Context context, Bundle args) {
        // Queries every row of the provider's Twitter table; a null cursor means no result.
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/twitter/private"), null, null, null, null);

        if (c == null) return false;

        Logger.info("Cursor:" + c.getCount());
        String content = "";
        // Only the first row's content is used; the loop just logs every row, including the first.
        if (c.moveToFirst()) {
            content = c.getString(c.getColumnIndex("content"));
            do {
                Logger.debug(c.getString(c.getColumnIndex("content")));
            } while (c.moveToNext());
        }
        c.close();
        boolean hasLastResult = false;

        try {
            // An empty or non-JSON content, or a missing `FBPSE` object, throws here. In that case
            // the bundle is left unchanged and false is returned. For example, with no rows
            // `content` is "", the `JSONObject` constructor throws, and the result is false.
            args.putString("scan", new JSONObject(content).getJSONObject("FBPSE").toString());
            // Content mentioning `network error` is still put in the bundle but reported as
            // unusable.
            hasLastResult = !content.contains("network error");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return hasLastResult;
    }

    private void setupPromiseDialog() {
        mTvPromise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Dialog2.AlertDialogBuilder(getActivity())
                        .setTitle(R.string.promise_dialog_title)
                        .setMessage(R.string.twitter_promise_dialog_desc)
                        .setPositiveButton(getString(R.string.promise_dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-allows enable and disable once the view is live again.
        isFinishing = false;
    }

}
