/*
 * Lists the stored secondary email keys and opens ManualAddEmailAddress for the row whose edit
 * button is tapped. onStart reloads the keys from SecondaryEmailStore into a list the adapter
 * shares, so changes made on the edit screen appear on return. initViews also shows the signed-in
 * account and, while an AppPrefs flag is unset, stores the key "fake2" and then sets the flag.
 */
package com.pelsavio.tmmssuite.consumer.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.prefs.SecondaryEmailStore;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import java.util.ArrayList;

public class SecondEmailSetupActivity extends TrackedActivity
{
	/**
	 * The same list object the adapter holds; it is changed in place and never replaced.
	 */
	private ArrayList<String> emails = new ArrayList<String>();
    private ListView emailList;
    private TextView accountText;
	private EmailAdapter emailAdapter;

    private SecondaryEmailStore emailStore;

	/**
	 * Rebuilds the shared list from the store's sorted keys, then notifies the adapter so the
	 * ListView redraws.
	 */
	private void loadEmails()
	{
		emails.clear();
		for(String key : emailStore.getSortedKeys())
		{
			emails.add(key);
		}
		emailAdapter.notifyDataSetChanged();
	}

	private void initViews()
	{
		emailAdapter = new EmailAdapter(SecondEmailSetupActivity.this, emails);
	    emailList = (ListView)this.findViewById(R.id.email_list);
	    emailList.setAdapter(emailAdapter);

	    NetworkJobManager jobManager = NetworkJobManager.getInstance(SecondEmailSetupActivity.this);

	    accountText = (TextView)this.findViewById(R.id.secondary_email_content);
	    // When not logged in, the account text keeps its layout default.
	    if (jobManager.isLogin())
	    {
	    	accountText.setText(jobManager.getAccount());
	    }

	    SecondaryEmailStore emailStore = new SecondaryEmailStore(getApplicationContext());
	    AppPrefs.init(this);
	    // The flag gates a one-time insert: once set, later creations skip it. Because onStart
	    // runs after onCreate, the entry added here appears in the first loadEmails.
	    boolean isFirst = AppPrefs.getFakeEmailEditState();
	    if (!isFirst)
	    {
	    	emailStore.addEntry("fake2");
	    	AppPrefs.setFakeEmailEditState(true);
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.emailStore  = new SecondaryEmailStore(getApplicationContext());

		setContentView(R.layout.secondary_email_setup);
		getSupportActionBar().setTitle(R.string.secondary_email_setup);

		this.initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Asks the framework to rebuild the options menu on every resume.
		invalidateOptionsMenu();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reloading here rather than in onCreate picks up edits made on ManualAddEmailAddress when
		// this screen comes back into view.
		loadEmails();
	}

	private class EmailAdapter extends BaseAdapter
	{
		private ArrayList<String> emails;
		private Context context;

		public EmailAdapter(Context context, ArrayList<String> emails)
		{
			this.context = context;
			this.emails = emails;
		}

		@Override
        public int getCount()
        {
	        return emails.size();
        }

		@Override
        public Object getItem(int position)
        {
	        return emails.get(position);
        }

		@Override
        public long getItemId(int position)
        {
	        return 0;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.secondary_email_add_list_item, null);
				holder.emailText = (TextView) convertView.findViewById(R.id.secondary_email_add_text);
				holder.editButton = (Button)convertView.findViewById(R.id.other_email_edit_msg);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final String email = emails.get(position);
			// Placeholder keys are shown with a fixed string, but the raw key is still what gets
			// passed on for editing.
			if (SecondaryEmailStore.isPlaceholderAddress(email))
			{
				holder.emailText.setText(context.getString(R.string.secondary_email_list_fake_email));
			}
			else
			{
				holder.emailText.setText(email);
			}

			// The listener is reset on each bind because a recycled row may now show a different
			// email; it captures this position's key as "email_key".
			holder.editButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(SecondEmailSetupActivity.this, ManualAddEmailAddress.class);
					intent.putExtra("email_key", email);
					SecondEmailSetupActivity.this.startActivity(intent);
				}
			});

			return convertView;
		}

		public final class ViewHolder
		{
			public TextView emailText;
			public Button editButton;
		}
	}
}
