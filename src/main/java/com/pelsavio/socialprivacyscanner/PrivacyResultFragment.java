/*
 * Shows the result of a privacy scan of a Facebook or Twitter account and drives new scans,
 * single-item changes and "improve all" changes through a scan controller that works on a shared
 * WebView. Results and progress come back as messages on MyHandler, which parses the scan JSON,
 * rebuilds the risk list shared with the list adapter and plays the finishing animation. A chain
 * of cloned ObjectAnimators moves the screen between checking, improving and result states, and a
 * timed check forces the result state if no answer arrives. Results, counts and login flags are
 * kept in a content provider, AppPrefs and SharedPreferenceControl, and sign-out clears them.
 */
package com.pelsavio.socialprivacyscanner;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pelsavio.socialprivacyscanner.adapter.PrivacyItemAdapter;
import com.pelsavio.socialprivacyscanner.base.BaseFragment;
import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.base.WebViewControl;
import com.pelsavio.socialprivacyscanner.data.FBScanData;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;
import com.pelsavio.socialprivacyscanner.data.PrivacyItemData;
import com.pelsavio.socialprivacyscanner.facebook.business.FBJScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.facebook.business.FacebookScanController;
import com.pelsavio.socialprivacyscanner.twitter.business.TWJScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.twitter.business.TwitterConfigModel;
import com.pelsavio.socialprivacyscanner.twitter.business.TwitterLayoutState;
import com.pelsavio.socialprivacyscanner.twitter.business.TwitterScanController;
import com.pelsavio.socialprivacyscanner.util.JSONHelper;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.socialprivacyscanner.util.StringUtil;
import com.pelsavio.socialprivacyscanner.widget.CustomAlertDialog;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup order: onCreate creates mHandler and caches the activity, then onCreateView binds views
 * and runs initView, initAnimation, initData and initListener. initData depends on that order,
 * because it reads mPageType set by initView and starts animators built by initAnimation, and the
 * adapter and controllers it creates receive the mHandler made in onCreate.
 */
public class PrivacyResultFragment extends BaseFragment {
    /**
     * Argument keys written by newInstance and read back in initView and initData; JSON_SCAN is
     * also the key of the scan JSON inside the Bundle of a message with code 3.
     */
    public static String JSON_SCAN = "scan";
    public static String JUMP2RESULT = "jump_to_result";
    public static String PAGE_TYPE = "page_type";
    public static String SIGNOUT = "signout_facebook";
    private static final String TAG = "PrivacyResultFragment";
    /**
     * Delay in milliseconds (20 s) before the Facebook sign-out fallback runs if the logout page
     * never reports that it finished.
     */
    private static final int ANIM_MAX_TIME = 20000;
    /**
     * Time in milliseconds (100 s) used by readyForNotResponding both as the post delay and as the
     * minimum silence before the result animation is forced.
     */
    private static final int ANIM_MAX_TIME_LONG = 100000;
    /**
     * Page type from the arguments; most two-way branches test only for one value, so any value
     * other than TYPE_FACEBOOK takes the Twitter path there.
     */
    public static final int TYPE_FACEBOOK = 0;
    public static final int TYPE_TWITTER = 1;
    /**
     * UI states read only by setupUI; STATE_CHECKING and STATE_IMPROVING show the spinning dots,
     * while the other two show a result and the sign-out button.
     */
    public static final int STATE_CHECKING = 2;
    public static final int STATE_COULD_IMPROVE = 3;
    public static final int STATE_IMPROVING = 4;
    public static final int STATE_PRIVACY_CLEAR = 5;
    /**
     * Message codes read by MyHandler; MSG_CALCULATE_HEIGHT has the same value as
     * STATE_PRIVACY_CLEAR, but the two sets are read by different switches and do not meet.
     */
    public static final int MSG_CALCULATE_HEIGHT = 5;
    public static final int MSG_IMPROVE_TWITTER_ONE = 6;
    public static final int MSG_IMPROVE_FACEBOOK_ONE = 7;
    /**
     * Views bound by ButterKnife are only valid between the bind in onCreateView and the unbind in
     * onDestroyView, which is why the UI methods test isRunning before touching them.
     */
    @BindView(R.id.rl_scan_root)
    RelativeLayout mRlRoot;
    @BindView(R.id.ll_hint_tip)
    LinearLayout mLlHint;
    @BindView(R.id.rl_scan)
    RelativeLayout mRlScan;
    @BindView(R.id.rl_privacy)
    RelativeLayout mRlPrivacy;
    @BindView(R.id.chk_bg)
    View mChkBg;
    @BindView(R.id.img_no_issue)
    ImageView mImgNoIssue;
    /**
     * Central round button: it spins while a scan or change runs and, when tapped at rest, either
     * starts a rescan or opens the improve-all dialog.
     */
    @BindView(R.id.img_tick)
    ImageView mImgCheckDots;
    @BindView(R.id.img_arrow_up)
    ImageView mImgUpArrow;
    @BindView(R.id.img_arrow_down)
    ImageView mImgDownArrow;
    @BindView(R.id.img_check_state)
    ImageView mImgState;
    @BindView(R.id.img_sign_out)
    ImageView mImgSignOut;
    @BindView(R.id.img_tip_close)
    ImageView mImgTipClose;
    @BindView(R.id.rl_results_bg)
    RelativeLayout mRlResultsBg;
    @BindView(R.id.rl_results_list)
    RelativeLayout mRlResultList;
    @BindView(R.id.tv_no_issue)
    TextView mTvNoIssue;
    @BindView(R.id.tv_scan_title)
    TextView mTvScanTitle;
    @BindView(R.id.tv_scan_state)
    AppCompatTextView mTvScanState;
    @BindView(R.id.tv_privacy_concerns_num)
    TextView mTvPrivacyCount;
    @BindView(R.id.tv_hint_first)
    TextView mTvHintFirst;
    @BindView(R.id.tv_hint_second)
    TextView mTvHintSecond;
    @BindView(R.id.privacy_list)
    RecyclerView mPrivacyList;
    /**
     * Activity captured in onCreate; the background threads and dialogs use it instead of calling
     * getActivity each time.
     */
    private Activity mActivity;
    private LinearLayoutManager mLayoutManager;
    private PrivacyItemAdapter mAdapter;
    /**
     * Parsed groups of the last scan, refilled in place by resetDataModel and walked by reloadView
     * to collect risky items.
     */
    private List<FBScanData> mScanDataList;
    /**
     * Risky items on screen; the same list object is handed to PrivacyItemAdapter, so it is only
     * cleared and refilled, never replaced, to keep the adapter in step.
     */
    private List<FBScanItemData> mRiskList;
    /**
     * Suggested changes built from mRiskList by generateConcernFixList and turned into the JSON
     * sent by fixAll.
     */
    private List<PrivacyItemData> mPrivacyConcernList;
    /**
     * Latest scan JSON; parseJson sets it from a message and updateParsedPrivacySetting rewrites
     * it after each applied change.
     */
    private String mScanJson;
    /**
     * Stays -1 until the first successful parse; it then holds the summed per-group count, is
     * replaced by the risk count in reloadView and drops by one for each item resolved in
     * updateLocalConcerns.
     */
    private int mPrivacyConcernCount = -1;
    /**
     * Number of items improved since the last usage record; addFixedRecords writes it and then
     * sets it back to 0.
     */
    private int mFixCount = 0;
    /**
     * The only animator used without cloning; it is retargeted to the dots, repeats forever and
     * must be cancelled before the result state is shown.
     */
    private ObjectAnimator mRotateAnim;
    /**
     * Slide animators for the scan area, null until calculateFragHeight runs after the first
     * layout because their distance depends on the view's top.
     */
    private ObjectAnimator mTransUpAnim;
    private ObjectAnimator mTransDownAnim;
    /**
     * Template animators with no target; each use takes a clone and sets the clone's target, so
     * the templates themselves are never started.
     */
    private ObjectAnimator mXScaleOutToNormalAnim;
    private ObjectAnimator mYScaleOutToNormalAnim;
    private ObjectAnimator mXScaleInToNormalAnim;
    private ObjectAnimator mYScaleInToNormalAnim;
    private ObjectAnimator mXScaleCrossNormalAnim;
    private ObjectAnimator mYScaleCrossNormalAnim;
    private ObjectAnimator mXScaleFromAndBackNormalAnim;
    private ObjectAnimator mYScaleFromAndBackNormalAnim;
    private ObjectAnimator mXScaleInFromNormalAnim;
    private ObjectAnimator mYScaleInFromNormalAnim;
    private ObjectAnimator mXScaleOutFromNormalAnim;
    private ObjectAnimator mYScaleOutFromNormalAnim;
    private ObjectAnimator mAlphaInAnim;
    private ObjectAnimator mAlphaOutAnim;
    private ObjectAnimator mPushUpAnim;
    private FacebookScanController fbScanController;
    private TwitterScanController twScanController;
    /**
     * Progress dialog created on first sign-out and reused after that with a new message.
     */
    private ProgressDialog mUpdatedDialog;
    /**
     * Counts 100 ms retries in animReloadViewFinish while the layout height is still unknown.
     */
    private int mRestartCount = 0;
    /**
     * Time of the last readyForNotResponding call; a pending check only acts when no newer call
     * has moved this forward.
     */
    private long mLastTimeReadyForOutdate = -1;
    /**
     * True from initData until onDestroyView; animation callbacks and delayed runnables test it so
     * they never touch unbound views.
     */
    private boolean isRunning = false;
    /**
     * Set when the user backs out of the signing-out dialog, so the logout completion and its
     * fallback return without doing anything.
     */
    private boolean mCancel = false;
    /**
     * True while a checking or improving animation runs; taps on the dots are ignored while it is
     * set.
     */
    private boolean mIsAnim = false;
    /**
     * Set once the result animation has started, so the timed check and the error dialogs do not
     * start it a second time.
     */
    private boolean mIsAnimStoping = false;
    /**
     * True until the first layout pass has computed the slide distance; animReloadViewFinish waits
     * on it.
     */
    private boolean mIsCalHeight = true;
    /**
     * Set when the timed check has forced the result state; MyHandler then drops late messages
     * with codes 2 and 3.
     */
    private boolean mIsAnimForceStop = false;
    private LayoutAnimationController mRecyclerShow;
    private LayoutAnimationController mRecyclerHide;
    private MyHandler mHandler;
    private int mPageType;
    /**
     * Shared by both error dialogs so at most one of them is shown at a time; cleared when it is
     * dismissed or fails to show.
     */
    private boolean errorDialogVisible = false;
    /**
     * Set when the scan JSON is missing or fails to parse; reloadView returns early while it is
     * set.
     */
    private boolean parsePrivacyFail = false;
    /**
     * Twitter items still waiting to be applied one at a time after an improve-all; entries are
     * taken from the front.
     */
    private List<TwitterConfigModel> mTwitterConfigModelList;
    private Unbinder mUnbinder;
    /**
     * Slide distance in pixels for mTransUpAnim and mTransDownAnim, -1 until calculateFragHeight
     * runs.
     */
    private int mTransDis = -1;
    /**
     * Localized on/off labels shown for items whose possible values describe a switch.
     */
    private String mSwitchOn;
    private String mSwitchOff;

