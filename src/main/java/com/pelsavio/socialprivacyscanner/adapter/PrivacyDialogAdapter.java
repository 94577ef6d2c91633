/*
 * Binds the option rows of a privacy settings dialog in one of two modes chosen by the type given
 * at construction. In the single-item modes each row is a selectable option. Clicking a row writes
 * its title into the current value of every row and refreshes, so the check mark follows the row
 * whose title equals that shared value. In the improve-all modes rows are read-only and show each
 * setting's change from its current value to its proposed value as two colored segments. The
 * backing list stays shared with the caller, which reads the chosen option back from it.
 */
package com.pelsavio.socialprivacyscanner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.data.PrivacyItemData;
import com.pelsavio.socialprivacyscanner.widget.CustomAlertDialog;
import com.pelsavio.tmmspersonal.apac.R;

import java.util.List;

public class PrivacyDialogAdapter extends RecyclerView.Adapter<PrivacyDialogAdapter.MyViewHolder> {

    private Context mContext;
    private List<PrivacyItemData> mData;
    private LayoutInflater mInflater;
    /**
     * One of the CustomAlertDialog TYPE_ constants. It decides both how rows are bound and whether
     * rows take clicks.
     */
    private int type;

    public PrivacyDialogAdapter(Context context, List<PrivacyItemData> mData, int type) {
        this.mContext = context;
        this.mData = mData;
        this.type = type;
    }

    /**
     * Builds "current -> proposed" with two span colors. The second span starts after the current
     * value plus the four characters of " -> ". For "Public" and "Friends" the text is "Public ->
     * Friends": the first span covers 0 to 6 and the second 10 to 17, so the arrow stays
     * uncolored. Any null argument or a null context gives empty text.
     */
    private SpannableString generateDesc(String currentOptionValue, String propertyValue) {
        if (currentOptionValue == null || propertyValue == null || mContext == null) {
            return new SpannableString("");
        }

        String tempStr = currentOptionValue + " -> " + propertyValue;

        SpannableString result = new SpannableString(currentOptionValue + " -> " + propertyValue);

        ForegroundColorSpan originalColor = new ForegroundColorSpan(Color.parseColor("#FF7F00"));
        ForegroundColorSpan recommendColor = new ForegroundColorSpan(Color.parseColor("#19A648"));

        result.setSpan(originalColor, 0, currentOptionValue.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        result.setSpan(recommendColor, 4 + currentOptionValue.length(), tempStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return result;
    }

    /**
     * Returns the risk message, fully colored, for options flagged not recommended. Otherwise it
     * returns empty text, so a recycled row's old message is cleared.
     */
    private SpannableString generateNotRecommended(boolean isNotRecommended){
        if (mContext == null || !isNotRecommended){
            return new SpannableString("");
        }else {
            String tempStr = mContext.getString(R.string.privacy_group_filter_risk_message);

            SpannableString result = new SpannableString(tempStr);

            ForegroundColorSpan originalColor = new ForegroundColorSpan(Color.parseColor("#FF7F00"));

            result.setSpan(originalColor, 0, tempStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            return result;
        }
    }

    @Override
    public int getItemCount() {

        return mData == null ? 0 : mData.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        if (mContext == null || mData == null || mData.size() <= position){
            return;
        }

        PrivacyItemData findData = mData.get(position);

        // Types other than the four listed leave the holder showing whatever it was last bound to.
        switch (type) {
            case CustomAlertDialog.TYPE_FACEBOOK_IMPROVE_ONE:
            case CustomAlertDialog.TYPE_TWITTER_IMPROVE_ONE:
                holder.tvPrivacyTitle.setText(findData.getPrivacyTitle());
                holder.tvPrivacyDesc.setText(generateNotRecommended(findData.isNotRecommended()));
                // Every row carries the same current value after a click, so the check mark
                // appears on the row whose title matches it.
                if (findData.getPrivacyTitle().equals(findData.getCurrentValue())) {
                    holder.imgCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.imgCheck.setVisibility(View.GONE);
                }

                // The listener is reattached on each bind because holders are recycled across
                // positions.
                setListener(holder.itemView, position);

                break;
            case CustomAlertDialog.TYPE_FACEBOOK_IMPROVE_ALL:
            case CustomAlertDialog.TYPE_TWITTER_IMPROVE_ALL:
                holder.tvPrivacyTitle.setText(findData.getPrivacyTitle());
                holder.tvPrivacyDesc.setText(generateDesc(findData.getCurrentValue(), findData.getPropertyValue()));
                holder.imgCheck.setVisibility(View.GONE);
                break;
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created on first use and reused for later rows.
        if (mInflater == null && mContext != null) {
            mInflater = LayoutInflater.from(mContext);
        }

        return new MyViewHolder(mInflater.inflate(R.layout.item_privacy_dialog, parent, false));
    }

    /**
     * Only the single-item types take clicks. Other types clear any listener left on a recycled
     * view.
     */
    private void setListener(View itemView, final int position) {
        if (type == CustomAlertDialog.TYPE_TWITTER_IMPROVE_ONE || type == CustomAlertDialog.TYPE_FACEBOOK_IMPROVE_ONE) {
            if (mData == null || mData.size() <= position){
                return;
            }

            final PrivacyItemData findData = mData.get(position);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writing the chosen title into every row, not just one, lets onBindViewHolder
                    // and the caller read the selection from any single row's current value.
                    for (int i = 0; i < mData.size(); i++) {
                        mData.get(i).setCurrentValue(findData.getPrivacyTitle());
                    }
                    // A full refresh moves the check mark off the previously chosen row.
                    notifyDataSetChanged();
                }
            });
        } else {
            itemView.setOnClickListener(null);
        }
    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must trigger a refresh.
     */
    public void setData(List<PrivacyItemData> mData) {
        this.mData = mData;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvPrivacyTitle;
        TextView tvPrivacyDesc;
        ImageView imgCheck;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tvPrivacyTitle = itemView.findViewById(R.id.tv_item_title);
            tvPrivacyDesc = itemView.findViewById(R.id.tv_item_desc);
            imgCheck = itemView.findViewById(R.id.img_check);
        }
    }
}
