/*
 * Shows a checkable list of app entries and keeps the chosen ones in a key set. setItems copies
 * the entries, and onCreateViewHolder and onBindViewHolder hand off to createItemHolder and
 * bindItem. Tapping a row flips its checkbox, and the checkbox listener updates both the entry's
 * selected flag and selectedKeys. Entries with uid 0 or 1 are usually keyed as "0" or "1", and
 * other entries by package name. getSelectedKeys returns the live set, not a copy.
 */
package com.pelsavio.appreport.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.appreport.model.AppEntry;
import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Adapter for the selectable app list in the report dialog
 */
public class ReportDialogAdapter extends RecyclerView.Adapter{
    /**
     * Holds the row container, icon, name and checkbox views, each looked up once from the
     * inflated item layout.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout rowLayout;
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.rl_report_dialog_item);
            iconView = itemView.findViewById(R.id.img_icon);
            nameView = itemView.findViewById(R.id.tv_app_name);
            checkBox = itemView.findViewById(R.id.cb_status);
        }
    }

    private Context context;
    private LayoutInflater inflater;

    private List<AppEntry> items;

    /**
     * Keys of the checked entries; starts empty and changes only through the checkbox listener set
     * in bindItem.
     */
    private HashSet<String> selectedKeys = new HashSet<>();

    public ReportDialogAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    public ItemViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout parameters, but attachToRoot is false
        // because RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.dialog_report_item, parent, false);

        return new ItemViewHolder(view);
    }

    public HashSet<String> getSelectedKeys() {
        return selectedKeys;
    }

    public void bindItem(@NonNull ItemViewHolder h, int position) {
        if (null != items && items.size() > position) {
            AppEntry item = items.get(position);
            // An entry without an icon hides the image view, so a recycled row does not show
            // another app's icon.
            if (item.getIcon() == null) {
                h.iconView.setVisibility(View.GONE);
            } else {
                h.iconView.setVisibility(View.VISIBLE);
                h.iconView.setImageDrawable(item.getIcon());
            }
            h.nameView.setText(item.getName());

            // The old listener must be removed before setChecked; otherwise restoring this row's
            // state on a recycled holder would fire the previous item's listener and change
            // selectedKeys.
            h.checkBox.setOnCheckedChangeListener(null);

            h.checkBox.setChecked(item.isSelected());
            h.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling the checkbox sends a row tap through the same listener as a direct
                    // tap on the box.
                    h.checkBox.setChecked(!h.checkBox.isChecked());
                }
            });

            h.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppEntry item = items.get(position);

                    // The listener acts only when the checkbox and the entry's flag disagree, so a
                    // key is not added or removed twice.
                    if (isChecked && !item.isSelected()) {
                        // For example, an entry with uid 0 adds "0" when it is absent; if "0" is
                        // already there, it falls through and adds its package name instead.
                        if (item.getUid() == 0 && !selectedKeys.contains("0")) {
                            selectedKeys.add("0");
                        } else if (item.getUid() == 1 && !selectedKeys.contains("1")) {
                            selectedKeys.add("1");
                        } else {
                            selectedKeys.add(item.getPackageName());

                        }

                        item.setSelected(true);
                    } else if (!isChecked && item.isSelected()) {
                        // Removal tries the package name first and the uid key second; a uid 0
                        // entry stored as "0" loses "0" because its package name is not in the
                        // set.
                        if (selectedKeys.contains(item.getPackageName())) {
                            selectedKeys.remove(item.getPackageName());
                        } else if (item.getUid() == 0 && selectedKeys.contains("0")) {
                            selectedKeys.remove("0");
                        } else if (item.getUid() == 1 && selectedKeys.contains("1")){
                            selectedKeys.remove("1");
                        } else {
                            selectedKeys.remove(item.getPackageName());
                        }

                        item.setSelected(false);
                    }
                }
            });
        }
    }

    public void setItems(List<AppEntry> items) {
        // Copies the caller's list so later changes to it do not reach the adapter; the
        // RecyclerView is not notified here.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ItemViewHolder) viewHolder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

}
