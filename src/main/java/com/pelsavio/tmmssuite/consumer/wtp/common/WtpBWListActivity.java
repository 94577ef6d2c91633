/*
 * Shows one block or approve list of URL entries, chosen by the wtp_list_type intent extra, and
 * lets the user add, edit and delete entries through UrlListViewModel. Item clicks and the add
 * button open managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog refills
 * its fields before every showing, with fillUrlView used in both places. Typed URLs pass through
 * stripScheme and isValidUrl, and additions also store a wildcard pattern built by assistUrl. The
 * entry being edited is held in selectedItem from the click through the dialog and its buttons.
 */
package com.pelsavio.tmmssuite.consumer.wtp.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.BlockedUrlEntry;
import com.pelsavio.tmmssuite.wtp.vm.UrlListViewModel;
import com.pelsavio.uicomponent.BaseListActivity;
import com.pelsavio.uicomponent.Dialog2;
import com.pelsavio.uicomponent.ItemViewHolder;
import com.pelsavio.uicomponent.LogItemAdapter;

import java.util.List;

public class WtpBWListActivity extends BaseListActivity<BlockedUrlEntry> {
    private static final String TAG = "WtpBWListActivity";

    /**
     * Dialog ids passed to showDialog; the same ids pick the branch in both onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_ADD_URL = 258;
    static final int DIALOG_EDIT_URL = 259;

    private UrlListViewModel viewModel;

    /**
     * Entry opened for editing. It is set by onItemClicked, read when the edit dialog is created,
     * prepared and saved, and cleared after a successful save or a cancel.
     */
    private BlockedUrlEntry selectedItem = null;
    /**
     * Overwritten in init from the intent, where the default is 2; it decides the list title, the
     * view model and the toast text.
     */
    private int listType = 3;
    
    private View createUrlView(Dialog dialog) {
        // Pre-fills the URL box with the http(s):// placeholder, which stripScheme later removes
        // because it starts with http and contains ://.
        return fillUrlView(dialog,"", "http(s)://");
    }

    /**
     * With no dialog, this inflates a fresh layout, fills it and returns it for setView. With a
     * dialog, it fills the fields already inside it and returns null, so callers in that mode
     * ignore the result.
     */
    private View fillUrlView(Dialog dialog, String name, String url) {
        View layout = null;
        EditText txtName;
        EditText txtUrl;

        if (dialog == null) {
            layout = LayoutInflater.from(this).inflate(R.layout.add_url_exception, null);
            txtName = (EditText) layout.findViewById(R.id.alitem_name);
            txtUrl = (EditText) layout.findViewById(R.id.alitem_url);
        } else {
            txtName = (EditText) dialog.findViewById(R.id.alitem_name);
            txtUrl = (EditText) dialog.findViewById(R.id.alitem_url);
        }

        // set values
        txtName.setText(name);
        txtName.requestFocus();
        txtUrl.setText(url);
        return layout;
    }

    private boolean isValidUrl(String url) {
        if (url == null) { return false; }

        String trimmedUrl = url.trim();
        // Rejects only null or blank input; for example "   " fails and "a" passes.
        return trimmedUrl.length() > 0;
    }

    private String stripScheme(String url) {
        if (!TextUtils.isEmpty(url)) {
            String lowerCaseURL = url.toLowerCase();
            int appearedPos = lowerCaseURL.indexOf("://");
            if (appearedPos > 0 && lowerCaseURL.startsWith("http")) {
                url = url.substring(appearedPos + 3);
            }
        }
        return url;
    }

    private String addDefaultScheme(String url) {
        return (url == null || !url.startsWith("http://") && !url.startsWith("https://")) ?
                "http(s)://" + url : url;
    }

