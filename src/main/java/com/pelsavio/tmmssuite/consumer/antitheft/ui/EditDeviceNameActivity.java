/*
 * Lets the user rename the device: Save rejects an empty name or a missing network connection,
 * otherwise starts the rename through NetworkJobManager and shows a progress dialog. The result
 * arrives as a broadcast with a succ or erro action, handled by the receiver registered in
 * onCreate both locally and system-wide. On succ the receiver stores the new name, sets result 200
 * and finishes; any other action shows the network error dialog. newDeviceName carries the typed
 * name from onClick to the receiver, and onDestroy undoes both registrations.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.uicomponent.Dialog2;

public class EditDeviceNameActivity extends TrackedActivity {

    private static final String TAG = LogTagUtil.getTag(EditDeviceNameActivity.class);
    EditText deviceNameEdit;
    Context context;
    NetworkJobManager networkJobManager;
    ProgressDialog progressDialog = null;

    /**
     * Captured on Save; the receiver stores it only after the succ broadcast, so the locally kept
     * name changes only on a reported success.
     */
    String newDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_device_name);
        getSupportActionBar().setTitle(getString(R.string.edit_device_name));

        context = getApplicationContext();
        networkJobManager = NetworkJobManager.getInstance(getApplicationContext());
        deviceNameEdit = ((EditText) findViewById(R.id.ed_device_name));
        String name = networkJobManager.getDeviceName();
        if (!TextUtils.isEmpty(name)) {
            deviceNameEdit.setText(name);
            // Places the cursor after the existing name.
            deviceNameEdit.setSelection(name.length());
        }
        ((TextView) findViewById(R.id.ldp_link)).setText("www.pelsavio.com/LostDevice");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.UpdateDeviceInfoRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.UpdateDeviceInfoRequest.erro");
        // Only intents carrying the package name as a category match this filter.
        filter.addCategory(getPackageName());
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        // Registered both locally and with the context, so a result sent either way reaches the
        // same receiver; onDestroy must undo both.
        registerReceiver(resultReceiver, filter);

    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure while dismissing is ignored so the result is still handled.
            try {
                dismissProgressDialog();
            } catch (Exception e) {
            }
            // Any action other than succ, including erro, is shown as a network error.
            if (intent.getAction().equals("com.pelsavio.tmmssuite.UpdateDeviceInfoRequest.succ")) {
                networkJobManager.setDeviceName(newDeviceName);
                // Result code 200 with the launching intent tells the caller the rename succeeded.
                EditDeviceNameActivity.this.setResult(200, getIntent());
                finish();
            } else {
                showDialog(NETWORK_ERROR);
            }
        }
    };

    private void showProgressDialog() {
        // Only one progress dialog exists at a time; a repeated Save while waiting does not create
        // another.
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // Cancelling the wait closes the screen without waiting for the result broadcast.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                EditDeviceNameActivity.this.finish();
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    EditDeviceNameActivity.this.finish();
                }
                // Returning false lets the key still reach the dialog's default handling.
                return false;
            }
        });
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                // Reset to null on both paths so the next showProgressDialog builds a fresh
                // dialog.
                progressDialog = null;
            } catch (Exception ex) {
                progressDialog = null;
            }
        }
    }

    /**
     * Handles Save and Cancel by view id; it returns true for every id.
     */
    public boolean onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                newDeviceName = deviceNameEdit.getText().toString();
                // TextUtils.isEmpty checks only for no characters, so a name of only spaces
                // passes.
                if (TextUtils.isEmpty(newDeviceName)) {
                    showDialog(ENPTY_ERROR);
                    break;
                }
                if (!isNetworkConnected(context)) {
                    showDialog(NETWORK_ERROR);
                    break;
                }
                networkJobManager.startUpdateDisplayName(false, newDeviceName);
                showProgressDialog();
                break;
            case R.id.cancel:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Dialog2.AlertDialogBuilder builder = null;
        switch (id) {
            case ENPTY_ERROR:
                builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.device_name_cannot_null)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            case NETWORK_ERROR:
                builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.unable_contact_tm)
                        .setMessage(R.string.unable_connect_internet)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back or search on the network error dialog finishes the whole
                                // activity, not just the dialog.
                                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ||
                                        event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    EditDeviceNameActivity.this.finish();
                                    return true;
                                }
                                return false;
                            }
                        });
                break;
            default:
                break;
        }
        if (null != builder) {
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Dialog ids for showDialog and onCreateDialog; they must stay distinct.
     */
    private static final int NETWORK_ERROR = 10031;
    private static final int ENPTY_ERROR = 10032;

    /**
     * Returns true only for a connected active network; no ConnectivityManager or no active
     * network counts as offline.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            boolean connected = ni.isConnected();
            Logger.error(TAG, "Netowrk status is " + connected);
            return connected;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        unregisterReceiver(resultReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses any waiting dialog and finishes at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissProgressDialog();
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
