/*
 * Edits one secondary email entry, or adds one, based on the "email_key" extra passed by the
 * launching screen. initViews reads that extra, picks the add or edit title, fills the field for a
 * real address and wires the two buttons. The save handler checks the text with isValidEmail and
 * applies it through SecondaryEmailStore.renameEntry, which replaces the original key with the new
 * address. Failures show a toast and keep the screen open; success and cancel finish it.
 */
package com.pelsavio.tmmssuite.consumer.settings.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.SecondaryEmailStore;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManualAddEmailAddress extends TrackedActivity
{
    /**
     * Set from the incoming key in initViews; only the save handler's blank-input branch reads it.
     */
    private boolean isEditMode = false;
    private EditText emailField;
    private Button saveButton;
    private Button cancelButton;

    private SecondaryEmailStore emailStore;
    /**
     * The key being edited; stays null when the activity is started without extras.
     */
    private String originalEmail = null;


    private void initViews()
    {
        Bundle args = getIntent().getExtras();
        if (args != null)
        {
            originalEmail = args.getString("email_key");
        }

        if (SecondaryEmailStore.isPlaceholderAddress(originalEmail))
        {
            getSupportActionBar().setTitle(R.string.add_email);
            isEditMode = false;
        }
        else
        {
            getSupportActionBar().setTitle(R.string.edit_email);
            isEditMode = true;
        }
        emailField = (EditText)findViewById(R.id.email_msg);
        saveButton = (Button)findViewById(R.id.btn_save);
        cancelButton = (Button)findViewById(R.id.btn_cancel);

        emailStore = new SecondaryEmailStore(getApplicationContext());

        // A placeholder key is not shown as text, so editing one starts from an empty field.
        if (originalEmail != null && !SecondaryEmailStore.isPlaceholderAddress(originalEmail))
        {
            emailField.setText(originalEmail);
        }

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String emailAddr = emailField.getText().toString();
                if (isValidEmail(emailAddr))
                {
                    // Saving an unchanged address skips the store and just closes.
                    if (emailAddr.equals(originalEmail)) // same email
                    {
                        finish();
                        return;
                    }

                    // renameEntry serves both add and edit by replacing the old key with the new
                    // address. -2 and -1 are its failure codes; returning early leaves the screen
                    // open so the input can be corrected.
                    int ret = emailStore.renameEntry(originalEmail, emailAddr);
                    if (ret == -2)
                    {
                        showMessage(R.string.email_already_exists);
                        return;
                    }
                    else if (ret == -1)
                    {
                        showMessage(R.string.email_number_overflow);
                        return;
                    }
                    showMessage(R.string.other_email_added);
                }
                else if (isEditMode && "".equals(emailAddr))
                {
                    if (emailStore.hasEntry("fake1"))
                    {
                        emailStore.renameEntry(originalEmail, "fake2");
                    }
                    else
                    {
                        emailStore.renameEntry(originalEmail, "fake1");
                    }
                }
                else
                {
                    showMessage(R.string.email_style_wrong);
                    return;
                }
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void showMessage(int id)
    {
        Toast.makeText(getApplicationContext(), id,Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidEmail(String emailAddress)
    {
        String expression = "^([\\w\\-]+)([\\w\\.\\-]*)@([\\w\\-]+)\\.([\\w\\-]*)\\w+([-.]\\w+)*$";
        CharSequence inputStr = emailAddress;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.find())
            return true;
        else
            return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_secondary_email);
        // initViews must run after setContentView, since it looks up views in that layout.
        this.initViews();
    }
}