    private String assistUrl(String url) {
        try {
            if (url.endsWith("/")) {
                url = url + "*";
            } else if (!url.contains("*")) {
                int startPos = url.indexOf("//");
                // Setting -2 makes startPos + 2 equal zero, so when there is no // the whole
                // string is searched for a path.
                if (startPos < 0) { startPos = -2; }

                if (!url.substring(startPos + 2).contains("/")) {
                    url = url + "/*";
                }
            }

            // replace "www" with wildcard
            if (url.contains("//www.") || url.startsWith("www.")) {
                url = url.replaceFirst("www.", "*.");
            }

            // replace "m" with wildcard
            if (url.contains("//m.") || url.startsWith("m.")) {
                url = url.replaceFirst("m.", "*.");
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        Logger.verbose(TAG,"assistUrl: " + url );

        return url;
    }

    @Override
    protected void init() {
        Logger.debug(TAG, "initActionBar()");
        // onCreate chooses the view model from listType, so this value applies there only if init
        // runs before that call.
        listType = getIntent().getIntExtra("wtp_list_type", 2);
        getSupportActionBar().setTitle(BlockedUrlEntry.isBlackList(listType)?R.string.black_list:R.string.white_list);
    }

    @Override
    protected void onItemClicked(Object item) {
        selectedItem = (BlockedUrlEntry) item;
        Logger.verbose(TAG, "startViewItem: " + selectedItem.getUrl());
        // The managed-dialog API calls onCreateDialog only the first time this id is shown, and
        // onPrepareDialog every time.
        showDialog(DIALOG_EDIT_URL);
    }

    @Override
    protected void onAddItemClicked() {
        showDialog(DIALOG_ADD_URL);
    }

    @Override
    protected void deleteItem(Object item) {
        BlockedUrlEntry entry = (BlockedUrlEntry) item;
        viewModel.removeItem(entry.getId());
    }

    @Override
    protected void deleteAllItems() {
        viewModel.clearItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAddItemVisible(true);

        viewModel = WtpProvider.getAppViewModel(this, listType);
        LogItemAdapter<BlockedUrlEntry> adapter = new LogItemAdapter<BlockedUrlEntry>(this, R.layout.base_log_item) {
            @Override
            public void onBindItem(ItemViewHolder holder, BlockedUrlEntry entry, List<Object> payloads) {
                // Each row shows the entry name on the first line and its URL on the second, with
                // the secondary text view hidden.
                updateItemBackground(holder, entry);
                holder.setText(R.id.base_tv_11, entry.getName());
                holder.setText(R.id.base_tv_21, entry.getUrl());
                holder.setVisibility(R.id.base_tv_12, View.GONE);
            }
        };

        initRecyclerAdapter(adapter);

        observeItems(viewModel.getItems());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Dialog2.AlertDialogBuilder builder;
        switch (id) {
            case DIALOG_ADD_URL:
                final View viewAdd = createUrlView(null);
                builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(getString(R.string.Add_URL))
                        .setView(viewAdd)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reads from viewAdd, the layout this dialog was built
                                        // with, so it sees what was typed after onPrepareDialog
                                        // reset the fields.
                                        String name = ((EditText) viewAdd.findViewById(R.id.alitem_name)).getText().toString();
                                        String url = ((EditText) viewAdd.findViewById(R.id.alitem_url)).getText().toString().trim();

                                        if (name.length() <= 0) { name = ""; }
                                        if (url.length() <= 0)  { url = ""; }

                                        String addUrl = stripScheme(url);

                                        if (isValidUrl(addUrl)) {
                                            String assisUrl = assistUrl(addUrl);
                                            // Both the URL as typed and its wildcard pattern are
                                            // checked. The add fails only when both already exist;
                                            // otherwise each missing one is added under the same
                                            // name.
                                            boolean containsAddUrl = viewModel.containsItem(addUrl);
                                            boolean containsAssisUrl = viewModel.containsItem(assisUrl);
                                            Toast toast;
                                            if (containsAddUrl && containsAssisUrl) {
                                                toast = Toast.makeText(getApplicationContext(), R.string.add_exception_failed, Toast.LENGTH_LONG);
                                            } else {
                                                if (!containsAddUrl) {
                                                    viewModel.addItemWithDetail(addUrl, name);
                                                }
                                                // The pattern is skipped when assistUrl returns it
                                                // unchanged, for example for "a.com/x", so no
                                                // duplicate row is created.
                                                if (!containsAssisUrl && !TextUtils.isEmpty(assisUrl) && !assisUrl.equals(addUrl)) {
                                                    viewModel.addItemWithDetail(assisUrl, name);
                                                }
                                                toast = Toast.makeText(getApplicationContext(), BlockedUrlEntry.isBlackList(listType) ? R.string.wtp_url_blocked_added : R.string.wtp_url_approved_added, Toast.LENGTH_SHORT);
                                            }
                                            toast.show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.Invalid_URL, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        );
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

                dialog = builder.create();
                break;

            case DIALOG_EDIT_URL:
                // When this id is created with no selected entry, which the log text ties to
                // restoring managed dialogs, null is returned and no dialog is built.
                if (selectedItem == null) {
                    Logger.debug(TAG, "Wrong in restoring managed dialogs.");
                    dialog = null;
                    break;
                }

                Logger.verbose(TAG, "onCreateDialog edit: " + selectedItem.getUrl());
                // Created with the selected entry's values; onPrepareDialog refills them on each
                // showing, so a later item click shows that item.
                final View view = fillUrlView(null, selectedItem.getName(), addDefaultScheme(selectedItem.getUrl()));

                builder = new Dialog2.AlertDialogBuilder(this)
                        .setTitle(getString(R.string.Edit_URL))
                        .setView(view)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String name = ((EditText) view.findViewById(R.id.alitem_name)).getText().toString();
                                        String url = ((EditText) view.findViewById(R.id.alitem_url)).getText().toString();

                                        if (name.length() <= 0) {
                                            name = "";
                                        }

                                        if (url.length() <= 0) {
                                            url = "";
                                        }

                                        String addUrl = stripScheme(url);

                                        if (isValidUrl(addUrl)) {
                                            // Updates the row in place by id with the stripped
                                            // URL. Unlike adding, editing creates no wildcard
                                            // pattern.
                                            viewModel.updateItem(selectedItem.getId(), addUrl, name);

                                            Toast.makeText(getApplicationContext(), R.string.wtp_url_edited, Toast.LENGTH_SHORT).show();

                                            // Cleared only on success; an invalid URL keeps the
                                            // same entry selected.
                                            selectedItem = null;
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.Invalid_URL, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        );
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialog.dismiss();
                                // Forgets the entry, so a later edit must start from a new item
                                // click.
                                selectedItem = null;
                            }
                        }
                );

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_ADD_URL:
                // Resets the add dialog to an empty name and the http(s):// placeholder each time
                // it opens, discarding text from the last use.
                createUrlView(dialog);
                break;

            case DIALOG_EDIT_URL:
                Logger.verbose(TAG, "onPrepareDialog edit: " + selectedItem.getUrl());
                // Refills the cached edit dialog with whichever entry was clicked last.
                fillUrlView(dialog, selectedItem.getName(), addDefaultScheme(selectedItem.getUrl()));
                break;

        }

        super.onPrepareDialog(id, dialog, args);
    }
}