    /**
     * Binding must come before initView, because every init step reads or writes bound views.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_snp_scan, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        initView();
        initAnimation();
        initData();
        initListener();
        return view;
    }

    /**
     * Records the improved-item count on a worker thread; mFixCount is read when the thread runs,
     * so increments made before the thread starts are included, and the field is set back to 0
     * afterwards.
     */
    private void addFixedRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    return;
                }

                UsageRepositoryFactory.getSocialRepository(mActivity).recordUsage(System.currentTimeMillis(),
                        0,
                        0,
                        0,
                        mFixCount,
                        "");

                mFixCount = 0;
            }
        }).start();

    }

    /**
     * Records the number of privacy concerns found by a parse on a worker thread; the value is
     * read when the thread runs.
     */
    private void addPrivacyConcerns() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    return;
                }

                UsageRepositoryFactory.getSocialRepository(mActivity).recordUsage(System.currentTimeMillis(),
                        1,
                        mPrivacyConcernCount,
                        0,
                        0,
                        "");
            }
        }).start();
    }

    /**
     * A line count of 1 gives a 120 dp width and 2 gives 100 dp; any other value keeps the width.
     * The height is dp converted to pixels.
     */
    private void adjustTvStateSize(int lineCount, int dp) {
        // Callers use (1, 30) for the checking states and (2, 60) for result states; for (2, 60)
        // the text view becomes 60 dp tall and 100 dp wide, in pixels for the current density.
        if (mActivity == null || !isRunning) {
            return;
        }
        int height = ViewUtil.dpToPx(mActivity, dp);
        int maxWidthOne = ViewUtil.dpToPx(mActivity, 120);
        int maxWidthTwo = ViewUtil.dpToPx(mActivity, 100);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTvScanState.getLayoutParams();
        if (params != null) {
            params.height = height;
            if (lineCount == 1) {
                params.width = maxWidthOne;
            } else if (lineCount == 2) {
                params.width = maxWidthTwo;
            }
            mTvScanState.setLayoutParams(params);
        }
        mTvScanState.setMaxLines(lineCount);
        mTvScanState.setLines(lineCount);
    }

    /**
     * Plays the result animation in five sequential steps: a pulse of the scan area, a slide up by
     * mTransDis, a fade-out of the state text, a shrink and fade-out of the circle, dots and
     * title, and then the result views growing and fading back in. risks picks the result state,
     * and zero shows the no-issue view instead of the list.
     */
    private void animCheckFinish(final int risks) {
        if (!isRunning) {
            return;
        }

        // Set before anything starts so the timed check or an error dialog arriving during this
        // animation does not start a second one.
        mIsAnimStoping = true;
        Logger.debug(TAG, "anim check finish");
        AnimatorSet outAnimSetAll = new AnimatorSet();
        // Runs after all five steps; the hint appears only when risks remain and the user has not
        // closed it before.
        outAnimSetAll.addListener(new MyAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isRunning) {
                    return;
                }

                mIsAnim = false;
                mLlHint.setVisibility((mRiskList != null && !mRiskList.isEmpty() && AppPrefs.getSocialPrivacyHint()) ? View.VISIBLE : View.GONE);
            }
        });

        // Clones are needed because one template drives several views at once and each clone
        // carries its own target.
        ObjectAnimator fromAndBackRlScan = mXScaleFromAndBackNormalAnim.clone();
        ObjectAnimator fromAndBackRlScan2 = mYScaleFromAndBackNormalAnim.clone();
        fromAndBackRlScan.setTarget(mRlScan);
        fromAndBackRlScan2.setTarget(mRlScan);
        AnimatorSet fromAndBackAnimSet = new AnimatorSet();
        fromAndBackAnimSet.playTogether(fromAndBackRlScan, fromAndBackRlScan2);

        ObjectAnimator transUp = mTransUpAnim.clone();
        transUp.setTarget(mRlScan);

        // mAlphaInAnim goes from 1 to 0, so this step fades the state text out before its label
        // changes.
        ObjectAnimator inAlphaTvState = mAlphaInAnim.clone();
        inAlphaTvState.setTarget(mTvScanState);

        ObjectAnimator inXScaleChkBg = mXScaleInFromNormalAnim.clone();
        ObjectAnimator inYScaleChkBg = mYScaleInFromNormalAnim.clone();
        inXScaleChkBg.setTarget(mChkBg);
        inYScaleChkBg.setTarget(mChkBg);

        ObjectAnimator inXScaleCheckDots = mXScaleInFromNormalAnim.clone();
        ObjectAnimator inYScaleCheckDots = mYScaleInFromNormalAnim.clone();
        inXScaleCheckDots.setTarget(mImgCheckDots);
        inYScaleCheckDots.setTarget(mImgCheckDots);

        ObjectAnimator inXScaleTvTitle = mXScaleInFromNormalAnim.clone();
        ObjectAnimator inYScaleTvTitle = mYScaleInFromNormalAnim.clone();
        inXScaleTvTitle.setTarget(mTvScanTitle);
        inYScaleTvTitle.setTarget(mTvScanTitle);

        ObjectAnimator inAlphaChkBg = mAlphaInAnim.clone();
        inAlphaChkBg.setTarget(mChkBg);

        ObjectAnimator inAlphaCheckDots = mAlphaInAnim.clone();
        inAlphaCheckDots.setTarget(mImgCheckDots);

        // The circle, dots and title shrink to 0.8 and the circle and dots fade out together,
        // hiding the swap of images done when this set ends.
        AnimatorSet inChkAnimSet = new AnimatorSet();
        inChkAnimSet.playTogether(inXScaleChkBg, inYScaleChkBg,
                inXScaleCheckDots, inYScaleCheckDots,
                inXScaleTvTitle, inYScaleTvTitle,
                inAlphaChkBg, inAlphaCheckDots);
        inChkAnimSet.addListener(new MyAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The rotation is cancelled first, because setupUI then sets the rotation to 0 and
                // a running animator would overwrite it.
                mRotateAnim.cancel();
                if (risks == 0) {
                    setupUI(STATE_PRIVACY_CLEAR, 0);
                } else {
                    setupUI(STATE_COULD_IMPROVE, risks);
                }
            }
        });

        ObjectAnimator xScaleTvTitle = mXScaleOutToNormalAnim.clone();
        ObjectAnimator yScaleTvTitle = mYScaleOutToNormalAnim.clone();
        xScaleTvTitle.setTarget(mTvScanTitle);
        yScaleTvTitle.setTarget(mTvScanTitle);

        ObjectAnimator xScaleCrossNormalDotAnim = mXScaleCrossNormalAnim.clone();
        // 400 ms instead of the template's 300 ms, so the dots' overshoot of 0.8 to 1.1 to 1 ends
        // slightly after the title.
        xScaleCrossNormalDotAnim.setDuration(400);
        ObjectAnimator yScaleCorssNormalDotAnim = mYScaleCrossNormalAnim.clone();
        yScaleCorssNormalDotAnim.setDuration(400);
        xScaleCrossNormalDotAnim.setTarget(mImgCheckDots);
        yScaleCorssNormalDotAnim.setTarget(mImgCheckDots);

        ObjectAnimator outAlphaDot = mAlphaOutAnim.clone();
        outAlphaDot.setTarget(mImgCheckDots);

        // mPushUpAnim starts 20 dp below and ends at 0 while mAlphaOutAnim fades from 0 to 1, so
        // the new state text rises into place.
        ObjectAnimator outUpTvState = mPushUpAnim.clone();
        outUpTvState.setTarget(mTvScanState);

        ObjectAnimator outAlphaTvState = mAlphaOutAnim.clone();
        outAlphaTvState.setTarget(mTvScanState);

        ObjectAnimator outAlphaRlResultBg = mAlphaOutAnim.clone();
        outAlphaRlResultBg.setTarget(mRlResultsBg);

        AnimatorSet outAnimSet = new AnimatorSet();
        outAnimSet.addListener(new MyAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Runs when the last step starts: with risks the list plays its show animation,
                // and with none the panel shows the no-issue text and image instead.
                if (risks != 0) {
                    animShowRecycler();
                } else {
                    if (!isRunning) {
                        return;
                    }
                    mRlPrivacy.setAlpha(1);
                    mRlPrivacy.setVisibility(View.VISIBLE);
                    mPrivacyList.setVisibility(View.GONE);
                    mTvNoIssue.setVisibility(View.VISIBLE);
                    mImgNoIssue.setVisibility(View.VISIBLE);
                }
            }
        });

        // With no risks the no-issue text and image also fade and rise, so this set holds 12
        // animators instead of 8.
        if (risks == 0) {
            ObjectAnimator outAlphaNoIssue = mAlphaOutAnim.clone();
            ObjectAnimator outUpNoIssue = mPushUpAnim.clone();
            outAlphaNoIssue.setTarget(mTvNoIssue);
            outUpNoIssue.setTarget(mTvNoIssue);

            ObjectAnimator outAlphaNoIssueImg = mAlphaOutAnim.clone();
            ObjectAnimator outUpNoIssueImg = mPushUpAnim.clone();
            outAlphaNoIssueImg.setTarget(mImgNoIssue);
            outUpNoIssueImg.setTarget(mImgNoIssue);

            outAnimSet.playTogether(xScaleTvTitle, yScaleTvTitle, xScaleCrossNormalDotAnim,
                    yScaleCorssNormalDotAnim, outAlphaDot, outUpTvState, outAlphaTvState,
                    outAlphaRlResultBg, outAlphaNoIssue, outUpNoIssue, outAlphaNoIssueImg, outUpNoIssueImg);
        } else {
            outAnimSet.playTogether(xScaleTvTitle, yScaleTvTitle, xScaleCrossNormalDotAnim,
                    yScaleCorssNormalDotAnim, outAlphaDot, outUpTvState, outAlphaTvState,
                    outAlphaRlResultBg);
        }

        // playSequentially starts each step only when the one before it ends, which is what gives
        // the inChkAnimSet end callback time to swap images while everything is hidden.
        outAnimSetAll.playSequentially(fromAndBackAnimSet, transUp, inAlphaTvState, inChkAnimSet, outAnimSet);
        outAnimSetAll.start();
    }

    /**
     * Defers the result animation until the slide distance exists; each attempt runs 100 ms after
     * the previous one, so the result starts at most about 1.1 s after the first call.
     */
    private void animReloadViewFinish() {
        if (!isRunning) {
            return;
        }
        // Waits (up to 10 retries) until the layout height has been calculated
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsCalHeight && mRestartCount < 10) {
                    mRestartCount++;
                    animReloadViewFinish();
                } else {
                    // The risk count passed on is the size of the list reloadView has just filled.
                    animCheckFinish(mRiskList.size());
                }
            }
        }, 100);
    }

    /**
     * Plays the hide layout animation on the list; the list is made visible first because a layout
     * animation on a hidden view shows nothing.
     */
    private void animRemoveRecycler() {
        if (!isRunning) {
            return;
        }

        mPrivacyList.setVisibility(View.VISIBLE);
        mPrivacyList.setLayoutAnimation(mRecyclerHide);
        mPrivacyList.startLayoutAnimation();
    }

    /**
     * Returns from a result screen to a busy state in three sequential steps: the dots grow and
     * fade while the title pulses and the state text and result panel fade; then the dots and
     * circle grow back from 0.8 and fade in as the state text rises; then the scan area slides
     * back down. risks 0 gives STATE_CHECKING, anything else STATE_IMPROVING.
     */
    private void animRescan(final int risks) {
        if (!isRunning) {
            return;
        }

        mIsAnimStoping = false;
        // Starts the timed check so this busy state ends even if no scan result arrives.
        readyForNotResponding();
        Logger.debug(TAG, "anim rescan");
        mLlHint.setVisibility(View.GONE);
        mIsAnim = true;
        ObjectAnimator sutXScaleDotsAnim = mXScaleOutFromNormalAnim.clone();
        ObjectAnimator sutYScaleDotsAnim = mYScaleOutFromNormalAnim.clone();
        ObjectAnimator inAlphaDotsAnim = mAlphaInAnim.clone();
        sutXScaleDotsAnim.setTarget(mImgCheckDots);
        sutYScaleDotsAnim.setTarget(mImgCheckDots);
        inAlphaDotsAnim.setTarget(mImgCheckDots);

        ObjectAnimator sutXScaleBgAnim = mXScaleFromAndBackNormalAnim.clone();
        ObjectAnimator sutYScaleBgAnim = mYScaleFromAndBackNormalAnim.clone();
        sutXScaleBgAnim.setTarget(mTvScanTitle);
        sutYScaleBgAnim.setTarget(mTvScanTitle);

        ObjectAnimator inAlphaScanState = mAlphaInAnim.clone();
        inAlphaScanState.setTarget(mTvScanState);

        ObjectAnimator inAlphaPrivacy = mAlphaInAnim.clone();
        inAlphaPrivacy.setTarget(mRlPrivacy);

        AnimatorSet firstSet = new AnimatorSet();
        firstSet.playTogether(sutXScaleDotsAnim, sutYScaleDotsAnim, inAlphaDotsAnim, sutXScaleBgAnim, sutYScaleBgAnim, inAlphaScanState, inAlphaPrivacy);
        firstSet.addListener(new MyAnimListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The list's hide animation runs while the result panel fades, so rows leave
                // before the panel is hidden.
                if (risks != 0) {
                    animRemoveRecycler();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (risks == 0) {
                    setupUI(STATE_CHECKING, 0);
                } else {
                    setupUI(STATE_IMPROVING, risks);
                }
            }
        });

        ObjectAnimator sutXToNormalScaleDotsAnim = mXScaleOutToNormalAnim.clone();
        ObjectAnimator sutYToNormalScaleDotsAnim = mYScaleOutToNormalAnim.clone();
        sutXToNormalScaleDotsAnim.setTarget(mImgCheckDots);
        sutYToNormalScaleDotsAnim.setTarget(mImgCheckDots);

        ObjectAnimator outAlphaDotsAnim = mAlphaOutAnim.clone();
        outAlphaDotsAnim.setTarget(mImgCheckDots);

        ObjectAnimator outAlphaChkBgAnim = mAlphaOutAnim.clone();
        outAlphaChkBgAnim.setTarget(mChkBg);

        // Retargeted here because animCheckFinish cancelled it and the next step restarts it on
        // the dots.
        mRotateAnim.setTarget(mImgCheckDots);

        ObjectAnimator sutXToNormalScaleChkBgAnim = mXScaleOutToNormalAnim.clone();
        ObjectAnimator sutYToNormalScaleChkBgAnim = mYScaleOutToNormalAnim.clone();
        sutXToNormalScaleChkBgAnim.setTarget(mChkBg);
        sutYToNormalScaleChkBgAnim.setTarget(mChkBg);

        ObjectAnimator outAlphaTvState = mAlphaOutAnim.clone();
        ObjectAnimator upTvState = mPushUpAnim.clone();
        outAlphaTvState.setTarget(mTvScanState);
        upTvState.setTarget(mTvScanState);

        AnimatorSet secondSet = new AnimatorSet();
        secondSet.playTogether(sutXToNormalScaleDotsAnim, sutYToNormalScaleDotsAnim, outAlphaDotsAnim, outAlphaChkBgAnim,
                sutXToNormalScaleChkBgAnim, sutYToNormalScaleChkBgAnim, outAlphaTvState, upTvState);
        secondSet.addListener(new MyAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!isRunning) {
                    return;
                }
                // The spinner restarts as the dots reappear, and the result panel is hidden only
                // after the first step has faded it out.
                mRotateAnim.start();
                mRlPrivacy.setVisibility(View.GONE);
            }
        });

        ObjectAnimator transDown = mTransDownAnim.clone();
        transDown.setTarget(mRlScan);

        AnimatorSet outAnimSet = new AnimatorSet();
        outAnimSet.playSequentially(firstSet, secondSet, transDown);
        outAnimSet.start();
    }

    /**
     * Makes the result panel opaque and visible with only the list shown, then replays the list's
     * show layout animation so rows enter one by one.
     */
    private void animShowRecycler() {
        if (!isRunning) {
            return;
        }
        mRlPrivacy.setAlpha(1);
        mRlPrivacy.setVisibility(View.VISIBLE);
        mTvNoIssue.setVisibility(View.GONE);
        mImgNoIssue.setVisibility(View.GONE);
        mPrivacyList.setVisibility(View.VISIBLE);
        mPrivacyList.setLayoutAnimation(mRecyclerShow);
        mPrivacyList.startLayoutAnimation();
    }

    /**
     * First animation after the view is laid out, called once from the post in initData: it sets
     * the checking state, grows the circle and dots from 0.8 while the rotation starts, and 100 ms
     * later raises and fades in the title and state text.
     */
    private void animStartChecking() {
        if (!isRunning) {
            return;
        }
        mIsAnimStoping = false;
        Logger.debug(TAG, "anim start checking");
        readyForNotResponding();
        mIsAnim = true;
        setupUI(STATE_CHECKING, 0);
        AnimatorSet chkAnimSet = new AnimatorSet();
        chkAnimSet.addListener(new MyAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!isRunning) {
                    return;
                }
                mChkBg.setVisibility(View.VISIBLE);
                mImgCheckDots.setVisibility(View.VISIBLE);
            }
        });
        ObjectAnimator xScaleChkBg = mXScaleOutToNormalAnim.clone();
        ObjectAnimator yScaleChkBq = mYScaleOutToNormalAnim.clone();

        ObjectAnimator xScaleDot = mXScaleOutToNormalAnim.clone();
        ObjectAnimator YScaleDot = mYScaleOutToNormalAnim.clone();
        xScaleChkBg.setTarget(mChkBg);
        yScaleChkBq.setTarget(mChkBg);
        xScaleDot.setTarget(mImgCheckDots);
        YScaleDot.setTarget(mImgCheckDots);

        mRotateAnim.setTarget(mImgCheckDots);
        // The infinite rotation is part of this set, so it keeps running after the scale animators
        // end until animCheckFinish cancels it.
        chkAnimSet.playTogether(xScaleChkBg, yScaleChkBq, xScaleDot, YScaleDot, mRotateAnim);
        chkAnimSet.start();

        ObjectAnimator upTvTitle = mPushUpAnim.clone();
        ObjectAnimator upTvState = mPushUpAnim.clone();
        ObjectAnimator outAlphaTvTitle = mAlphaOutAnim.clone();
        ObjectAnimator outAlphaTvState = mAlphaOutAnim.clone();
        upTvTitle.setTarget(mTvScanTitle);
        upTvState.setTarget(mTvScanState);
        outAlphaTvTitle.setTarget(mTvScanTitle);
        outAlphaTvState.setTarget(mTvScanState);

        final AnimatorSet animatorSetPushUp = new AnimatorSet();
        animatorSetPushUp.addListener(new MyAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!isRunning) {
                    return;
                }
                mTvScanTitle.setVisibility(View.VISIBLE);
                mTvScanState.setVisibility(View.VISIBLE);
            }
        });
        animatorSetPushUp.playTogether(upTvTitle, upTvState, outAlphaTvTitle, outAlphaTvState);
        // The 100 ms delay starts the text after the circle so the two do not move together.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animatorSetPushUp.start();
            }
        }, 100);
    }

    /**
     * Computes the slide distance once: the early return turns later MSG_CALCULATE_HEIGHT messages
     * into no-ops. For a scan area whose top is 240 px on a density of 3, 6 dp adds 18 px, giving
     * 258, so the up slide runs from 0 to -258 and the down slide back to 0.
     */
    private void calculateFragHeight() {
        if (mTransUpAnim != null && mTransDownAnim != null) {
            return;
        }

        // Called from a post and from the handler, where the fragment may already be detached and
        // have no context.
        Context context = getContext();
        if (context == null || getContext().getResources() == null) {
            return;
        }
        int diff1 = mRlScan.getTop();
        int diff2 = ViewUtil.dipToPixels(context, 6);

        mTransDis = diff1 + diff2;
        mTransUpAnim = new ObjectAnimator();
        mTransUpAnim.setPropertyName("translationY");
        mTransUpAnim.setFloatValues(0f, -mTransDis);
        mTransUpAnim.setDuration(500);

        mTransDownAnim = new ObjectAnimator();
        mTransDownAnim.setPropertyName("translationY");
        mTransDownAnim.setFloatValues(-mTransDis, 0f);
        mTransDownAnim.setDuration(500);
    }

    /**
     * After 2 s, if Twitter reports its new settings layout and items are still queued, cancels
     * the running state and applies the front item alone with its saved password; otherwise the
     * queue is done and updateFinish runs. Each later message with code 2 comes back here, so with
     * 3 concerns, improve-all queues 2 items and two more passes drain them.
     */
    private void checkAndConfigNewTwitterSettings(final Bundle bundle) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TwitterScanController.sTwitterLayoutState == TwitterLayoutState.NEW
                        && mTwitterConfigModelList != null
                        && !mTwitterConfigModelList.isEmpty()
                        && mPageType == TYPE_TWITTER) {

                    if (twScanController != null && twScanController.getState() != null) {
                        twScanController.getState().cancel();
                    }

                    // Taking from index 0 applies items in the same order as the concern list.
                    TwitterConfigModel model = mTwitterConfigModelList.remove(0);
                    String itemId = model.getItemID();
                    String current = model.getSuggestion();
                    String password = model.getPw();
                    try {
                        if (twScanController == null) {
                            return;
                        }
                        TwitterScanController.TwitterConfigSetting twitterConfigSetting = twScanController
                                .new TwitterConfigSetting(false);

                        twScanController.getBuilder().setState(twitterConfigSetting)
                                .putParameter("itemId", itemId)
                                .putParameter("current", current)
                                .putParameter("password", password)
                                .addPageFinishedListener(new TwitterScanController.PageFinishedListener() {
                                    @Override
                                    public void onPageFinished(String s) {
                                        Logger.verbose(s);
                                    }
                                })
                                .addReceivedErrorListener(new TwitterScanController.ReceivedErrorListener() {
                                    @Override
                                    public void onReceivedError(int errorCode, String description, String failingUrl) {
                                        Logger.info("twitter fix single onReceivedError...");
                                        if (!checkNetworkStatus()) {
                                            showNetworkErrorDialog();
                                        } else {
                                            showErrorDialog();
                                        }
                                    }
                                })
                                .launch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    updateFinish(bundle);
                }
            }
        }, 2000);
    }

    /**
     * Returns false without an activity or an active connected network; error listeners use this
     * to choose the no-network dialog over the general error dialog.
     */
    private boolean checkNetworkStatus() {
        if (mActivity == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
                mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Clears the login flag and stored account for the current network only, leaving the other
     * network signed in.
     */
    private void clearLoginInfo() {
        String loginKey;
        String accKey;
        if (mPageType == TYPE_FACEBOOK) {
            loginKey = "loggedIn";
            accKey = "logingAcc";
        } else {
            loginKey = "twitterloggedIn";
            accKey = "twitterlogingAcc";
        }
        SharedPreferenceControl.putBoolean(loginKey, false);
        SharedPreferenceControl.putString(accKey, "");
    }

    private void dismissUpdatedDialog() {
        if (mUpdatedDialog != null && mUpdatedDialog.isShowing()) {
            mUpdatedDialog.dismiss();
        }
    }

    /**
     * Turns every suggested change into an id and value pair, taking the value from the key chosen
     * in generateConcernFixList; two items with keys "0" and "2" give
     * [{"id":A,"value":"0"},{"id":B,"value":"2"}]. Facebook sends the whole array in one
     * ConfigSetting(true); Twitter also sends the password and queues every item but the first for
     * checkAndConfigNewTwitterSettings.
     */
    private void fixAll(final String pw) {
        // showImproveAllDialog fills this list before calling here, so an empty list means nothing
        // was risky.
        if (mPrivacyConcernList == null || mPrivacyConcernList.isEmpty()) {
            return;
        }
        mIsAnimForceStop = false;
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject;
            PrivacyItemData settingsItemData;
            for (int i = 0; i < mPrivacyConcernList.size(); i++) {
                jsonObject = new JSONObject();
                settingsItemData = mPrivacyConcernList.get(i);
                jsonObject.put("id", settingsItemData.getItemId());
                jsonObject.put("value", settingsItemData.getPropertyKey());
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mPageType == TYPE_FACEBOOK) {
            FacebookScanController.ConfigSetting configSetting = fbScanController.new ConfigSetting(true);
            fbScanController.getBuilder().setState(configSetting)
                    .putParameter("json_data", jsonArray.toString())
                    .addPageFinishedListener(new FacebookScanController.PageFinishedListener() {
                        @Override
                        public void onPageFinished(String url) {
                            Logger.verbose(url);
                        }
                    })
                    .addReceivedErrorListener(new FacebookScanController.ReceivedErrorListener() {
                        @Override
                        public void onReceivedError(int errorCode, String description, String failingUrl) {
                            Logger.info("facebook fix all onReceivedError...");
                            if (!checkNetworkStatus()) {
                                showNetworkErrorDialog();
                            } else {
                                showErrorDialog();
                            }
                        }
                    })
                    .launch();
        } else {
            // The queue is rebuilt on every call so items from an earlier improve-all are never
            // applied again.
            if (mTwitterConfigModelList == null) {
                mTwitterConfigModelList = new ArrayList<>();
            }
            mTwitterConfigModelList.clear();
            PrivacyItemData settingsItemData;
            String itemId;
            String suggestion;
            TwitterConfigModel model;
            // The remaining items (all but the first) are applied one by one afterwards
            for (int i = 1; i < mPrivacyConcernList.size(); i++) {
                settingsItemData = mPrivacyConcernList.get(i);
                itemId = settingsItemData.getItemId();
                suggestion = settingsItemData.getPropertyKey();
                model = new TwitterConfigModel(itemId, suggestion, pw);
                mTwitterConfigModelList.add(model);
            }
            TwitterScanController.TwitterConfigSetting twitterConfigSetting =
                    twScanController.new TwitterConfigSetting(true);
            twScanController.getBuilder().setState(twitterConfigSetting)
                    .putParameter("json_data", jsonArray.toString())
                    .putParameter("password", pw)
                    .addPageFinishedListener(new TwitterScanController.PageFinishedListener() {
                        @Override
                        public void onPageFinished(String s) {
                            Logger.verbose(s);
                        }
                    })
                    .addReceivedErrorListener(new TwitterScanController.ReceivedErrorListener() {
                        @Override
                        public void onReceivedError(int errorCode, String description, String failingUrl) {
                            Logger.info("twitter fix all onReceivedError...");
                            if (!checkNetworkStatus()) {
                                showNetworkErrorDialog();
                            } else {
                                showErrorDialog();
                            }
                        }
                    })
                    .launch();
        }
    }

    /**
     * Builds one suggested change per risky item, reusing the same list object, and returns null
     * when no risks exist. For each item it takes the first possible value, in the map's iteration
     * order, that isRisk rejects as not risky; an item with no such value is added with no current
     * or suggested value.
     */
    private List<PrivacyItemData> generateConcernFixList() {
        if (mRiskList == null || mRiskList.isEmpty()) {
            return null;
        }

        if (mPrivacyConcernList == null) {
            mPrivacyConcernList = new ArrayList<>();
        }
        mPrivacyConcernList.clear();
        for (int i = 0; i < mRiskList.size(); i++) {
            FBScanItemData riskItemData = mRiskList.get(i);
            PrivacyItemData settingsItemData = new PrivacyItemData();
            settingsItemData.setItemId(riskItemData.getItemId());
            settingsItemData.setPrivacyTitle(riskItemData.getTitle());
            Iterator iterator = riskItemData.getPossibleValueMap().entrySet().iterator();
            // Take the first possible value that is not a risk as the suggested setting
            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                if (riskItemData.isRisk(mapEntry.getKey() + "")) {
                    continue;
                }
                // Values whose text contains "null" are treated as an on/off switch: a current
                // value other than "0" suggests key "0" with the off label, and "0" suggests key
                // "1" with the on label.
                if (((String) mapEntry.getValue()).contains("null")) {
                    if (!riskItemData.getCurrent().equals("0")) {
                        settingsItemData.setCurrentValue(mSwitchOn);
                        settingsItemData.setPropertyValue(mSwitchOff);
                        settingsItemData.setPropertyKey("0");
                    } else {
                        settingsItemData.setCurrentValue(mSwitchOff);
                        settingsItemData.setPropertyValue(mSwitchOn);
                        settingsItemData.setPropertyKey("1");
                    }
                } else {
                    // The current value is parsed to an Integer to look up its label; with values
                    // {1: "Everyone", 2: "Friends"}, current "1" and key 1 risky, the label
                    // becomes "Everyone", the suggestion "Friends" and the key "2".
                    settingsItemData.setCurrentValue(riskItemData.getPossibleValueMap().get(Integer.parseInt(riskItemData.getCurrent())));
                    settingsItemData.setPropertyValue((String) mapEntry.getValue());
                    settingsItemData.setPropertyKey(mapEntry.getKey() + "");
                }
                break;
            }

            mPrivacyConcernList.add(settingsItemData);
        }

        return mPrivacyConcernList;
    }

    /**
     * Formats the count with the default locale's grouping, so 1234 becomes "1,234" in a US
     * locale, and inserts it into an HTML string resource before display.
     */
    private void generatePrivacyNumText(int count) {
        String tempStr = getResources().getString(R.string.privacy_concerns_num);
        mTvPrivacyCount.setText(Html.fromHtml(String.format(tempStr, NumberFormat.getNumberInstance().format(count))));
    }

    /**
     * Returns the stored account of the current network, or an empty string when none is stored.
     */
    private String getAccount() {
        String account;
        if (mPageType == TYPE_FACEBOOK) {
            account = SharedPreferenceControl.getString("logingAcc", "");
        } else {
            account = SharedPreferenceControl.getString("twitterlogingAcc", "");
        }
        return account;
    }

    /**
     * Parses the JSON with the parser for the current network. An empty result returns a new empty
     * list and leaves mPrivacyConcernCount untouched; otherwise the per-group counts are summed
     * and recorded, so groups with 2, 0 and 3 give 5. A null result reaches size(), lands in the
     * catch, marks parsePrivacyFail and returns null.
     */
    private List<FBScanData> getParsedPrivacySetting(String data) {
        Logger.debug("getParsedPrivacySetting...");
        List<FBScanData> fbScanDataList = null;
        try {
            JSONHelper fbHelper = new JSONHelper();
            if (mPageType == TYPE_TWITTER) {
                fbScanDataList = fbHelper.parseTwitterJson(data);
            } else {
                fbScanDataList = fbHelper.parseScanJSONStrng2DataObject(data);
            }

            Logger.info("scan data size  is " + fbScanDataList.size());
            if (fbScanDataList.size() <= 0) {
                Logger.error("prase json object fail");
                return new ArrayList<>();
            } else {
                mPrivacyConcernCount = 0;
                for (FBScanData fbScanData : fbScanDataList) {
                    mPrivacyConcernCount += fbScanData.getPrivacyCount();
                }
                addPrivacyConcerns();
                Logger.info("PrivacyConcernCount: " + mPrivacyConcernCount);
            }

        } catch (Exception e) {
            parsePrivacyFail = true;
            showErrorDialog();
            e.printStackTrace();
        }
        return fbScanDataList;
    }

    /**
     * Returns to the login page of the current network through FragmentCacheHelper.
     */
    private void goBackWelcomePage() {
        if (mPageType == TYPE_TWITTER) {
            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), TYPE_TWITTER, FragmentCacheHelper.TWITTER_LOGIN);
        } else {
            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), TYPE_FACEBOOK, FragmentCacheHelper.FACEBOOK_LOGIN);
        }
    }

    /**
     * Builds the templates that the animation methods clone. The names do not match the direction:
     * mAlphaInAnim fades from 1 to 0 and mAlphaOutAnim from 0 to 1, while the scale families run
     * 0.8 to 1, 1.1 to 1, 1 to 0.8, 1 to 1.1, 0.8 to 1.1 to 1 and 1 to 1.1 to 1, all over 300 ms.
     */
    private void initAnimation() {
        mRotateAnim = new ObjectAnimator();
        mRotateAnim.setPropertyName("rotation");
        // One counter-clockwise turn every 15 s at constant speed, repeating until cancelled.
        mRotateAnim.setFloatValues(360f, 0f);
        mRotateAnim.setDuration(15000);
        mRotateAnim.setInterpolator(new LinearInterpolator());
        mRotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
        mRotateAnim.setRepeatMode(ObjectAnimator.RESTART);

        mXScaleOutToNormalAnim = new ObjectAnimator();
        mXScaleOutToNormalAnim.setPropertyName("scaleX");
        mXScaleOutToNormalAnim.setFloatValues(0.8f, 1f);
        mXScaleOutToNormalAnim.setDuration(300);

        mYScaleOutToNormalAnim = new ObjectAnimator();
        mYScaleOutToNormalAnim.setPropertyName("scaleY");
        mYScaleOutToNormalAnim.setFloatValues(0.8f, 1f);
        mYScaleOutToNormalAnim.setDuration(300);

        mXScaleInToNormalAnim = new ObjectAnimator();
        mXScaleInToNormalAnim.setPropertyName("scaleX");
        mXScaleInToNormalAnim.setFloatValues(1.1f, 1f);
        mXScaleInToNormalAnim.setDuration(300);

        mYScaleInToNormalAnim = new ObjectAnimator();
        mYScaleInToNormalAnim.setPropertyName("scaleY");
        mYScaleInToNormalAnim.setFloatValues(1.1f, 1f);
        mYScaleInToNormalAnim.setDuration(300);

        mXScaleInFromNormalAnim = new ObjectAnimator();
        mXScaleInFromNormalAnim.setPropertyName("scaleX");
        mXScaleInFromNormalAnim.setFloatValues(1f, 0.8f);
        mXScaleInFromNormalAnim.setDuration(300);

        mYScaleInFromNormalAnim = new ObjectAnimator();
        mYScaleInFromNormalAnim.setPropertyName("scaleY");
        mYScaleInFromNormalAnim.setFloatValues(1f, 0.8f);
        mYScaleInFromNormalAnim.setDuration(300);

        mXScaleOutFromNormalAnim = new ObjectAnimator();
        mXScaleOutFromNormalAnim.setPropertyName("scaleX");
        mXScaleOutFromNormalAnim.setFloatValues(1f, 1.1f);
        mXScaleOutFromNormalAnim.setDuration(300);

        mYScaleOutFromNormalAnim = new ObjectAnimator();
        mYScaleOutFromNormalAnim.setPropertyName("scaleY");
        mYScaleOutFromNormalAnim.setFloatValues(1f, 1.1f);
        mYScaleOutFromNormalAnim.setDuration(300);

        mXScaleCrossNormalAnim = new ObjectAnimator();
        mXScaleCrossNormalAnim.setPropertyName("scaleX");
        mXScaleCrossNormalAnim.setFloatValues(0.8f, 1.1f, 1f);
        mXScaleCrossNormalAnim.setDuration(300);

        mYScaleCrossNormalAnim = new ObjectAnimator();
        mYScaleCrossNormalAnim.setPropertyName("scaleY");
        mYScaleCrossNormalAnim.setFloatValues(0.8f, 1.1f, 1f);
        mYScaleCrossNormalAnim.setDuration(300);

        mXScaleFromAndBackNormalAnim = new ObjectAnimator();
        mXScaleFromAndBackNormalAnim.setPropertyName("scaleX");
        mXScaleFromAndBackNormalAnim.setFloatValues(1f, 1.1f, 1f);
        mXScaleFromAndBackNormalAnim.setDuration(300);

        mYScaleFromAndBackNormalAnim = new ObjectAnimator();
        mYScaleFromAndBackNormalAnim.setPropertyName("scaleY");
        mYScaleFromAndBackNormalAnim.setFloatValues(1f, 1.1f, 1f);
        mYScaleFromAndBackNormalAnim.setDuration(300);

        mAlphaInAnim = new ObjectAnimator();
        mAlphaInAnim.setPropertyName("alpha");
        mAlphaInAnim.setFloatValues(1f, 0f);
        mAlphaInAnim.setDuration(300);

        mAlphaOutAnim = new ObjectAnimator();
        mAlphaOutAnim.setPropertyName("alpha");
        mAlphaOutAnim.setFloatValues(0f, 1f);
        mAlphaOutAnim.setDuration(300);

        mPushUpAnim = new ObjectAnimator();
        mPushUpAnim.setPropertyName("translationY");
        // Starts 20 dp below the resting place; getContext is available because this runs from
        // onCreateView.
        mPushUpAnim.setFloatValues(ViewUtil.dipToPixels(getContext(), 20), 0f);
        mPushUpAnim.setDuration(300);

        mRecyclerShow = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.snp_privacy_recycler_show);
        mRecyclerHide = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.snp_privacy_recycler_hide);
    }

    /**
     * Marks the fragment running, creates the adapter and the scan controller for the current
     * network and writes its login flags. When the arguments ask to show a cached result, posts
     * message 3 with the cached JSON and skips the scan; otherwise it starts a live scan.
     */
    private void initData() {
        isRunning = true;
        // Posting waits for the first layout, so mRlScan.getTop() is known when the slide distance
        // is computed.
        mRlScan.post(new Runnable() {
            @Override
            public void run() {
                calculateFragHeight();
                mIsCalHeight = false;
                animStartChecking();
            }
        });
        mRiskList = new ArrayList<>();
        mPrivacyConcernList = new ArrayList<>();
        // The adapter receives mHandler and the shared mRiskList, so taps on list rows come back
        // as handler messages and list changes here show in the adapter.
        mAdapter = new PrivacyItemAdapter(getActivity(), mHandler, mRiskList, mPageType);
        if (mPageType == TYPE_FACEBOOK) {
            SharedPreferenceControl.putBoolean("everlogin", true);
            SharedPreferenceControl.putBoolean("loggedIn", true);
            fbScanController = new FacebookScanController(getContext(), WebViewControl.getFbWebView(getContext()), mHandler);
            mAdapter.setFbScanController(fbScanController);
        } else {
            Logger.debug(TAG, "init twitter layout state here");
            // The layout state is static and shared, so it is reset here to start from an unknown
            // Twitter layout on every new page.
            TwitterScanController.sTwitterLayoutState = TwitterLayoutState.UNKNOWN;
            SharedPreferenceControl.putBoolean("twitterEverlogin", true);
            SharedPreferenceControl.putBoolean("twitterloggedIn", true);
            twScanController = new TwitterScanController(getContext(), WebViewControl.getTwWebView(getContext()), mHandler);
            mAdapter.setTwScanController(twScanController);
        }
        mPrivacyList.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mPrivacyList.setLayoutManager(mLayoutManager);
        mPrivacyList.setLayoutAnimation(mRecyclerShow);

        Bundle argument = getArguments();
        if (argument != null) {
            boolean fromResult = argument.getBoolean(JUMP2RESULT);
            String json = argument.getString(JSON_SCAN, "");

            if (fromResult) {
                // The first Facebook entry after the app starts ignores the cache and scans live
                // once; the flag is cleared so later entries use the cache.
                if (mPageType == TYPE_FACEBOOK && PrivacyScannerMainEntry.firstEntryAfterStart) {
                    Logger.debug(TAG, "rescan once for facebook after application restart");
                    PrivacyScannerMainEntry.firstEntryAfterStart = false;
                } else {
                    Logger.debug(TAG, "use the privacy cache");
                    // Message 3 takes the same path as a live scan result: parseJson,
                    // resetDataModel, reloadView and resetWebViewUrl.
                    Message message = Message.obtain();
                    message.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putString(JSON_SCAN, json);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                    return;
                }
            }
        }

        initScan();
    }

    /**
     * Starts with the hint hidden and both arrows and the second line gone, so only the first line
     * remains once animCheckFinish shows it.
     */
    private void initHint() {
        mLlHint.setVisibility(View.GONE);
        mImgUpArrow.setVisibility(View.GONE);
        mImgDownArrow.setVisibility(View.GONE);
        mTvHintSecond.setVisibility(View.GONE);
        mTvHintFirst.setText(R.string.improve_hint);
    }

    private void initListener() {
        // Taps are ignored while mIsAnim is set; with no risks a tap clears the forced-stop flag
        // so results are accepted again and rescans, and with risks it opens the improve-all
        // dialog.
        mImgCheckDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsAnim) {
                    if (mRiskList == null || mRiskList.isEmpty()) {
                        mIsAnimForceStop = false;
                        animRescan(0);
                        initScan();
                    } else {
                        showImproveAllDialog();
                    }
                }
            }
        });

        mImgSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        mImgTipClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLlHint.setVisibility(View.GONE);
                // The preference is stored so animCheckFinish keeps the hint hidden on later
                // results.
                AppPrefs.setSocialPrivacyHint(false);
            }
        });
    }

    /**
     * Starts a privacy scan state on the controller of the current network and returns at once;
     * results are expected back through mHandler, which both controllers and notify handlers
     * received. A load error shows the no-network dialog when offline and the general error dialog
     * otherwise.
     */
    private void initScan() {
        if (mPageType == TYPE_TWITTER) {
            if (mTwitterConfigModelList == null) {
                mTwitterConfigModelList = new ArrayList<>();
            }
            // Clearing the queue keeps a rescan from applying items left over from an earlier
            // improve-all.
            mTwitterConfigModelList.clear();
            TwitterScanController.TwitterPrivacy twitterPrivacy = twScanController.new TwitterPrivacy();
            twScanController.getBuilder().setState(twitterPrivacy)
                    .addPageFinishedListener(new TwitterScanController.PageFinishedListener() {
                        @Override
                        public void onPageFinished(String s) {

                        }
                    })
                    .addReceivedErrorListener(new TwitterScanController.ReceivedErrorListener() {
                        @Override
                        public void onReceivedError(int errorCode, String description, String failingUrl) {
                            Logger.info("twitter init scan onReceivedError...");
                            if (!checkNetworkStatus()) {
                                showNetworkErrorDialog();
                            } else {
                                showErrorDialog();
                            }
                        }
                    })
                    .launch();
        } else {
            FacebookScanController.Privacy privacy = fbScanController.new Privacy();
            fbScanController.getBuilder().setState(privacy)
                    .addPageStartedListener(new FacebookScanController.PageStartedListener() {
                        @Override
                        public void onPageStarted() {

                        }
                    })
                    .addReceivedErrorListener(new FacebookScanController.ReceivedErrorListener() {
                        @Override
                        public void onReceivedError(int errorCode, String description, String failingUrl) {
                            Logger.info("facebook init scan onReceivedError...");
                            if (!checkNetworkStatus()) {
                                showNetworkErrorDialog();
                            } else {
                                showErrorDialog();
                            }
                        }
                    })
                    .launch();
        }
    }

    /**
     * Reads the page type before anything else, registers mHandler with the notify handler of that
     * network only, and sets the title text and colour. mActivity is already set because onCreate
     * runs first.
     */
    private void initView() {
        Bundle argument = getArguments();
        if (argument != null) {
            mPageType = argument.getInt(PAGE_TYPE);
        }
        if (mPageType == TYPE_TWITTER) {
            TWJScriptNotifyHandler.setCallbackHandler(mHandler);
        } else {
            FBJScriptNotifyHandler.setCallbackHandler(mHandler);
        }
        if (mPageType == TYPE_FACEBOOK) {
            mTvScanTitle.setText(R.string.facebook_scan_title);
            mTvScanTitle.setTextColor(getResources().getColor(R.color.color_facebook_title));
        } else if (mPageType == TYPE_TWITTER) {
            mTvScanTitle.setText(R.string.twitter_scan_title);
            mTvScanTitle.setTextColor(getResources().getColor(R.color.color_twitter_title));
        }
        initHint();
        mSwitchOff = mActivity.getString(R.string.privacy_setting_turn_off);
        mSwitchOn = mActivity.getString(R.string.privacy_setting_turn_on);
    }

    /**
     * Facebook sign-out loads a logout page and ends on whichever comes first, the page finishing
     * or the 20 s fallback; Twitter has no logout page and ends after a fixed 5 s. Both first
     * clear this network's cookies, hide the tab dot and show the signing-out dialog, and both
     * endings act only while the login flag is still set, so the second ending to arrive does
     * nothing.
     */
    private void logout() {
        if (mActivity == null) {
            return;
        }

        if (mPageType == TYPE_FACEBOOK) {
            syncCookieAfterLogout();
            updateTabDot(false);
            showUpdatedDialog(getString(R.string.signing_out));

            // Fallback in case the logout page never finishes loading
            final Runnable run = new Runnable() {

                @Override
                public void run() {
                    Logger.info("force close logout progress dialog");
                    Logger.debug("mCancel = " + mCancel);
                    if (mCancel) {
                        return;
                    }
                    dismissUpdatedDialog();
                    // Clears the flag and account, deletes the stored scan result through the
                    // content provider and returns to the login page; any exception there is
                    // swallowed.
                    if (SharedPreferenceControl.getBoolean("loggedIn")) {
                        SharedPreferenceControl.putBoolean("loggedIn", false);
                        SharedPreferenceControl.putString("logingAcc", "");

                        try {
                            mActivity.getContentResolver().delete(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/facebook/private"), null, null);
                            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), TYPE_FACEBOOK, FragmentCacheHelper.FACEBOOK_LOGIN);
                        } catch (Exception e) {

                        }
                    }
                }
            };
            FacebookScanController.Logout logout = fbScanController.new Logout();
            fbScanController.getBuilder().setState(logout)
                    .addPageFinishedListener(new FacebookScanController.PageFinishedListener() {
                        @Override
                        public void onPageFinished(String url) {
                            Logger.debug("mCancel = " + mCancel);
                            if (mCancel) {
                                return;
                            }
                            // Removing the fallback stops a second sign-out after the page has
                            // already finished.
                            mHandler.removeCallbacks(run);
                            dismissUpdatedDialog();
                            if (SharedPreferenceControl.getBoolean("loggedIn")) {
                                SharedPreferenceControl.putBoolean("loggedIn", false);
                                SharedPreferenceControl.putString("logingAcc", "");

                                try {
                                    mActivity.getContentResolver().delete(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/facebook/private"), null, null);
                                    FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), TYPE_FACEBOOK, FragmentCacheHelper.FACEBOOK_LOGIN);
                                } catch (Exception e) {

                                }
                            }
                        }
                    })
                    .launch();
            mHandler.postDelayed(run, ANIM_MAX_TIME);
        } else {
            syncCookieAfterLogout();
            updateTabDot(false);
            showUpdatedDialog(getString(R.string.signing_out));

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissUpdatedDialog();
                    if (SharedPreferenceControl.getBoolean("twitterloggedIn")) {
                        SharedPreferenceControl.putBoolean("twitterloggedIn", false);
                        SharedPreferenceControl.putString("twitterlogingAcc", "");

                        try {
                            mActivity.getContentResolver().delete(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/twitter/private"), null, null);
                            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), TYPE_TWITTER, FragmentCacheHelper.TWITTER_LOGIN);
                        } catch (Exception e) {

                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Packs the page type, cached JSON and jump flag as arguments, so they survive fragment
     * re-creation and are read in initView and initData.
     */
    public static PrivacyResultFragment newInstance(int type, String json, boolean fromResult) {
        PrivacyResultFragment fragment = new PrivacyResultFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE_TYPE, type);
        bundle.putString(JSON_SCAN, json);
        bundle.putBoolean(JUMP2RESULT, fromResult);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Resets the failure flag, then stores the JSON only when it is present and non-empty; an
     * empty string marks failure, shows the error dialog and keeps the previous mScanJson. A null
     * bundle returns with the flag still cleared.
     */
    private void parseJson(Bundle bundle) {
        parsePrivacyFail = false;
        Logger.debug("parseJson... ");
        try {
            if (bundle == null) {
                return;
            }

            if (bundle.getString(JSON_SCAN) != null && !bundle.getString(JSON_SCAN).equals("")) {
                mScanJson = bundle.getString(JSON_SCAN);
            } else {
                parsePrivacyFail = true;
                showErrorDialog();
            }
        } catch (Exception e) {
            parsePrivacyFail = true;
            e.printStackTrace();
            showErrorDialog();
        }
    }

    /**
     * Stamps the time and posts a check 100 s later; the check acts only if no newer call moved
     * the stamp. Calls at 0 s and 30 s give checks at 100 s, which sees 70 s and does nothing, and
     * at 130 s, which sees 100 s and forces the result unless it is already running.
     */
    private void readyForNotResponding() {
        Logger.debug(TAG, "ready for not responding");
        mLastTimeReadyForOutdate = System.currentTimeMillis();

        // Force the check animation to finish if nothing happened for too long
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "not responding for too long");
                    if (System.currentTimeMillis() - mLastTimeReadyForOutdate >= ANIM_MAX_TIME_LONG) {
                        Logger.debug(TAG, "not responding time is enough");
                        if (!mIsAnimStoping) {
                            Logger.debug(TAG, "finish anim");
                            mAdapter.notifyDataSetChanged();
                            animCheckFinish(mRiskList.size());
                            // Set after the forced result so late scan messages with codes 2 and 3
                            // are dropped by MyHandler.
                            mIsAnimForceStop = true;
                        }
                    }
                }
            }, ANIM_MAX_TIME_LONG);
        }
    }

    /**
     * Collects the risky items of every parsed group on a worker thread, then on the UI thread
     * refills the shared mRiskList, sets the count, stores it, waits for the layout and plays the
     * result animation, and updates the tab dot. Nothing runs after a parse failure.
     */
    private void reloadView() {
        if (parsePrivacyFail) {
            return;
        }
        Logger.debug("reloadView...");
        new AsyncTask() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Object[] objects) {
                List<FBScanItemData> updateList = new ArrayList<>();
                try {
                    for (FBScanData fbScanData : mScanDataList) {
                        for (FBScanItemData fbScanItemData : fbScanData.getItemList()) {
                            if (fbScanItemData.isRisk()) {
                                updateList.add(fbScanItemData);
                            }
                        }
                    }
                    Logger.info("risk number is " + updateList.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return updateList;
            }

            @Override
            protected void onPostExecute(Object o) {
                try {
                    ArrayList<FBScanItemData> updateList = (ArrayList<FBScanItemData>) o;
                    Logger.info("risk list size " + updateList.size());
                    mPrivacyConcernCount = updateList.size();

                    if (mPageType == TYPE_TWITTER) {
                        // On Twitter the number of improved items is the drop in risk count: 5
                        // risks before and 2 now give 3, and a rise gives 0.
                        mFixCount = (mRiskList.size() > mPrivacyConcernCount) ? (mRiskList.size() - mPrivacyConcernCount) : 0;
                        addFixedRecords();
                    }

                    mRiskList.clear();
                    mRiskList.addAll(updateList);

                    mAdapter.notifyDataSetChanged();
                    if (mRiskList == null || mRiskList.isEmpty()) {
                        updateConcernsRecords(mPrivacyConcernCount);
                        animReloadViewFinish();
                    } else {
                        updateConcernsRecords(mPrivacyConcernCount);
                        animReloadViewFinish();
                    }
                    updateTabDot((mRiskList != null && !mRiskList.isEmpty()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Parses mScanJson, refills mScanDataList in place, then stores a wrapper JSON holding the
     * scan under "FBPSE", the account and the total count, with the same keys for both networks.
     * Any exception marks failure and shows the error dialog.
     */
    private void resetDataModel() {
        Logger.debug("resetDataModel...");

        try {
            List<FBScanData> dataList = getParsedPrivacySetting(mScanJson);

            if (mScanDataList == null) {
                mScanDataList = new ArrayList<>();
            } else {
                mScanDataList.clear();
            }
            if (dataList != null) {
                mScanDataList.addAll(dataList);
            }

            JSONObject scanContent = new JSONObject();
            if (mScanJson != null && !mScanJson.isEmpty()) {
                scanContent.put("FBPSE", new JSONObject(mScanJson));
                scanContent.put("fb_account", getAccount());
                scanContent.put("total", mPrivacyConcernCount);
                Logger.debug("reset JSON");
                Logger.debug(scanContent.toString());
                updatePrivateResultMetaData(scanContent.toString());
            }
        } catch (Exception e) {
            parsePrivacyFail = true;
            showErrorDialog();
            e.printStackTrace();
        }
    }

    /**
     * For Facebook the shared WebView is cleared by loading a blank page; for Twitter the running
     * controller state is cancelled instead.
     */
    private void resetWebViewUrl() {
        if (mPageType == TYPE_FACEBOOK) {
            WebViewControl.getFbWebView(getContext()).loadUrl("about:blank");
        } else {
            if (twScanController != null && twScanController.getState() != null) {
                twScanController.getState().cancel();
            }
        }
    }

    /**
     * Sets the dots image, state text and size and the sign-out button for one state; result
     * states also reset the rotation and show the count in yellow or green. Unknown values change
     * nothing.
     */
    private void setupUI(int type, int risks) {
        if (!isRunning) {
            return;
        }

        switch (type) {
            case STATE_CHECKING:
                mImgCheckDots.setImageResource(R.drawable.btn_loading_blue_dots);
                mTvScanState.setText(R.string.sns_checking);
                adjustTvStateSize(1, 30);
                mImgSignOut.setVisibility(View.GONE);
                break;
            case STATE_IMPROVING:
                mImgCheckDots.setImageResource(R.drawable.btn_loading_blue_dots);
                mTvScanState.setText(R.string.sns_improving);
                adjustTvStateSize(1, 30);
                mImgSignOut.setVisibility(View.GONE);
                break;
            case STATE_COULD_IMPROVE:
                mImgCheckDots.setRotation(0);
                mImgCheckDots.setImageResource(R.drawable.btn_status_yellow);
                mImgState.setImageResource(R.drawable.bg_status_yellow);
                mTvScanState.setText(R.string.sns_could_improve);
                adjustTvStateSize(2, 60);
                mTvPrivacyCount.setTextColor(getResources().getColor(R.color.color_privacy_yellow));
                generatePrivacyNumText(risks);
                mImgSignOut.setVisibility(View.VISIBLE);
                break;
            case STATE_PRIVACY_CLEAR:
                mImgCheckDots.setRotation(0);
                mImgCheckDots.setImageResource(R.drawable.btn_status_green);
                mImgState.setImageResource(R.drawable.bg_status_green);
                mTvPrivacyCount.setTextColor(getResources().getColor(R.color.color_privacy_green));
                mTvScanState.setText(R.string.sns_check_again);
                adjustTvStateSize(2, 60);
                generatePrivacyNumText(risks);
                mImgSignOut.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows one non-cancelable error dialog at a time. Pressing OK ends a running scan by playing
     * the result animation with the current list, unless that animation has already started.
     */
    private void showErrorDialog() {
        if (mActivity == null || mActivity.isFinishing() || !isRunning || errorDialogVisible) {
            return;
        }
        errorDialogVisible = true;
        try {
            new Dialog2.AlertDialogBuilder(mActivity).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.errorMsgDialogTitle)).setMessage(getString(R.string.errorMsgDialogMsg))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    errorDialogVisible = false;
                                    if (!mIsAnimStoping) {
                                        mAdapter.notifyDataSetChanged();
                                        animCheckFinish(mRiskList.size());
                                    }
                                }
                            }).show();
        } catch (Exception e) {
            errorDialogVisible = false;
            Logger.debug(TAG, "show error dialog exception");
            e.printStackTrace();
        }
    }

    /**
     * Builds the suggested changes, then shows an improve-all dialog. Facebook applies them on
     * confirm after telling FBJScriptNotifyHandler how many to expect; Twitter first asks for the
     * password in a second dialog and passes it to fixAll.
     */
    private void showImproveAllDialog() {
        if (getContext() == null) {
            return;
        }

        final List<PrivacyItemData> dataList = generateConcernFixList();
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        CustomAlertDialog dialog;
        if (mPageType == TYPE_FACEBOOK) {
            dialog = new CustomAlertDialog(mActivity, CustomAlertDialog.TYPE_FACEBOOK_IMPROVE_ALL, dataList);
            dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    FBJScriptNotifyHandler.setFixConcernsCount(mPrivacyConcernCount);
                    // The rescan animation starts before fixAll, so the watchdog is running while
                    // the changes are sent.
                    animRescan(mPrivacyConcernCount);
                    fixAll("");
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            dialog = new CustomAlertDialog(mActivity, CustomAlertDialog.TYPE_TWITTER_IMPROVE_ALL, dataList);
            if (dataList == null || dataList.isEmpty()) {
                return;
            }
            dataList.get(0).getCurrentValue();
            dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    // Twitter asks for the account password before applying the changes
                    final CustomAlertDialog passwordDialog = new CustomAlertDialog(mActivity,
                            CustomAlertDialog.TYPE_TWITTER_PASSWORD, dataList);
                    passwordDialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
                        @Override
                        public void onConfirm() {
                            animRescan(mPrivacyConcernCount);
                            fixAll(passwordDialog.getEditTextContent());
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    passwordDialog.showCustom();
                }

                @Override
                public void onCancel() {

                }
            });
        }
        dialog.showCustom();
    }

    /**
     * Same single-dialog rule as showErrorDialog, but for a missing network; the result animation
     * is started before the dialog is dismissed.
     */
    private void showNetworkErrorDialog() {
        if (mActivity == null || mActivity.isFinishing() || !isRunning || errorDialogVisible) {
            return;
        }
        errorDialogVisible = true;
        try {
            new Dialog2.AlertDialogBuilder(mActivity).setCancelable(false)
                    .setTitle(getString(R.string.no_network_title))
                    .setMessage(getString(R.string.no_network_content))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    if (!mIsAnimStoping) {
                                        mAdapter.notifyDataSetChanged();
                                        animCheckFinish(mRiskList.size());
                                    }

                                    dialog.dismiss();
                                    errorDialogVisible = false;

                                }
                            }).show();
        } catch (Exception e) {
            errorDialogVisible = false;
            Logger.debug(TAG, "show network dialog exception");
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created once and reused with a new message; it is not cancelable, but its back
     * key dismisses it, sets mCancel, clears the login info and returns to the login page. mCancel
     * is cleared after each show so a new sign-out can end normally.
     */
    private void showUpdatedDialog(String msg) {
        if (mActivity == null) {
            return;
        }

        try {
            if (mUpdatedDialog == null) {
                mUpdatedDialog = new ProgressDialog(mActivity) {
                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Logger.debug("mUpdatedDialog onKeyDown KEYCODE_BACK");
                            dismiss();
                            mCancel = true;
                            clearLoginInfo();
                            if (mPageType == TYPE_FACEBOOK) {
                                FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), TYPE_FACEBOOK, FragmentCacheHelper.FACEBOOK_LOGIN);
                            } else {
                                FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), TYPE_TWITTER, FragmentCacheHelper.TWITTER_LOGIN);
                            }
                        }

                        return super.onKeyDown(keyCode, event);
                    }
                };
                mUpdatedDialog.setTitle("");
                mUpdatedDialog.setMessage(msg);
                mUpdatedDialog.setIndeterminate(true);
                mUpdatedDialog.setCancelable(false);
            } else {
                mUpdatedDialog.setMessage(msg);
            }
            mUpdatedDialog.show();
            mCancel = false;
        } catch (Exception e) {

        }
    }

    /**
     * Removes every WebView cookie, forgets the cookie string stored for this network, and puts
     * back the saved cookies of the other network. A stored string "a=1;b=2" is split on ';' and
     * each piece is set in turn for the other network's host, such as "a=1" and then "b=2".
     */
    private void syncCookieAfterLogout() {
        CookieManager.getInstance().removeAllCookie();
        String[] splitString;
        // Restore the saved cookies of the other network after clearing all cookies
        if (mPageType == TYPE_FACEBOOK) {
            AppPrefs.setFacebookCookie("");
            String twitterCookieStr = AppPrefs.getTwitterCookie();
            if (!twitterCookieStr.isEmpty()) {
                splitString = twitterCookieStr.split(";");
                String url = "twitter.com";
                for (int i = 0; i < splitString.length; i++) {
                    int index = splitString[i].indexOf("=");
                    String cookiesString = splitString[i].substring(0, index) + "=" + splitString[i].substring(index + 1);
                    Logger.info("cookie", splitString[i].substring(0, index));
                    CookieManager.getInstance().setCookie(url, cookiesString);
                }
            }
        } else {
            AppPrefs.setTwitterCookie("");
            String facebookCookieStr = AppPrefs.getFacebookCookie();
            if (!facebookCookieStr.isEmpty()) {
                splitString = facebookCookieStr.split(";");
                String url = "m.facebook.com";
                for (int i = 0; i < splitString.length; i++) {
                    int index = splitString[i].indexOf("=");
                    String cookiesString = splitString[i].substring(0, index) + "=" + splitString[i].substring(index + 1);
                    Logger.info("cookie", splitString[i].substring(0, index));
                    CookieManager.getInstance().setCookie(url, cookiesString);
                }
            }
        }
        // Flushes the cookie changes through CookieSyncManager so the WebView sees them.
        CookieSyncManager.createInstance(mActivity).sync();
    }

    /**
     * Stores the last scan time and the concern count, as a string, for the current network on a
     * worker thread.
     */
    private void updateConcernsRecords(final int concernCount) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mPageType == TYPE_FACEBOOK) {
                    AppPrefs.init(getContext());
                    AppPrefs.setLastFacebookScanTime(System.currentTimeMillis());
                    AppPrefs.setFbPrivacyCnt(String.valueOf(concernCount));
                } else {
                    AppPrefs.init(getContext());
                    AppPrefs.setLastTwitterScanTime(System.currentTimeMillis());
                    AppPrefs.setTwPrivacyCnt(String.valueOf(concernCount));
                }
            }
        }).start();
    }

    /**
     * Twitter rescans fully after 1 s to read the new values, restarting the watchdog first.
     * Facebook applies the returned results to the local list at once, then after 500 ms records
     * the improved items, stores the count, updates the tab dot and plays the result animation.
     */
    private void updateFinish(final Bundle bundle) {
        if (mPageType == TYPE_TWITTER) {
            TwitterScanController.sTwitterLayoutState = TwitterLayoutState.UNKNOWN;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (twScanController != null) {
                        readyForNotResponding();
                        if (twScanController != null && twScanController.getState() != null) {
                            twScanController.getState().cancel();
                        }
                    }
                    initScan();
                }
            }, 1000);
        } else {
            updateLocalConcerns(bundle);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addFixedRecords();
                    updateConcernsRecords(mRiskList.size());
                    updateTabDot((mRiskList != null && !mRiskList.isEmpty()));
                    animCheckFinish(mRiskList.size());
                }
            }, 500);
        }
    }

    /**
     * Reads the "listBundle" list; each entry's "updatesetting" string containing "success" is
     * parsed for id and value. The matching risk item has its JSON rewritten, then either takes
     * the new value while still risky or is removed. Item X moving from risky "1" to safe "2"
     * drops the count from 4 to 3 and raises mFixCount from 0 to 1.
     */
    private synchronized void updateLocalConcerns(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        ArrayList<Bundle> resultModelList = bundle.getParcelableArrayList("listBundle");
        if (resultModelList == null || resultModelList.isEmpty()) {
            return;
        }

        try {
            for (int j = 0; j < resultModelList.size(); j++) {
                Bundle modelBundle = resultModelList.get(j);
                if (modelBundle == null) {
                    continue;
                }

                String result = modelBundle.getString("updatesetting");
                if (result != null && result.contains("success")) {
                    JSONObject jsonObject = new JSONObject(result);

                    String itemId = jsonObject.getString("id");
                    String current = jsonObject.getString("value");
                    if (itemId == null || itemId.isEmpty() || current == null || current.isEmpty()) {
                        continue;
                    }

                    for (int k = 0; k < mRiskList.size(); k++) {
                        FBScanItemData scanItemData = mRiskList.get(k);
                        if (scanItemData.getItemId() != null && scanItemData.getItemId().equals(itemId)) {
                            updateParsedPrivacySetting(itemId, current);
                            if (scanItemData.isRisk(current)) {
                                scanItemData.setCurrent(current);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Removing inside the index loop is followed at once by break, so
                                // no element is skipped.
                                mRiskList.remove(scanItemData);
                                mPrivacyConcernCount--;
                                mFixCount++;
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the stored scan JSON for one item with the helper for the current network; a blank
     * result keeps the old JSON. The new wrapper is saved with the current mPrivacyConcernCount as
     * the total.
     */
    private void updateParsedPrivacySetting(String itemId, String current) {
        if (itemId == null || current == null || itemId.isEmpty() || current.isEmpty()) {
            return;
        }

        try {
            JSONHelper jsonHelper = new JSONHelper();
            String newJsonData;
            if (mPageType == TYPE_FACEBOOK) {
                newJsonData = jsonHelper.updateScanJSON(mScanJson, itemId, current);
            } else {
                newJsonData = jsonHelper.updateTwitterScanJSON(mScanJson, itemId, current);
            }

            if (StringUtil.isNotBlank(newJsonData)) {
                mScanJson = newJsonData;
                JSONObject scanContent = new JSONObject();
                scanContent.put("FBPSE", new JSONObject(mScanJson));
                scanContent.put("fb_account", getAccount());
                scanContent.put("total", mPrivacyConcernCount);
                Logger.debug("update JSON");
                Logger.debug(scanContent.toString());
                updatePrivateResultMetaData(scanContent.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one change requested from the list through a handler message whose Bundle carries
     * "itemId", "itemValue" and, for Twitter, "password". Twitter clears its queue first so only
     * this item is applied.
     */
    private void updatePrivacySetting(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        String itemId = bundle.getString("itemId");
        String itemValue = bundle.getString("itemValue");
        String password = bundle.getString("password");
        try {
            if (mPageType == TYPE_FACEBOOK) {
                if (fbScanController == null) {
                    return;
                }
                FacebookScanController.ConfigSetting fbConfigSetting = fbScanController.new ConfigSetting(false);

                fbScanController.getBuilder().setState(fbConfigSetting)
                        .putParameter("itemId", itemId)
                        .putParameter("current", itemValue)
                        .addPageFinishedListener(new FacebookScanController.PageFinishedListener() {
                            @Override
                            public void onPageFinished(String url) {
                                Logger.verbose(url);
                            }
                        })
                        .addReceivedErrorListener(new FacebookScanController.ReceivedErrorListener() {
                            @Override
                            public void onReceivedError(int errorCode, String description, String failingUrl) {
                                Logger.info("facebook fix single onReceivedError...");
                                if (!checkNetworkStatus()) {
                                    showNetworkErrorDialog();
                                } else {
                                    showErrorDialog();
                                }
                            }
                        })
                        .launch();
            } else {
                if (mTwitterConfigModelList == null) {
                    mTwitterConfigModelList = new ArrayList<>();
                }
                mTwitterConfigModelList.clear();

                if (twScanController == null) {
                    return;
                }
                TwitterScanController.TwitterConfigSetting twitterConfigSetting =
                        twScanController.new TwitterConfigSetting(false);

                twScanController.getBuilder().setState(twitterConfigSetting)
                        .putParameter("itemId", itemId)
                        .putParameter("current", itemValue)
                        .putParameter("password", password)
                        .addPageFinishedListener(new TwitterScanController.PageFinishedListener() {
                            @Override
                            public void onPageFinished(String s) {
                                Logger.verbose(s);
                            }
                        })
                        .addReceivedErrorListener(new TwitterScanController.ReceivedErrorListener() {
                            @Override
                            public void onReceivedError(int errorCode, String description, String failingUrl) {
                                Logger.info("twitter fix single onReceivedError...");
                                if (!checkNetworkStatus()) {
                                    showNetworkErrorDialog();
                                } else {
                                    showErrorDialog();
                                }
                            }
                        })
                        .launch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one row with _id "1" in the provider for the current network: it inserts when the
     * query returns no rows and otherwise updates every row with the new content.
     */
    private void updatePrivateResultMetaData(String json) {
        if (mActivity == null) {
            return;
        }
        Logger.info("updated PrivateResultMetaData");
        Cursor cursor;
        ContentValues value;
        if (mPageType == TYPE_FACEBOOK) {
            cursor = mActivity.getContentResolver().query(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/facebook/private"), null, null, null, null);

            value = new ContentValues();
            value.put("_id", "1");
            value.put("content", json);
            boolean empty = cursor.getCount() == 0;
            cursor.close();
            if (empty) {
                mActivity.getContentResolver().insert(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/facebook/private"), value);
                return;
            }
            mActivity.getContentResolver().update(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/facebook/private"), value, null, null);
        } else {
            cursor = mActivity.getContentResolver().query(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/twitter/private"), null, null, null, null);
            value = new ContentValues();
            value.put("_id", "1");
            value.put("content", json);

            boolean empty = cursor.getCount() == 0;
            cursor.close();
            if (empty) {
                mActivity.getContentResolver().insert(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/twitter/private"), value);
                return;
            }
            mActivity.getContentResolver().update(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/twitter/private"), value, null, null);
        }
    }

    /**
     * Only a PrivacyScannerMainEntry host has the tab dot, so other hosts are skipped.
     */
    private void updateTabDot(boolean showDot) {
        FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof PrivacyScannerMainEntry)) {
            ((PrivacyScannerMainEntry) activity).showTabDot(mPageType, showDot);
        }
    }

    /**
     * mHandler must exist before onCreateView, because initView and initData give it to the notify
     * handlers, the controllers and the adapter.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler(this);
        mActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * isRunning is cleared and pending runnables removed first, so delayed work such as the
     * watchdog, the sign-out endings and the Twitter rescan cannot reach views that unbind is
     * about to release.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isRunning = false;
        mHandler.removeCallbacksAndMessages(null);
        TWJScriptNotifyHandler.setCallbackHandler(null);
        FBJScriptNotifyHandler.setCallbackHandler(null);
        if (mPageType == TYPE_TWITTER) {
            TwitterScanController.sTwitterLayoutState = TwitterLayoutState.UNKNOWN;
            if (mTwitterConfigModelList != null) {
                mTwitterConfigModelList.clear();
            }
        }
        mUnbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; a message for a collected
     * fragment is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<PrivacyResultFragment> reference;

        private MyHandler(PrivacyResultFragment fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PrivacyResultFragment fragment = reference.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                // Code 2 is dropped after a forced result; otherwise Twitter continues its queue
                // and Facebook finishes the update.
                case 2:
                    if (fragment.mIsAnimForceStop) {
                        return;
                    }
                    Bundle data = msg.getData();
                    if (fragment.mPageType == TYPE_TWITTER) {
                        fragment.checkAndConfigNewTwitterSettings(data);
                    } else {
                        fragment.updateFinish(data);
                    }
                    break;
                // The order matters: parseJson sets mScanJson, resetDataModel parses it into
                // mScanDataList, and reloadView builds the risk list from that.
                case 3:
                    if (fragment.mIsAnimForceStop) {
                        return;
                    }
                    if (fragment.mPageType == TYPE_FACEBOOK) {
                        PrivacyScannerMainEntry.firstEntryAfterStart = false;
                    }
                    fragment.parseJson(msg.getData());
                    fragment.resetDataModel();
                    fragment.reloadView();
                    fragment.resetWebViewUrl();
                    break;
                case MSG_CALCULATE_HEIGHT:
                    fragment.calculateFragHeight();
                    break;
                // Both single-item codes expect one change, clear the forced-stop flag so the
                // result is accepted, play the improving animation and then send the change.
                case MSG_IMPROVE_TWITTER_ONE:
                case MSG_IMPROVE_FACEBOOK_ONE:
                    FBJScriptNotifyHandler.setFixConcernsCount(1);
                    fragment.mIsAnimForceStop = false;
                    fragment.animRescan(1);
                    fragment.updatePrivacySetting(msg.getData());
                    break;
            }
        }
    }

    /**
     * Empty AnimatorListener, so each animation callback overrides only the events it needs.
     */
    private abstract class MyAnimListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
