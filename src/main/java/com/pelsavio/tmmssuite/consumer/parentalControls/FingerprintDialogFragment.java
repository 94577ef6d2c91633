/*
 * Shows a fingerprint unlock dialog for a caller-supplied source package and reports the outcome
 * to a Handler. init must store the Handler and source before the dialog is shown, because
 * onCreateView reads the source to build its texts. startListening installs a listener on the
 * shared FingerprintHelper singleton and starts authentication. Success sends message 4 and
 * lockout sends message 3. A failed scan shakes the title and may broadcast a snapshot request.
 * Every dismissal path goes through dismissIfSafe, which first detaches the listener and then
 * dismisses only while the fragment is attached, resumed and its state is not saved.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class FingerprintDialogFragment extends DialogFragment {

    //region variables
    private Button cancelButton;
    /**
     * Receives message 4 on success and message 3 on lockout; the listener uses it without a null
     * check, so init must run before startListening.
     */
    private Handler callbackHandler;
    private TextView titleText = null;
    private TextView hintText;
    /**
     * Five translationX keyframes for the shake; computeShake fills them, and the last stays 0 so
     * the title comes back to rest.
     */
    private float[] shakeOffsets = new float[5];
    private String source;
    private int lockType;
    private String appName;
    /**
     * True from onSaveInstanceState until the next onStart; dismissIfSafe skips dismiss() in that
     * window, when a fragment transaction is not allowed.
     */
    private boolean instanceSaved = false;
    /**
     * Millisecond time of the last snapshot broadcast; starting at 0 lets the first qualifying
     * failure pass the 10-second spacing check.
     */
    private long lastSnapTime;
    /**
     * Counts failed scans for this fragment instance and is reset to 0 on success; reportFailure
     * uses it to pick every Nth failure.
     */
    private int failCount;

    //endregion

    //region constructors

    public static FingerprintDialogFragment newInstance() {
        return new FingerprintDialogFragment();
    }

    //endregion

    //region Private methods

    private void setupViews(View view) {
        // The shake offsets depend on screen density, so they are computed here once the fragment
        // has an activity.
        computeShake();
        String alternateName = PackageUtils.getAppName(source);

        // getDialog() is already set at this point because DialogFragment builds its dialog before
        // it inflates the content view.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        // Only ACTION_DOWN consumes the back key; ACTION_UP has no break and falls
                        // through to default, which returns false.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            dismissIfSafe();
                            cancelAuth();
                            return true;
                        }
                    }

                    default: {
                        return false;
                    }
                }
            }
        });

        cancelButton = (Button) view.findViewById(R.id.btn_cancel_fingerprint);
        // Cancelling the helper and dismissing both happen here as on the back key, only in the
        // opposite order; either way dismissIfSafe clears the listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAuth();
                dismissIfSafe();
            }
        });

        titleText = (TextView) view.findViewById(R.id.tv_fingerprint_unlock_title);
        hintText = (TextView) view.findViewById(R.id.tv_fingerprint_unlock_hint);
        // 0, 1 and 2 select account password, pattern and PIN wording in updateTexts and
        // showFailure; any other value leaves the hint as the layout defines it.
        lockType = AppPrefs.getAppLockPasswordType();

        // The three built-in source ids map to feature titles; any other value, null included,
        // uses the package's app name, which is looked up even when it is not used.
        if (source != null && source.equals("com.pelsavio.tmms.self")) {
            appName = getActivity().getResources().getString(com.pelsavio.trendvpn.R.string.app_name);
        }
        else if (source != null && source.equals("com.pelsavio.tmms.pc")) {
            appName = getActivity().getResources().getString(R.string.parental_controls);
        }
        else if (source != null && source.equals("com.pelsavio.tmms.ldp")) {
            appName = getActivity().getResources().getString(R.string.antitheft_title);
        }
        else {
            appName = alternateName;
        }

        updateTexts();
    }

    private void updateTexts() {
        cancelButton.setText(getActivity().getResources().getString(R.string.cancel_button));
        // The title format takes appName as its only argument; the detail format below takes
        // appName followed by the name of the fallback unlock method.
        titleText.setText(String.format(getActivity().getResources().getString(R.string.fingerprint_unlock_title), appName));
        switch (lockType) {
            case 0: {
                hintText.setText(String.format(getActivity().getResources().getString(R.string.fingerprint_unlock_detail),
                        appName, getActivity().getResources().getString(R.string.account_password)));
                break;
            }

            case 1: {
                hintText.setText(String.format(getActivity().getResources().getString(R.string.fingerprint_unlock_detail),
                        appName, getActivity().getResources().getString(R.string.pattern)));
                break;
            }

            case 2: {
                hintText.setText(String.format(getActivity().getResources().getString(R.string.fingerprint_unlock_detail),
                        appName, getActivity().getResources().getString(R.string.pincode)));
                break;
            }

            default:
                break;
        }
    }

    private void showFailure() {
        // After a failure the cancel button is relabelled to close, although it still runs the
        // same cancel-and-dismiss handler.
        cancelButton.setText(getActivity().getResources().getString(R.string.close));
        titleText.setText(R.string.fingerprint_not_recognized);
        switch (lockType) {
            case 0: {
                hintText.setText(String.format(getActivity().getResources().getString(R.string.fingerprint_try_again),
                        getActivity().getResources().getString(R.string.account_password)));
                break;
            }

            case 1: {
                hintText.setText(String.format(getActivity().getResources().getString(R.string.fingerprint_try_again),
                        getActivity().getResources().getString(R.string.pattern)));
                break;
            }

            case 2: {
                hintText.setText(String.format(getActivity().getResources().getString(R.string.fingerprint_try_again),
                        getActivity().getResources().getString(R.string.pincode)));
                break;
            }

            default:
                break;
        }

        // Plays the offsets computed by computeShake in sequence on the title's translationX.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(titleText, "translationX", shakeOffsets);
        objectAnimator.start();
    }

    /**
     * Builds alternating, shrinking offsets: each step subtracts a tenth of the current value
     * times the index, then flips the sign. At 10dp = 30px (density 3) the results are -30, 27,
     * -21.6, 15.12 and then 0.
     */
    private void computeShake() {
        float bias = ViewUtil.dpToPx(getActivity(), 10);
        for (int i = 0; i < shakeOffsets.length - 1; ++i) {
            bias -= (bias / 10f) * i;
            bias *= -1;
            shakeOffsets[i] = bias;
        }

        shakeOffsets[shakeOffsets.length - 1] = 0;
    }

    private void reportFailure() {
        failCount++;
        // The preference holds N as a string; with N = 3, failures 3, 6, 9 and so on qualify for a
        // snapshot.
        int incorrectPW = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
        Long timeNow = System.currentTimeMillis();
        Logger.info("unLockNum:" + failCount);
        // All four checks must hold: an Nth failure, more than 10 seconds since the last snapshot,
        // the snoop camera switch on, and a source that is not a self-lock package.
        if (failCount % incorrectPW == 0
                && timeNow - lastSnapTime > 10 * 1000
                && AppPrefs.getSnoopCameraSwitchStatus()
                && !SelfLockChecker.isSelfLockPackage(source)) {
            //take a snapshot
            Intent snapIntent = new Intent();
            // The broadcast carries the source package as SnapReason; lastSnapTime is updated only
            // when a broadcast is actually sent.
            snapIntent.setAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
            snapIntent.putExtra("SnapReason", source);
            getContext().sendBroadcast(snapIntent);
            lastSnapTime = timeNow;
        }
    }

    //endregion

    //region Public methods
    public void init(Handler callbackHandler, String source) {
        this.callbackHandler = callbackHandler;
        this.source = source;
    }

    /**
     * The listener is cleared before the guard, so no further callbacks reach this fragment even
     * when the dismissal itself is skipped.
     */
    public void dismissIfSafe() {
        FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance();
        fingerprintHelper.setListener(null);
        if (instanceSaved || (!isAdded()) || (!isResumed())) {
            return;
        }

        dismiss();
    }

    public void startListening() {
        FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance();
        // Replaces whatever listener the shared helper held before; the helper keeps one listener,
        // and dismissIfSafe clears it.
        fingerprintHelper.setListener(new FingerprintHelper.FingerprintListener() {
            @Override
            public void onFingerprintFailed() {
                // Failures that arrive while the fragment is detached or paused are ignored
                // entirely, so they neither update views nor count toward snapshots.
                if (!isAdded() || !isResumed()) {
                    return;
                }

                showFailure();
                reportFailure();
            }

            @Override
            public void onError(int errorCode, CharSequence errString) {
                // Lockout closes the dialog and reports message 3; error code -1 cancels and
                // closes without a message; any other error leaves the dialog open.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    dismissIfSafe();
                    callbackHandler.sendEmptyMessage(3);
                } else if (errorCode == -1) {
                    cancelAuth();
                    dismissIfSafe();
                }
            }

            @Override
            public void onHelp(int helpCode, CharSequence helpString) {

            }

            @Override
            public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Resetting the count means a later failure run starts counting toward the Nth
                // snapshot from zero again.
                failCount = 0;
                dismissIfSafe();
                callbackHandler.sendEmptyMessage(4);
            }
        });

        fingerprintHelper.authenticate(false);
    }

    public void cancelAuth() {
        FingerprintHelper fingerprintHelper = FingerprintHelper.getInstance();
        fingerprintHelper.cancel();
    }
    //endregion

    //region Lifecycle methods
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_unlock_layout, container, false);
        setupViews(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the point after which dismissIfSafe must not call dismiss().
        instanceSaved = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here because the fragment is visible again and dismissal is allowed.
        instanceSaved = false;
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        // A transparent background plus a window sized to the full display lets the layout, not
        // the dialog frame, decide what is drawn.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        display.getMetrics(outMetrics);
        layoutParams.width = outMetrics.widthPixels;
        layoutParams.height = outMetrics.heightPixels;

        // Plain assignment replaces any flags the window already had with exactly these three.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                ;
        layoutParams.windowAnimations = R.style.Fingerprint_Dialog;
        // The dim strength applies because FLAG_DIM_BEHIND is set above.
        layoutParams.dimAmount = 0.6f;
        dialogWindow.setAttributes(layoutParams);
    }


    //endregion
}
