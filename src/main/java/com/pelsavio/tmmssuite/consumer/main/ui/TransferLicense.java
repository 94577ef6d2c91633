/*
 * Shows the licenses and seats a user can transfer, and carries out the transfer the user picks.
 * It learns the results from broadcast replies, not from return values. onCreate registers the
 * receiver, starts a one-minute timeout and a progress dialog, then asks NetworkJobManager for the
 * list using the GK_KEY extra. The receiver stops the timer and the dialog, then either fills the
 * grouped list or shows an error. Tapping a device row opens its URL if it has one; otherwise it
 * asks for confirmation and starts the transfer job, which replies to the same receiver.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.TransferableDeviceInfo;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TransferLicense extends TrackedActivity{
	private static final String TAG = LogTagUtil.getTag(TransferLicense.class);

    /**
     * Holds the pending timeout. It is started before each network job and cancelled by any
     * broadcast reply, by onDestroy, or by cancelTimeoutTimer, which also sets it to null.
     */
    CountDownTimer timeoutTimer = null;  
    ProgressDialog progressDialog = null;
    
	/**
	 * Set from the GK_KEY extra and used only for the list request.
	 */
	private String gkKey = "";
   
	private ItemAdapter adapter;
    private ListView listView = null;
    /**
     * Backs the adapter directly and holds the header and device rows in display order;
     * showDevices appends to it and then notifies the adapter.
     */
    private List<ListItem> items = new ArrayList<ListItem>();
    
    private Drawable addDeviceIcon;
    private Drawable desktopIcon;
    private Drawable mobileIcon;
    
    private NetworkJobManager jobManager;
	
	/**
	 * Handles the four success and error actions that registerActionReceiver registers.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			// Any delivery ends the wait, even one without an action, so the progress dialog and
			// the timeout are cleared before the action is checked.
			dismissProgressDialog();
			cancelTimeoutTimer();
			
			if (intent == null || intent.getAction() == null)
				return;
			
			String action = intent.getAction();
			Logger.debug(TAG, "Receive: " + action);
			
			if (action.equals("com.pelsavio.tmmssuite.ExtGetTransferLicenseListRequest.succ")) {
				JobResult job = JobResult.getJobResult(intent.getExtras());
				
				if (job == null) {
					return;
				}
				
				// A successful list request carries an array of TransferableDeviceInfo in
				// job.result.
				TransferableDeviceInfo[] devices = (TransferableDeviceInfo[]) job.result;
				showDevices(devices);
				
			} else if (action.equals("com.pelsavio.tmmssuite.ExtGetTransferLicenseListRequest.erro")) {
			    // List errors pass true, so closing the error dialog also closes this screen,
			    // since there is no list to show.
			    int err = getErrorCode(intent) ; 
			    showErrorDialog(err, true);
				
			} else if (action.equals("com.pelsavio.tmmssuite.ExtTransferLicenseRequest.succ")) {
				// After a successful transfer, the main entry screen opens, a toast confirms the
				// update, and this activity finishes.
				Intent mainIntent = new Intent(TransferLicense.this, TmmsSuiteComMainEntry.class); 
				startActivity(mainIntent);
				
				Toast.makeText(TransferLicense.this.getApplicationContext(), getString(R.string.subscription_updated), Toast.LENGTH_LONG).show();
				finish();
			} else if (action.equals("com.pelsavio.tmmssuite.ExtTransferLicenseRequest.erro")) {
				int err = getErrorCode(intent);
				// Transfer errors pass false, so the user stays on the list and can pick again.
				showErrorDialog(err, false);
			}
		}
	};

	/**
	 * Returns the integer stored in job.result of the error broadcast, or 0 when the extras hold
	 * no JobResult; showErrorDialog then treats 0 as a connection failure.
	 */
	private int getErrorCode(Intent intent) {
	    JobResult job = JobResult.getJobResult(intent.getExtras());
	    if (job == null) {
	        return 0;
	    }
	    
        int err = (Integer) job.result;
        Logger.debug(TAG, "err:" + err);
        
        return err;
    }
	   /**
	    * Chooses the message by error code. Any code below 90,000,000, such as 0 or 12345, is
	    * shown as a connection failure, and 98000007 as server unavailable; both go through
	    * showMessageDialog. Every other code, such as 98000010, gets its own dialog with an HTML
	    * message holding the help link and the code itself, and the method returns early.
	    */
	   private void showErrorDialog(int errorCode, final boolean cancelTransfer) {
	        String message = null;
	        String title = null;
	        if ( errorCode < 9 * 10000000) {
	            title = getString(R.string.unable_contact_tm); 
	            message = getString(R.string.unable_connect_internet_2);
	        } else if( errorCode == 98000007) {
	            title = getString(R.string.unable_contact_tm); 
	            message = getString(R.string.server_unavailable_msg);
	        } else {
	            
	            View parentLayout = getLayoutInflater().inflate(R.layout.iap_dialog_message, null);
	            TextView tvMsg = (TextView) parentLayout.findViewById(R.id.tv_dialog_message);
	            String errText = String.format(getResources().getString(R.string.transfer_error), 
	                    HelpActivity.buildHelpUrl(this), errorCode);
	            // LinkMovementMethod makes the link in the HTML text tappable.
	            tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
	            tvMsg.setText(Html.fromHtml(errText));

	            new AlertDialogBuilder(this)
	                    .setTitle(R.string.unable_to_continue)
	                    .setView(parentLayout)
	                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
	                            if (cancelTransfer) {
	                                finish();
	                            }
	                        }
	                    })
	                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
	                        @Override
	                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                            // The dialog is not cancelable, so Back is handled here: it
	                            // dismisses the dialog and, for list errors, also closes the
	                            // activity.
	                            if (keyCode == KeyEvent.KEYCODE_BACK) {
	                                dialog.dismiss();
	                                if (cancelTransfer) {
	                                    finish();
	                                }
	                                return true;
	                            } else {
	                                return false;
	                            }
	                        }
	                    }).setCancelable(false).create().show();
	            return;
	        }
	        // Reached only for the two fixed-message cases.
	        showMessageDialog(title, message, cancelTransfer);
        }
	   /**
	    * Shows a dialog that cannot be cancelled; OK or Back closes the activity when
	    * cancelTransfer is true. Nothing is shown when isRunning() is false, and exceptions from
	    * building or showing the dialog are only printed.
	    */
	   private void showMessageDialog(String title,final String message,final boolean cancelTransfer) {
		   if (!isRunning()) {
			   return;
		   }
		   try {
			   AlertDialogBuilder builder = new AlertDialogBuilder(this);
			   builder.setTitle(title)
			   .setMessage(message)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   if (cancelTransfer) {
						   finish();
					   }
				   }
			   })
			   .setOnKeyListener(new DialogInterface.OnKeyListener() {
				   @Override
				   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					   if (keyCode == KeyEvent.KEYCODE_BACK) {
						   dialog.dismiss();
						   if (cancelTransfer) {
							   finish();
						   }
						   return true;
					   } else {
						   return false;
					   }
				   }
			   });
			   builder.setCancelable(false);
			   builder.create().show();
		   } catch(Exception e) {
			   e.printStackTrace();
		   }
	   }
	   
	/**
	 * Sorts the devices with DisplayComparator and inserts a header row before each group. Devices
	 * for which isTiLicense() is true are grouped by Serial, the others by ProductName. For
	 * example, sorted entries (A, SN1), (A, SN1), (B, SN2), all with isTiLicense true, give header
	 * A/SN1, two rows, header B/SN2, one row. Null or empty input leaves the list unchanged.
	 */
	private void showDevices(TransferableDeviceInfo[] devices) {
		if (devices == null || devices.length == 0)
			return;

		// Arrays.asList is backed by the array, so the sort reorders the array in place.
		List<TransferableDeviceInfo> deviceList = Arrays.asList(devices);
		if (deviceList.size() > 0) {
			Collections.sort(deviceList, new TransferableDeviceInfo.DisplayComparator());
			String sameEdition = null;
			String sameSerial = null;
			for (int i = 0; i < deviceList.size(); ++i) {
				TransferableDeviceInfo info = deviceList.get(i);
				// Called before Serial and ProductName are compared with equals below.
				info.makeSureStringNotNull();
				
				boolean needGroupTag = false;
				// Both trackers are null before the first header, so the first device always gets
				// a header.
				if (TextUtils.isEmpty(sameEdition) && TextUtils.isEmpty(sameSerial)) {
					needGroupTag = true;
				}
				if (info.isTiLicense() && !info.Serial.equals(sameSerial)) {//新的SN的item
				    needGroupTag = true;
				}
				if (!info.isTiLicense() && !info.ProductName.equals(sameEdition)) {
				    needGroupTag = true;
				}
				
				if (needGroupTag) {
					// The header keeps the serial only for isTiLicense entries; getView hides the
					// serial line when it is null.
					items.add(new ListItem(true, new GroupTag(info.ProductName, info.isTiLicense() ? info.Serial : null)));
					// The trackers change only when a header is added, so each device is compared
					// with its group's header, not with the row before it.
					sameEdition = info.ProductName;
					sameSerial = info.Serial;
				}
				
				items.add(new ListItem(false, info));
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void registerActionReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.pelsavio.tmmssuite.ExtGetTransferLicenseListRequest.succ");
		iFilter.addAction("com.pelsavio.tmmssuite.ExtGetTransferLicenseListRequest.erro");
		iFilter.addAction("com.pelsavio.tmmssuite.ExtTransferLicenseRequest.succ");
		iFilter.addAction("com.pelsavio.tmmssuite.ExtTransferLicenseRequest.erro");
		// The category limits delivery to intents tagged with this package name.
		iFilter.addCategory(this.getPackageName());

		// unregisterActionReceiver must pick the same channel that ViewUtil.useLocalBroadcast()
		// selects here.
		if (ViewUtil.useLocalBroadcast()) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, iFilter);			
		} else {
			registerReceiver(receiver, iFilter);
		}
	}
	
	private void unregisterActionReceiver() {
		// Failures are ignored, for example when the receiver was never registered.
		try {
			if (ViewUtil.useLocalBroadcast()) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			} else {
				unregisterReceiver(receiver);			
			}
		} catch (Exception e) {
		}
	}
	
    /*** start timeout timer, which will dismiss the progressdialog and show an error dialog ***/
    private void startTimeoutTimer() {
        // Only onFinish does anything; ticks are empty. If no reply arrives within 60,000 ms, the
        // progress dialog is removed and a connection error is shown, and its OK or Back closes
        // the activity.
        int time = 60000; // 1 minute
        int step = 1000;
        timeoutTimer = new CountDownTimer(time, step) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Logger.info(TAG, "timeout when load transfer license page");
                dismissProgressDialog();
                showMessageDialog(getString(R.string.unable_contact_tm), getString(R.string.unable_connect_internet_2), true);
    
            }
        };
        timeoutTimer.start();
    }
    
    private void cancelTimeoutTimer() {
        try {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        }   catch (Exception e) {}
    }

    /**
     * Returns at once if a dialog is already showing, so a second request reuses it.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        Logger.info(TAG, "showProgressDlg");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        // Cancelling the wait, for example with Back, finishes the activity rather than leaving an
        // empty list on screen.
        progressDialog.setCancelable(true);
        
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {              
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    private void dismissProgressDialog() {
        Logger.info(TAG, "dismissProgressDlg");
         if (progressDialog != null && progressDialog.isShowing()) {
             try {
                 progressDialog.dismiss();  
                 progressDialog = null;
             } catch (Exception e) {              
             }
         }
    }
    
    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        Logger.info(TAG, "onCreate");
        setContentView(R.layout.transfer_license);
        getSupportActionBar().setTitle(getString(R.string.transfer_license_popup_title));

        ViewUtil.initActivity(this);
        Intent i = getIntent();
        // Null if the extra is absent; it is passed on as it is.
        gkKey = i.getStringExtra("GK_KEY");
        jobManager = NetworkJobManager.getInstance(this);
        adapter = new ItemAdapter(this, items);
        listView = (ListView)findViewById(R.id.transferablelist);
        listView.setDividerHeight(0);
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
        
        addDeviceIcon = getResources().getDrawable(R.drawable.ico_add_device);
        desktopIcon = getResources().getDrawable(R.drawable.ico_device_desktop);
        mobileIcon = getResources().getDrawable(R.drawable.ico_device_mobile);
        
        // The receiver is registered before the request starts so no reply is missed, and the
        // timer and the progress dialog are in place before the request runs.
        registerActionReceiver();
        startTimeoutTimer();
        showProgressDialog();
        jobManager.startExtGetTransferLicenseList(false, gkKey);
    }
    
	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy");
		super.onDestroy();

        // Cancelling the timer here stops onFinish from showing a dialog after the activity is
        // gone.
        cancelTimeoutTimer();
        dismissProgressDialog();
		unregisterActionReceiver();
	}
	
   	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
   		return super.onOptionsItemSelected(item);
	}
	
	protected void onResume() {
        super.onResume();
	}
	
	/**
	 * One row of the list. When isGroup is true, value is a GroupTag; otherwise it is a
	 * TransferableDeviceInfo. The adapter and the click listener cast value based on this flag.
	 */
	class ListItem {
		public boolean isGroup;
		public Object value;
		
		public ListItem(boolean group, Object value) {
			this.isGroup = group;
			this.value = value;
		}
	}
	
	class GroupTag {
		public String productName;
		public String serial;
		public GroupTag(String productName, String sn) {
			this.productName = productName;
			serial = sn;
		}
		
		public String toString() {
			return "GroupTag [" + productName + ", " + serial + "]";
		}
	}
	
	   /**
	    * Caches the views of both row kinds. Every row inflates the same transfer_item layout, and
	    * getView shows one section and hides the other.
	    */
	   class ViewHolder {
			public GroupViewHolder groupViews;
			public ItemViewHolder itemViews;
			
			public ViewHolder() {
				groupViews = new GroupViewHolder();
				itemViews = new ItemViewHolder();
			}
		}
		
		class GroupViewHolder {
			public View groupTagView;
			public TextView descView;
			public TextView snView;
		}
		
		class ItemViewHolder {
			public View container;
			public ImageView icon;
			public TextView nameView;
			public TextView statusView;
		}
	
	private class ItemAdapter extends ArrayAdapter<ListItem> {
		public ItemAdapter(Context context, List<ListItem> items) {
			super(context, 0, items);
		}
		
		@Override
		public boolean isEnabled(int position) {
			ListItem item = getItem(position);
			if (item.isGroup) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListItem item = getItem(position);
			ViewHolder holder;
			
			// A recycled view carries its ViewHolder as its tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (view == null) {
				view = LayoutInflater.from(TransferLicense.this).inflate(R.layout.transfer_item, null);
				holder = new ViewHolder();
				holder.groupViews.groupTagView = view.findViewById(R.id.ly_group_tag);
				holder.groupViews.descView = (TextView) view.findViewById(R.id.tv_desc);
				holder.groupViews.snView = (TextView) view.findViewById(R.id.tv_sn);
				holder.itemViews.container = view.findViewById(R.id.ly_transfer_item);
				holder.itemViews.icon = (ImageView) view.findViewById(R.id.img_icon);
				holder.itemViews.nameView = (TextView) view.findViewById(R.id.tv_display_name);
				holder.itemViews.statusView = (TextView) view.findViewById(R.id.tv_status);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			if (item.isGroup) {
			    GroupTag tag = (GroupTag) item.value;
				holder.groupViews.groupTagView.setVisibility(View.VISIBLE);
				holder.itemViews.container.setVisibility(View.GONE);
				holder.groupViews.descView.setText(tag.productName);
				if (TextUtils.isEmpty(tag.serial)) {
					holder.groupViews.snView.setVisibility(View.GONE);
				} else {
					holder.groupViews.snView.setVisibility(View.VISIBLE);
					holder.groupViews.snView.setText(String.format(getString(R.string.serial_number), tag.serial));
				}
			} else {
				holder.groupViews.groupTagView.setVisibility(View.GONE);
				holder.itemViews.container.setVisibility(View.VISIBLE);
				
				final TransferableDeviceInfo info = (TransferableDeviceInfo) item.value;
				
				// ExpirationDate is read as seconds since the epoch, and text that does not parse
				// leaves 0, which shows the epoch date. For example, 86400 becomes 86,400,000 ms,
				// the second day of 1970 in GMT, formatted with the device's date format.
				long expr = 0;
				try {
				    expr = Long.parseLong(info.ExpirationDate);
				} catch (Exception e) {}
				
				// A value at or above 32,000,000,000 hides the expiry line but keeps its space in
				// the layout.
				if (expr < 32000000000L) {
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
					try {
						c.setTimeInMillis(Long.valueOf(expr) * 1000);
					} catch (NumberFormatException e1) {
						c.setTimeInMillis(0);
					}
					String expiryDate = DateFormat.getDateFormat(TransferLicense.this).format(c.getTime());
					holder.itemViews.statusView.setVisibility(View.VISIBLE);
					holder.itemViews.statusView.setText(String.format(getString(R.string.expiration_date), expiryDate));
				} else {
				    // INVISIBLE. INVISIBLE also has the effect of not rendering the View
				    holder.itemViews.statusView.setVisibility( View.INVISIBLE );
				}
				
				// A free seat shows a fixed label and the add-device icon; a used seat shows the
				// device name and a mobile or desktop icon.
				if (info.IsAvailbleSeat) {
					holder.itemViews.nameView.setText(R.string.free_seat);
					holder.itemViews.icon.setImageDrawable(addDeviceIcon);
				} else {
					holder.itemViews.nameView.setText(info.DisplayName);
					holder.itemViews.icon.setImageDrawable((info.isMobileDevice() ? mobileIcon : desktopIcon));
				}
			}
			return view;
		}
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Positions index items directly because the list has no header views.
			ListItem item = items.get(position);
			if (item.isGroup) {
				return;
			}
			
			final TransferableDeviceInfo info = (TransferableDeviceInfo) item.value;
			Logger.debug(TAG, "click: " + info.toString());
			
	        // A row with a URL opens it in a browser and skips the transfer; a failure to start
	        // the browser is only printed.
	        if (!TextUtils.isEmpty(info.URL)) {
	            Logger.debug(TAG, "URL: " + info.URL);
	            try {
    	            Intent intent = new Intent(Intent.ACTION_VIEW);
    	            intent.addCategory(Intent.CATEGORY_BROWSABLE);
    	            intent.setData(Uri.parse(info.URL));
    	            startActivity(intent);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            return;
	        }
			
			String msg;
			if (info.IsAvailbleSeat) {
				msg = getString(R.string.transfer_from_free);
			} else {
				msg = getString(R.string.transfer_from_used, info.DisplayName);
			}
			
			// Confirming shows the progress dialog, restarts the timeout and starts the transfer
			// job, whose reply reaches the receiver. Cancel or Back closes the dialog and starts
			// nothing.
			AlertDialogBuilder builder = new AlertDialogBuilder(view.getContext());
			builder
			.setTitle(R.string.transfer_titles)
			.setMessage(msg)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showProgressDialog();
					startTimeoutTimer();
					jobManager.startExtTransferLicense(false, info);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        if (keyCode == KeyEvent.KEYCODE_BACK) {
			            dialog.dismiss();
			            Logger.debug(TAG, "user canceled");
			            return true;
			        } else {
			            return false;
			        }
    			}
    		});
			builder.setCancelable(false);
			builder.create().show();
		}
	}
}
