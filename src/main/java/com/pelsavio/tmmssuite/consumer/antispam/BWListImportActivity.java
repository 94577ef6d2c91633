/*
 * Lets the user pick entries from one of four sources (phone contacts, call log, SMS history or
 * the app's annoy-number table) and copies them into one of four anti-spam lists: blocked or
 * approved, for calls or for texts. onCreate reads the source and the target list from intent
 * extras, checks permissions, picks a CursorListAdapter subclass for the source and starts a
 * CursorLoader. The loader's cursor is swapped into that adapter. Taps and long presses toggle
 * positions in selectedPositions, which drives both the check marks drawn in bindView and the
 * ActionMode title. The Add action or the Import all option runs an ImportTask off the UI thread;
 * it walks the loaded cursor, skips numbers already on the list, inserts the rest and then
 * finishes the activity with RESULT_OK.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antispam.contact.ContactInfo;
import com.pelsavio.tmmssuite.antispam.contact.ContactSource;
import com.pelsavio.tmmssuite.antispam.contact.DefaultContactSource;
import com.pelsavio.tmmssuite.antispam.number.CheckNumberUtil;
import com.pelsavio.tmmssuite.antispam.provider.AntiSpamProvider;
import com.pelsavio.tmmssuite.antispam.sms.service.SmsConstants;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.feature.FeatureSupport;
import com.pelsavio.tmmssuite.util.DateTextFormatter;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;

import java.util.Date;
import java.util.HashSet;

public class BWListImportActivity extends AntiSpamBaseActivity
		implements LoaderManager.LoaderCallbacks, ActionMode.Callback, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Item ids for the ActionMode's Add submenu, dispatched in onActionItemClicked.
	 */
	private static final int CMD_CANCEL = 11;
	private static final int CMD_SELECTED = 13;
	
	/** Indicate the block list type is approved list or blocked list (201 = blocked list) */
	private int blockListType = 201;
	
	/** Indicate the block list type is call block list or text block list (100 = call block list) */
	private int callTextBlock = 100;

	/** Source to import from: 1 contacts, 2 call history, 3 text history, 4 annoy number list */
	private int importContactType = 1;
	
	/** Progress dialog shown while importing */
	private static final int DIALOG_WAIT_IMPORTING = 101;
	
	/** The blocked/approved list that we want to insert */
	private Uri blockListUri;

	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode, so a click can tell
	 * whether to start selection mode or refresh the one already open.
	 */
	private ActionMode actionMode;

	/**
	 * Chosen in onCreate from importContactType; left null when onCreate returns early for a
	 * missing permission.
	 */
	private CursorListAdapter adapter;
	/**
	 * Cursor positions of checked rows. bindView reads them to draw check marks,
	 * onPrepareActionMode reads them for the title count, and ImportSelectedTask reads them on a
	 * background thread; onDestroyActionMode clears them.
	 */
	private HashSet<Integer> selectedPositions = new HashSet<Integer>();
	
	/**
	 * Finishing the mode makes the framework call onDestroyActionMode, which clears the selection
	 * and resets actionMode to null.
	 */
	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * startActionMode calls onCreateActionMode, which stores the mode, and then
	 * onPrepareActionMode, which sets the title.
	 */
	private void startSelection() {
		startActionMode(this);
	}

	/**
	 * invalidate re-runs onPrepareActionMode, which updates the count or ends the mode once the
	 * last row is unchecked.
	 */
	private void refreshActionMode() {
		if (actionMode == null) {
			startSelection();
		} else {
			actionMode.invalidate();
		}
	}

	/**
	 * Called from onLoadFinished. Invalidating the options menu re-runs onCreateOptionsMenu, so
	 * Import all appears or disappears depending on whether the new cursor has rows.
	 */
	@SuppressLint("NewApi")
	public void setCursor(final Loader<Cursor> loader, final Cursor data){
		adapter.swapCursor(data);
		this.invalidateOptionsMenu();
    }
	
	/**
	 * Returning false for an unknown id leaves the item unhandled. The Add item does not close the
	 * action mode here; ImportTask.onResult does that when the import ends.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case CMD_CANCEL:
			finishActionMode();
			break;
		case CMD_SELECTED:
			new ImportSelectedTask().execute(new Void[0]);
			break;
		default:
			return false;
		}

		return true;
	}
	
	/**
     * Import all from source
     *
     */
	private class ImportAllTask extends ImportTask{
		
		/**
		 * Runs off the UI thread; the returned count is passed to onPostExecute and then onResult.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			return countAll((Void[]) params);
		}
		
		/**
		 * Moving to position -1 first makes the first moveToNext land on row 0, so every row is
		 * visited wherever the list left the shared cursor. Only rows actually inserted are
		 * counted: with 10 rows of which 3 are already on the list, the result is 7.
		 */
		protected Integer countAll(Void... params) {
			int count = 0;
			Cursor c = adapter.getCursor();
			c.moveToPosition(-1);
			ContactInfo ci;
			while (c.moveToNext()) {
		        ci = adapter.toContact(c);
				if (importContact(ci)) {
					count++;
				}
			}
			return count;
		}
	}
	
	/**
     * Import selected from source
     * 
     */
	private class ImportSelectedTask extends ImportTask{

		@Override
		protected Object doInBackground(Object... params) {
			return countSelected((Void[]) params);
		}
		
		/**
		 * Iterates a HashSet, so rows are inserted in no particular order rather than screen
		 * order. Each position is moved to directly. Selecting positions 0 and 4 when row 4 is
		 * already listed returns 1.
		 */
		protected Integer countSelected(Void... params) {
			int count = 0;
			Cursor c = adapter.getCursor();
			ContactInfo ci;
			for(Integer pos: selectedPositions){
		        c.moveToPosition(pos);
		        ci = adapter.toContact(c);
		        if(importContact(ci)){
		            count++;
		        }
			}
			return count;
		}
	}
	
	/**
	 * Shared base of both import tasks. It shows the wait dialog before the work, inserts rows
	 * through importContact on the worker thread, then reports the count and closes the activity.
	 * values and resolver belong to one task instance and are reused for every row.
	 */
	private abstract class ImportTask extends AsyncTask{
		
	    /**
	     * Reused for each row and cleared before it, so no column carries over from the previous
	     * contact.
	     */
	    private ContentValues values = new ContentValues();
		private ContentResolver resolver = getContentResolver();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog routes DIALOG_WAIT_IMPORTING to onCreateDialog, which builds a progress
			// dialog the user cannot cancel.
			showDialog(DIALOG_WAIT_IMPORTING);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((Integer) result);
		}
		
		/**
		 * The toast appears only when at least one row was inserted, and its text depends on
		 * blockListType: 201 means blocked, any other value approved. RESULT_OK is set even when
		 * nothing was added, before the action mode and the activity are closed.
		 */
		protected void onResult(Integer result){
			if (result > 0) {
				String msg = blockListType == 201 ? getString(R.string.calltext_import_blocked) : getString(R.string.calltext_import_approved);
				Toast.makeText(BWListImportActivity.this,
						msg,
						Toast.LENGTH_LONG).show();
			}
			setResult(RESULT_OK);
			finishActionMode();
			finish();
		}
		
		/**
		 * Insert contact into specific blocked list
		 * 
		 * @param contactInfo the contact to insert
		 * @return true if the contact was inserted
		 */
		protected boolean importContact(ContactInfo contactInfo) {
			// Duplicates are found by this derived check number, not by the raw number, so two
			// numbers that reduce to the same check number are treated as one entry. The 7 is
			// passed through to CheckNumberUtil as given.
			String check = CheckNumberUtil.toCheckNumber(contactInfo.number, 7);
			if(!this.isAlreadyImported(check)){
				values.clear();
				String name = contactInfo.name;
				String number = contactInfo.number;
				values.put("UserName", name);
				values.put("UserNumber", number);
				values.put("CheckNumber", check);
				// A null Uri from insert counts as a failed insert, and the row is not counted.
				if(resolver.insert(blockListUri, values) != null){
					return true;
				}
			}
			return false;
		}
		
		/** check the call block list or text block list if the number has imported */
		protected boolean isAlreadyImported(String checkNumber){
			boolean isAlreadyImported = false;
			// Looks up the target list with the same check number that importContact stores in the
			// CheckNumber column.
			Cursor c = getContentResolver().query(blockListUri, null, "CheckNumber=?",
					new String[]{checkNumber},
					null);
			// A null cursor is logged and treated as not imported, so importContact still tries
			// the insert.
			if(c != null){
				isAlreadyImported = c.getCount()>0;
				c.close();
			} else{
				Logger.error("error happened when check checkNum");
			}
			return isAlreadyImported;
		}
	}

	/**
	 * Base adapter for all four sources. It inflates R.layout.contact_item, starts with no cursor,
	 * and passes flags 0, so it neither requeries automatically nor registers a content observer.
	 * Subclasses turn a row into a ContactInfo through toContact for the import tasks, and fill in
	 * the row text in bindView after calling this bindView.
	 */
	private abstract class CursorListAdapter extends ResourceCursorAdapter {

		protected ContactSource contactModelFactory = new DefaultContactSource();

		public abstract ContactInfo toContact(Cursor cursor);

		public CursorListAdapter() {
			super(AppContextProvider.get(AppContextHolder.APP_CONTEXT), R.layout.contact_item, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder is cached in the view's tag, so the findViewById calls run only the first
			// time a view is bound; subclasses and onItemClick read it back from the tag.
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			if (holder == null) {
				holder = new ItemViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.firstLine = (TextView) view.findViewById(R.id.first_line);
				holder.firstLineExtra = (TextView) view
						.findViewById(R.id.first_line_extra);
				holder.secondLine = (TextView) view.findViewById(R.id.second_line);
				holder.checkMark = (ImageView) view.findViewById(R.id.check_mark);
				view.setTag(holder);
			}
			// Drawing the check mark from selectedPositions on every bind keeps recycled views
			// correct after notifyDataSetChanged.
			if (selectedPositions.contains(cursor.getPosition())) {
				holder.checkMark.setBackgroundResource(R.drawable.btn_checkbox_checked);
			} else {
				holder.checkMark.setBackgroundResource(R.drawable.btn_checkbox_uncheck);
			}
		}
	}

	private class ContactsAdapter extends CursorListAdapter {

		private void setContactTypeIcon(ImageView icon, int type) {
			// Phone types not listed below keep this "other" icon.
			int resId = R.drawable.ico_contact_other;
			switch (type) {
			case Phone.TYPE_WORK:
				resId = R.drawable.ico_contact_work;
				break;
			case Phone.TYPE_HOME:
				resId = R.drawable.ico_contact_home;
				break;
			case Phone.TYPE_MOBILE:
				resId = R.drawable.ico_contact_mobile;
				break;
			case Phone.TYPE_PAGER:
				resId = R.drawable.ico_contact_pager;
				break;
			}
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(resId);
		}

		@Override
		public ContactInfo toContact(Cursor cursor) {
			return contactModelFactory.fromContact(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			setContactTypeIcon(holder.icon, cursor
					.getInt(cursor.getColumnIndex(Phone.TYPE)));
			holder.firstLine.setText(cursor.getString(cursor
					.getColumnIndex(Phone.DISPLAY_NAME)));
			holder.firstLineExtra.setVisibility(View.GONE);
			holder.secondLine.setText(cursor.getString(cursor
					.getColumnIndex(Phone.NUMBER)));
		}
	}

	private class CallHistoryAdapter extends CursorListAdapter {

		private void setCallTypeIcon(ImageView icon, int type) {
			int resId;
			switch (type) {
			// Every type other than outgoing or incoming, missed calls included, gets the
			// missed-call icon.
			case CallLog.Calls.OUTGOING_TYPE:
				resId = R.drawable.ico_call_outgoing;
				break;
			case CallLog.Calls.INCOMING_TYPE:
				resId = R.drawable.ico_call_incoming;
				break;
			default:
				resId = R.drawable.ico_call_missed;
				break;
			}
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(resId);
		}

		@Override
		public ContactInfo toContact(Cursor cursor) {
			return contactModelFactory.fromCallLog(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			setCallTypeIcon(holder.icon, cursor.getInt(cursor
					.getColumnIndex(CallLog.Calls.TYPE)));
			String name = cursor.getString(cursor
					.getColumnIndex(CallLog.Calls.CACHED_NAME));
			// Call-log rows with no cached contact name show the raw number instead.
			if (TextUtils.isEmpty(name)) {
				name = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NUMBER));
			}
			holder.firstLine.setText(name);
			holder.secondLine.setText(DateTextFormatter.formatRelative(
					BWListImportActivity.this, new Date(cursor.getLong(cursor
							.getColumnIndex(CallLog.Calls.DATE)))
					));
		}
	}
	
	private class AnnoyNumberAdapter extends CursorListAdapter {

        @Override
        public ContactInfo toContact(Cursor cursor) {
            return contactModelFactory.fromAnnoyNumber(cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            holder.icon.setVisibility(View.GONE);
            // Shows the number as the main line and the stored name beside it, and formats the
            // BlockTime millis as a relative date.
            holder.firstLine.setText(cursor.getString(cursor.getColumnIndex("UserNumber")));
            holder.firstLineExtra.setVisibility(View.VISIBLE);
            holder.firstLineExtra.setText(cursor.getString(cursor.getColumnIndex("UserName")));
            holder.secondLine.setText(DateTextFormatter.formatRelative(BWListImportActivity.this, new Date(
                    cursor.getLong(cursor.getColumnIndex("BlockTime")))));
        }
    }

	private class TextHistoryAdapter extends CursorListAdapter {
		
		private String[] projection = new String[] { PhoneLookup.DISPLAY_NAME };
		private ContentResolver resolver = AppContextProvider.get(AppContextHolder.APP_CONTEXT).getContentResolver();
		
		@Override
		public ContactInfo toContact(Cursor cursor) {
			return contactModelFactory.fromSms(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			holder.icon.setVisibility(View.GONE);
			// The raw address is the default name, kept when the permission is missing, the lookup
			// returns null or no contact matches.
			String number = cursor.getString(cursor.getColumnIndex("address"));
			String name = number;
			// The contact lookup runs on every bind, on the UI thread, and only when READ_CONTACTS
			// is granted.
			if(ActivityCompat.checkSelfPermission(BWListImportActivity.this, Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED){
				Cursor c = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						projection, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						name = c.getString(c
								.getColumnIndex(PhoneLookup.DISPLAY_NAME));
					}
					c.close();
				}
			}
			holder.firstLine.setText(name);
			holder.firstLineExtra.setVisibility(View.VISIBLE);
			holder.firstLineExtra
					.setText(DateTextFormatter.formatRelative(
							BWListImportActivity.this,
							new Date(cursor.getLong(cursor.getColumnIndex("date")))));
			holder.secondLine.setText(cursor.getString(cursor
					.getColumnIndex("body")));
		}

	}

	private static class ItemViewHolder {
		ImageView icon;
		TextView firstLine;
		TextView firstLineExtra;
		TextView secondLine;
		ImageView checkMark;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The launcher-timing call is made before super.onCreate, matching the other lifecycle hooks
	 * below.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    AppStartTrace.setLauncherActivityOnCreateTime("com.pelsavio.tmmssuite.consumer.antispam.BWListImportActivity");
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.contactlist);

		// Without extras the field defaults (source 1, list 201, call list 100) apply. If the
		// extras exist but lack a key, getInt returns 0 for it, and a source of 0 reaches the
		// IllegalArgumentException below.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			importContactType = bundle.getInt("import_contact_type");
			blockListType = bundle.getInt("block_list_type");
			callTextBlock = bundle.getInt("call_text_block");
		}
		
        // List type 201 with call flag 100 gives BLOCKED_CALL_URI, and 201 with any other flag
        // gives BLOCKED_TEXT_URI. Any other list type gives APPROVED_CALL_URI for flag 100 and
        // APPROVED_TEXT_URI otherwise.
        if (blockListType == 201) {
            if (callTextBlock == 100) {
                blockListUri = AntiSpamProvider.BLOCKED_CALL_URI;
            } else {
                blockListUri = AntiSpamProvider.BLOCKED_TEXT_URI;
            }
        } else {
            if (callTextBlock == 100) {
                blockListUri = AntiSpamProvider.APPROVED_CALL_URI;
            } else {
                blockListUri = AntiSpamProvider.APPROVED_TEXT_URI;
            }
        }

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setEmptyView(findViewById(R.id.empty));

		// Source 4 needs no extra permission, and source 3 asks for READ_SMS only where SMS is
		// supported.
		String[] permissions = null;
		switch(importContactType){
			case 1:
				permissions = new String[]{Manifest.permission.READ_CONTACTS};
				break;
			case 2:
				permissions = new String[]{Manifest.permission.READ_CALL_LOG};
				break;
			case 3:
				if(FeatureSupport.isSmsSupported()){
					permissions = new String[]{Manifest.permission.READ_SMS};
				}
				break;
		}

		// CALL_PHONE is needed for every source. Missing it, or the source permission, ends the
		// activity at once without setting a result and before any adapter or loader exists.
		boolean needFinish = false;
		if(!PermissionUtil.hasPermission(this, Manifest.permission.CALL_PHONE)
				|| (permissions!=null && !PermissionUtil.hasPermission(this, permissions[0]))){
			needFinish = true;
		}
		if(needFinish){
			finish();
			return;
		}
		
		if (importContactType == 1) {
			adapter = new ContactsAdapter();
			getSupportActionBar().setTitle(R.string.system_contacts);
		} else if (importContactType == 2) {
			adapter = new CallHistoryAdapter();
			getSupportActionBar().setTitle(R.string.call_history);
		} else if (importContactType == 3) {
			adapter = new TextHistoryAdapter();
			getSupportActionBar().setTitle(R.string.text_history);
		} else if(importContactType == 4){
		    adapter = new AnnoyNumberAdapter();
		    getSupportActionBar().setTitle(R.string.annoy_number_list);
		}else {
			throw new IllegalArgumentException();
		}
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		// Loader id 0 with this activity as callbacks: onCreateLoader builds the query and
		// onLoadFinished hands its cursor to the adapter.
		getSupportLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Both items sit in one submenu shown as an always-visible add icon. The mode is stored so
	 * finishActionMode and refreshActionMode can reach it.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		SubMenu addMenu = menu.addSubMenu(R.string.add);
		addMenu.add(Menu.NONE, CMD_SELECTED, 0, R.string.add);
		addMenu.add(Menu.NONE, CMD_CANCEL, 0, R.string.cancel);
		addMenu.getItem()
				.setIcon(R.drawable.btn_act_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		actionMode = mode;
		return true;
	}

	/**
	 * Only DIALOG_WAIT_IMPORTING builds a dialog; any other id returns null. The progress dialog
	 * ignores back and outside taps, and its key listener consumes the search key so that key does
	 * nothing while an import runs.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WAIT_IMPORTING:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.wait_importing));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			};
			pd.setOnKeyListener(keyListener);

			dialog = pd;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * The query depends on importContactType. Call-log rows whose number equals "-1" are excluded;
	 * the call log and SMS are ordered newest date first, and annoy numbers highest _id first. Any
	 * other type throws.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri;
		String[] projection;
		String selection = null;
		String[] selectionArgs = null;
		String order = null;
		switch (importContactType) {
		case 1:
			uri = Phone.CONTENT_URI;
			projection = new String[] {
					Phone._ID, 
					Phone.TYPE, 
					Phone.DISPLAY_NAME,
					Phone.NUMBER 
					};
			break;
		case 2:
			uri = CallLog.Calls.CONTENT_URI;
			selection = CallLog.Calls.NUMBER + " != ? ";
			selectionArgs = new String[] { "-1" };
			order = CallLog.Calls.DATE + " DESC ";
			projection = new String[] {
					CallLog.Calls._ID, 
					CallLog.Calls.CACHED_NAME, 
					CallLog.Calls.NUMBER,
					CallLog.Calls.TYPE, 
					CallLog.Calls.DATE 
					};
			break;
		case 3:
			uri = SmsConstants.SMS_URI;
			order = "date DESC ";
			projection = new String[] {
					"_id", 
					"address", 
					"body", 
					"person", 
					"date" 
					};
			break;
		case 4:
            uri = AntiSpamProvider.ANNOY_NUMBER_URI;
            order = "_id DESC ";
            projection = new String[]{"_id", "UserName", "UserNumber"};
            break;
		default:
			throw new IllegalArgumentException();
		}
		return new CursorLoader(this, uri, null, selection, selectionArgs, order);
	}

	/**
	 * Import all is offered only when the loaded cursor has rows; setCursor invalidates the menu
	 * after each load so this check runs again.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (adapter != null && adapter.getCount() > 0) {
			SubMenu subMenu = menu.addSubMenu(R.string.import_all);
			// String resource ids double as menu item ids, and onOptionsItemSelected matches on
			// them.
			subMenu.add(Menu.NONE, R.string.import_all, 0, R.string.import_all);
			subMenu.add(Menu.NONE, R.string.cancel, 0, R.string.cancel);
			subMenu.getItem()
					.setIcon(R.drawable.btn_act_add)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clearing and notifying rebinds every visible row with an unchecked box before the mode
	 * reference is dropped.
	 */
	public void onDestroyActionMode(ActionMode mode) {
		selectedPositions.clear();
		adapter.notifyDataSetChanged();
		actionMode = null;
	}

	/**
	 * Toggles one position and updates the tapped row's check mark directly, without a full
	 * rebind; refreshActionMode then starts the mode or updates its count.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		if (selectedPositions.contains(position)) {
			selectedPositions.remove(position);
			holder.checkMark.setBackgroundResource(R.drawable.btn_checkbox_uncheck);
		} else {
			selectedPositions.add(position);
			holder.checkMark.setBackgroundResource(R.drawable.btn_checkbox_checked);
		}
		refreshActionMode();
	}

	/**
	 * With no action mode, a long press selects the row and starts the mode; inside the mode it
	 * behaves like a tap. Returning true consumes the event.
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if (actionMode == null) {
			selectedPositions.add(position);
			adapter.notifyDataSetChanged();
			startSelection();
		} else {
			onItemClick(adapterView, view, position, id);
		}
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		setCursor(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.swapCursor(null);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.import_all:
			new ImportAllTask().execute(new Void[0]);
			break;
		case R.string.cancel:
			ViewUtil.closeActivity(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The title is the count substituted into R.string.selected, so three checked rows put "3"
	 * into that string. At zero the mode ends, which also clears the selection.
	 */
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		final int selectedSize = selectedPositions.size();
		if (selectedSize > 0) {
			mode.setTitle(String.format(getString(R.string.selected),
					String.valueOf(selectedSize)));
		} else {
			finishActionMode();
		}
		return true;
	}
	
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.pelsavio.tmmssuite.consumer.antispam.BWListImportActivity");
        super.onResume();
    }
    
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.pelsavio.tmmssuite.consumer.antispam.BWListImportActivity");
        super.onStart();
    }
}
