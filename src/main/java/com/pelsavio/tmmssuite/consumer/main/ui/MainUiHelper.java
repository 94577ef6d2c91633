/*
 * Supports the main entry activity with its dialogs, rate and license prompts, and survey toasts.
 * createDialog builds a dialog for an integer ID, and code here asks the activity for dialogs by
 * such IDs through showDialog. showOrQueueDialog and onDialogDismissed keep server-error dialogs
 * to one on screen, with later requests waiting in a first-in, first-out list. Survey toasts and
 * the first-use license check are posted with delays, and their runnables check when they run that
 * release has not cleared the activity. Rate-prompt state lives in preferences and in the
 * saved-state bundle via saveState and restoreState.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.supporttool.deviceinfo.DeviceInfoReporter;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.ArrayList;
import java.util.List;

public class MainUiHelper {

    /**
     * Caps the survey toasts shown over this helper's life; scheduleSurveyToasts also posts
     * exactly this many.
     */
    private final int toastLimit = 3;
    private TmmsSuiteComMainEntry activity;
    /**
     * Every survey toast shown, kept so release can cancel any still on screen. The list is
     * created lazily on the first show.
     */
    private List<Toast> toasts;
    private ProgressDialog progressDialog = null;

    /**
     * True while a queued dialog is on screen. showOrQueueDialog sets it, and onDialogDismissed
     * clears it or hands it to the next pending action.
     */
    private boolean dialogShowing = false;
    /**
     * Actions waiting for the current dialog to go away, run oldest first. Each entry added here
     * is serverErrorAction, so every request made while one is showing queues another copy.
     */
    private List<Runnable> pendingDialogs = new ArrayList<Runnable>();
    /**
     * Static, so it is shared by every helper instance. The constructor resets it to false, and
     * while it is true showRateDialogIfNeeded does not start the rate screen.
     */
    private static boolean hasClickedLater;

    /**
     * Marks that this launch has already been counted toward the rate prompt. It is saved in the
     * bundle so a recreated activity does not count the same launch twice.
     */
    private boolean isOnLife = false;

    /**
     * The action queued by showOrQueueDialog; it shows dialog 1015, the server-unavailable message
     * built in createDialog.
     */
    private Runnable serverErrorAction = new Runnable() {

        @Override
        public void run() {
            activity.showDialog(1015);
        }

    };

    /**
     * Resets the static hasClickedLater, so a new instance forgets a "later" choice unless
     * restoreState brings it back.
     */
    public MainUiHelper(TmmsSuiteComMainEntry activity) {
        this.activity = activity;
        MainUiHelper.hasClickedLater = false;
    }

    /**
     * Survey toasts shown so far. It is never reset, so toastLimit bounds the total for this
     * instance.
     */
    private int toastCount = 0;

    protected final static void setHasClickedLater(boolean hasClickedLater) {
        MainUiHelper.hasClickedLater = hasClickedLater;
    }

    /**
     * Posts one survey toast after delay ms. It does nothing once release has cleared the activity
     * or when the activity has no handler.
     */
    private void scheduleSurveyToast(int delay) {
        if( activity == null || activity.getHandler() == null )
        	return;

        activity.getHandler().postDelayed(new Runnable() {
            public void run() {
                showSurveyToast();

            }
        }, delay);
    }

    private void startTransferLicense() {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), TransferLicense.class);
        activity.startActivity(intent);
    }

    /**
     * Cancels every toast shown so far; an exception from cancel is printed and ends the loop.
     */
    private synchronized void cancelToasts() {
        try {
            if (toasts != null && toasts.size() > 0) {
                for (Toast toast : toasts) {
                    toast.cancel();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void showSurveyToast() {
        // Checked again at run time because the toast is posted with a delay. A backgrounded or
        // released activity gets no toast, and no slot under the cap is used up.
        if (activity == null || activity.isRunning() == false
                || activity.isForeground() == false) {
            return;
        }

        if (toastCount >= toastLimit) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View myLayout = inflater.inflate(R.layout.survey_toast, null);
        View img_up_1 = (View) myLayout.findViewById(R.id.img_arrow_up_1);
        View img_up_2 = (View) myLayout.findViewById(R.id.img_arrow_up_2);

        // On devices with a hardware menu key the second arrow is hidden, otherwise the first, so
        // exactly one of the two arrow images stays visible.
        if (ViewConfiguration.get(activity).hasPermanentMenuKey()) {
            img_up_2.setVisibility(View.INVISIBLE);
        } else {
            img_up_1.setVisibility(View.INVISIBLE);
        }

        Toast msgToast = new Toast(activity);
        msgToast.setView(myLayout);
        msgToast.setDuration(Toast.LENGTH_SHORT);
        // Pins the toast to the top-right corner, 40 dp below the top edge.
        msgToast.setGravity(Gravity.TOP
                | Gravity.RIGHT, 0, ViewUtil
                .dpToPx(activity, 40.0F));
        msgToast.show();

        if (toasts == null) {
            toasts = new ArrayList<Toast>();
        }

        toasts.add(msgToast);
        toastCount++;
    }

    /**
     * Returns null for any ID not listed. Each button either only dismisses or also runs the side
     * effect shown in its listener.
     */
    protected Dialog createDialog(int id) {
        final Resources res = activity.getResources();
        Dialog2.AlertDialogBuilder builder = null;

        switch (id) {
            // "Not sure" turns off future prompts and chains to feedback dialog 1019. "Later" only
            // dismisses and leaves the preference unchanged, so the prompt can return on a later
            // qualifying launch.
            case 1017:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.recommend_rate_title)
                        .setMessage(res.getString(R.string.recommend_rate_content))
                        .setCancelable(true)
                        .setNegativeButton(R.string.not_sure,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AppPrefs.setNeverShowRateRecommend(true);
                                        activity.showDialog(1019);
                                    }})
                        .setNeutralButton(R.string.dialog_later,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }})
                        .setPositiveButton(R.string.yes_sure,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AppPrefs.setNeverShowRateRecommend(true);
                                        // "Yes" also turns off future prompts before opening the
                                        // store page to rate the app.
                                        activity.rateOnStore();
                                    }});
                break;
            // OK opens FeedbackActivity, with false as its second argument, before dismissing.
            case 1019:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.provide_feedback_title)
                        .setMessage(res.getString(R.string.provide_feedback_content))
                        .setCancelable(true)
                        .setNegativeButton(R.string.no_thanks,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }})
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FeedbackActivity.start(activity, false);
                                        dialog.dismiss();
                                    }});
                break;
            // "Yes" switches log collection mode off and broadcasts a send request limited to this
            // package with the "General" code. "No" or cancelling backs up the cache file with
            // code 102 instead.
            case 1018:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.send_crash_log_title)
                        .setMessage(res.getString(R.string.send_crash_log_msg))
                        .setCancelable(true)
                        .setPositiveButton(R.string.scanning_back_dialog_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogCollector.setCollectMode(false);
                                        Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK");
                                        intent.putExtra(DeviceInfoReporter.tCodeKey, "General");
                                        intent.setPackage(activity.getPackageName());
                                        activity.sendBroadcast(intent);
                                        dialog.dismiss();
                                    }})
                        .setNegativeButton(R.string.scanning_back_dialog_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        new LogCollector(activity)
                                                .backupCacheFile(102);
                                    }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                new LogCollector(activity)
                                        .backupCacheFile(102);
                            }});
                break;
            // Dialogs 1013, 1011 and 1012 differ only in their message, and their OK buttons just
            // dismiss.
            case 1013:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_service_unreach_msg)
                        .setCancelable(true).setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }});
                break;
            case 1011:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_unsupport_msg)
                        .setCancelable(true).setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }});
                break;
            case 1012:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.in_app_billing_unsupport_title)
                        .setMessage(R.string.in_app_billing_noservice_msg)
                        .setCancelable(true).setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }});
                break;
            case 1010:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.network_error)
                        .setMessage(res.getString(R.string.create_account_server_unreachable))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // OK advances the dialog queue through onDialogDismissed, so a
                                    // server-error dialog waiting behind this one is shown next.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onDialogDismissed();
                                    }});
                break;
            // The support link is built from "Service" and "SV1" and is hidden when no network is
            // connected.
            case 1015:
                View v = activity.getLayoutInflater().inflate(R.layout.ikb_dialog_message,
                        null);
                TextView tvMsg = (TextView) v.findViewById(R.id.tv_dialog_message);
                SupportDetailLink contactUsLink = (SupportDetailLink) v
                        .findViewById(R.id.ikb_support_link);
                String serUnavaUrl = IkbUrlBuilder.buildIkbUrl(
                        activity,
                        "Service",
                        "SV1");
                tvMsg.setText(R.string.server_unavailable_msg);
                contactUsLink.setSupportURL(serUnavaUrl);
                ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no default network, so both the
                // null case and the disconnected case hide the link.
                if (networkInfo == null || !networkInfo.isConnected()) {
                    contactUsLink.setVisibility(View.GONE);
                }
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.server_unavailable_title)
                        .setView(v)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }});
                break;
            case 1009:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.upgrade_needed)
                        .setMessage(res.getString(R.string.upgrade_needed_desc))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }});
                break;
            // Dialogs 1021 and 1020 both open TransferLicense on Next and differ only in their
            // text.
            case 1021:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.available_license_popup_title)
                        .setMessage(R.string.available_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startTransferLicense();
                                        dialog.dismiss();
                                    }})
                        .setNegativeButton(R.string.cancel_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }})
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                // Returning true consumes every key, so Back dismisses without
                                // firing a cancel, and every other key is swallowed.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        });
                break;
            case 1020:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setTitle(R.string.transfer_license_popup_title)
                        .setMessage(R.string.transfer_license_popup_content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.next,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startTransferLicense();
                                        dialog.dismiss();
                                    }})
                        .setNegativeButton(R.string.cancel_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }})
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                // Same key handling as dialog 1021: Back dismisses, and every key
                                // is consumed.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        });
                break;
            // The message depends on ProviderConfig.isCESSP2(), and OK hands the activity to
            // LicenseFacade.handleThreatScanLapse before dismissing.
            case 1008:
                builder = new Dialog2.AlertDialogBuilder(activity)
                        .setMessage(res.getString(ProviderConfig.isCESSP2() ? R.string.license_expired4cessp : R.string.license_expired))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LicenseFacade.handleThreatScanLapse(activity);
                                        dialog.dismiss();
                                    }});
                break;
            default:
                return null;
        }

        // builder is non-null here because every listed case assigns it and any other ID has
        // already returned null.
        return builder.create();
    }

    /**
     * Cancels the toasts and drops the activity. Survey-toast and license-check runnables posted
     * earlier still run, but return early once they see it null.
     */
    public void release() {
        cancelToasts();
        activity = null;
    }

    /**
     * Posts toastLimit toasts at 500, 1000 and 1500 ms. Because of the cap in showSurveyToast,
     * calling this again after all three have shown adds none.
     */
    public void scheduleSurveyToasts() {
        for (int i = 1; i < (toastLimit + 1); i++) {
            scheduleSurveyToast(i * 500);
        }
    }

    /**
     * These keys must match the ones read in restoreState.
     */
    protected void saveState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("IS_ON_LIFE", isOnLife);
        savedInstanceState.putBoolean("HAS_CLICK_LATER", hasClickedLater);
    }

    /**
     * Acts only on first use. After 20 s, if the activity still runs, it fetches the license
     * information and shows or queues the server-error dialog when bizType is empty.
     */
    protected void scheduleLicenseCheck(Handler handler) {
        if (AppPrefs.getFirstUse()) {
            Logger.log("MainUIHelper", "is first use");

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (activity == null || !activity.isRunning()) {
                        return;
                    }

                    NetworkJobManager.LicenseInformation licenseStatus = (NetworkJobManager.LicenseInformation) LicenseFacade
                            .invokeAdapterOp(new Object[] { activity
                                    .getApplicationContext() });
                    Logger.log("MainUIHelper", "licenseStatus.bizType: " + licenseStatus.bizType);
                    if (TextUtils.isEmpty(licenseStatus.bizType)) {
                        showOrQueueDialog();
                    }
                }
            }, 20000);
        }
    }

    /**
     * Starts the rate screen on qualifying launch counts, and only when the prompt is not turned
     * off, this is not the first use, the provider allows rating or has feature B disabled, and
     * "later" was not chosen.
     */
    protected void showRateDialogIfNeeded() {
        if (!AppPrefs.getNeverShowRateRecommend()) {
            // shown on launch 5, 12, 22, 42 and every tenth launch after 42
            int showRateTimes = AppPrefs.getLaunchTime();

            // The count is raised once per instance. For example, a stored 11 becomes 12 on the
            // first call and the prompt can show; later calls in the same instance read 12 again
            // and meet the same condition.
            if (!isOnLife) {
                // raise 1
                AppPrefs.setLaunchTime(++showRateTimes);
                isOnLife = true;
            }

            // Worked example: 52 qualifies since (52 - 42) % 10 == 0, while 47 does not.
            if ((showRateTimes == 5
                    || showRateTimes == 12
                    || showRateTimes == 22 || showRateTimes == 42
                    || ((showRateTimes > 42) && ((showRateTimes - 42) % 10 == 0)))
                    && !AppPrefs.getFirstUse()) {

                if (ProviderConfig.isRatingSupported()
                        || ProviderConfig.isFeatureBDisabled()) {
                    if (!hasClickedLater) {
                        Logger.log("MainUIHelper", "-----show rate dialog");
                        Intent intent = new Intent(activity, RateDialogActivity.class);
                        // If a RateDialogActivity is already in the task, the activities above it
                        // are cleared instead of another being stacked on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("rate_extra_from",
                                "FromAuto");
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    protected void onResume() {

    }

    protected void restoreState(Bundle savedInstanceState) {
        // The bundle is null on a fresh start, which leaves the fields as they are; a missing key
        // reads as false.
        if (savedInstanceState != null) {
            isOnLife = savedInstanceState.getBoolean("IS_ON_LIFE");
            hasClickedLater = savedInstanceState.getBoolean("HAS_CLICK_LATER");
        }
    }

    /**
     * Shows the server-error dialog now if none is showing, otherwise queues it. The flag is set
     * before the action runs, so a request made meanwhile queues.
     */
    protected void showOrQueueDialog() {
        Logger.log("MainUIHelper", "isShowingDialog " + dialogShowing);

        if (dialogShowing) {
            pendingDialogs.add(serverErrorAction);
            Logger.log("MainUIHelper", "waiting");
        } else {
            dialogShowing = true;
            serverErrorAction.run();
            Logger.log("MainUIHelper", "is showing " + serverErrorAction.toString());
        }
    }

    /**
     * Clears the flag, then takes the oldest queued action off the queue and shows it, if there is one.
     */
    public void onDialogDismissed() {
        dialogShowing = false;
        if (!pendingDialogs.isEmpty()) {
            // The flag is set again before the next action runs, so requests made meanwhile still
            // queue behind it.
            dialogShowing = true;
            pendingDialogs.remove(0).run();
        }
    }

    protected void dismissProgressDialog() {
        // The reference is cleared even when dismiss throws, so a repeated call does nothing.
        if (progressDialog != null) {
            Logger.log("MainUIHelper", "dismiss progress dialog");
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ex) {
                progressDialog = null;
            }
        }
    }
}
