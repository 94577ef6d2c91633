/*
 * Lists a social account's privacy settings as rows of title and current choice, and turns a row
 * click into an edit dialog whose confirmed choice is posted to a Handler. Each bind builds a
 * dialog option list from the item's possible-value map. The dialog marks a choice by writing it
 * into every option's current value. Cancel or Back restores the value captured when the dialog
 * opened, while confirm compares against that value and, if it changed, sends the item id and the
 * selected option id. Facebook pages send at once; any other page type first collects a password
 * in a second dialog and includes it in the message.
 */
package com.pelsavio.socialprivacyscanner.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.PrivacyResultFragment;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;
import com.pelsavio.socialprivacyscanner.data.PrivacyItemData;
import com.pelsavio.socialprivacyscanner.facebook.business.FacebookScanController;
import com.pelsavio.socialprivacyscanner.twitter.business.TwitterScanController;
import com.pelsavio.socialprivacyscanner.widget.CustomAlertDialog;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrivacyItemAdapter extends RecyclerView.Adapter<PrivacyItemAdapter.PrivacyViewHolder> {

    private Context mContext;
    private Activity mActivity;

    /**
     * Scanned setting items, one per row. getCurrent must hold a decimal integer string, since
     * Integer.parseInt throws NumberFormatException otherwise.
     */
    private List<FBScanItemData> mRiskList;
    private LayoutInflater mLayoutInflater;
    private FacebookScanController fbScanController;
    private TwitterScanController twScanController;
    /**
     * Receives the update messages; no setting is changed in this class.
     */
    private Handler mHandler;
    /**
     * Compared with PrivacyResultFragment.TYPE_FACEBOOK; any other value takes the password path.
     */
    private int mPageType = 0;

    private ObjectAnimator mAlphaInAnim;
    private ObjectAnimator mAlphaOutAnim;
    private ObjectAnimator mPushUpAnim;

    /**
     * Labels for toggle settings, whose possible values carry "null" instead of a name.
     */
    private String mSwitchOffStr;
    private String mSwitchOnStr;

    private static final int SWITCH_ON = 1;
    private static final int SWITCH_OFF = 0;

    public PrivacyItemAdapter(Activity activity, Handler handler, List<FBScanItemData> dataList, int pageType) {
        // Strings and inflation use this context, while dialogs are built on mActivity.
        mContext = AppContextProvider.getContext(AppContextHolder.instance);
        mActivity = activity;
        mHandler = handler;

        mSwitchOffStr = mContext.getString(R.string.privacy_setting_turn_off);
        mSwitchOnStr = mContext.getString(R.string.privacy_setting_turn_on);

        mRiskList = dataList;
        mPageType = pageType;

        initAnim();
    }

    /**
     * Turns one item's possible-value map into dialog rows, one per entry, in the map's iteration
     * order. Entries whose value contains "null" are toggles: key 0 becomes the off label and any
     * other key the on label. Every toggle row's current value is the off label when getCurrent
     * parses to 0, and the on label otherwise. Other entries use the entry value as title and the
     * map value at the parsed current key as current value. Example: {0:"null", 1:"null"} with
     * current "1" gives rows Off and On, both with current value On.
     */
    private List<PrivacyItemData> generateListDataForDialog(FBScanItemData itemData){
        if (itemData == null){
            return null;
        }

        List<PrivacyItemData> privacyItemDataList = new ArrayList<>();

        Map<Integer, String> valueMap = itemData.getPossibleValueMap();

        for (Map.Entry<Integer, String> entry : valueMap.entrySet()){
            PrivacyItemData tempData = new PrivacyItemData();

            tempData.setSinglePrivacyTitle(itemData.getTitle());

            if (entry.getValue().contains("null")){
                if (entry.getKey() == 0){
                    tempData.setOptionId(entry.getKey() + "");
                    tempData.setPrivacyTitle(mSwitchOffStr);
                    tempData.setCurrentValue(Integer.parseInt(itemData.getCurrent()) == 0 ? mSwitchOffStr : mSwitchOnStr);
                }else{
                    tempData.setOptionId(entry.getKey() + "");

                    // turn on
                    tempData.setPrivacyTitle(mSwitchOnStr);

                    tempData.setCurrentValue(Integer.parseInt(itemData.getCurrent()) == 0 ? mSwitchOffStr : mSwitchOnStr);
                }
            }else {
                tempData.setOptionId(entry.getKey() + "");
                tempData.setPrivacyTitle(entry.getValue());

                // If the parsed key is absent from the map, this is null and no row shows as
                // checked.
                String currentValueStr = valueMap.get(Integer.parseInt(itemData.getCurrent()));
                tempData.setCurrentValue(currentValueStr);
            }

            // Risk is checked per option id, so each row can carry its own not-recommended note.
            tempData.setNotRecommended(itemData.isRisk(entry.getKey() + ""));

            // The single-item dialog built here does not display the property value.
            tempData.setPropertyValue("");

            privacyItemDataList.add(tempData);
        }

        return privacyItemDataList;
    }

    /**
     * Returns the option id of the first row whose title equals its current value, which is the
     * row the dialog shows as checked. It returns an empty string when nothing matches or the list
     * is null. With the toggle example above and On chosen, this gives "1".
     */
    private String getSelectedOption(List<PrivacyItemData> list){
        if (list == null){
            return "";
        }

        for (int i = 0; i < list.size(); i++){
            PrivacyItemData currentData = list.get(i);

            String title = currentData.getPrivacyTitle();
            String currentValue = currentData.getCurrentValue();

            if (title != null && currentValue != null && title.equals(currentValue)){
                return currentData.getOptionId();
            }
        }

        return "";
    }

    /**
     * Builds three 300 ms animators with no target view: alpha from 1 to 0, alpha from 0 to 1, and
     * a translationY slide from 20 dp down to rest.
     */
    private void initAnim() {
        mAlphaInAnim = new ObjectAnimator();
        mAlphaInAnim.setPropertyName("alpha");
        mAlphaInAnim.setFloatValues(1.0f, 0.0f);
        mAlphaInAnim.setDuration(300);

        mAlphaOutAnim = new ObjectAnimator();
        mAlphaOutAnim.setPropertyName("alpha");
        mAlphaOutAnim.setFloatValues(0.0f, 1.0f);
        mAlphaOutAnim.setDuration(300);

        mPushUpAnim = new ObjectAnimator();
        mPushUpAnim.setPropertyName("translationY");
        mPushUpAnim.setFloatValues(ViewUtil.dpToPx(mContext, 20.0f), 0.0f);
        mPushUpAnim.setDuration(300);
    }

    /**
     * Writes one value into every row to undo a selection made while the dialog was open. This
     * keeps the rule that all rows share one current value.
     */
    private void resetCurrentOption(String currentValue, List<PrivacyItemData> list){
        if (currentValue == null || list == null){
            return;
        }

        for (int i = 0; i < list.size(); i++){
            PrivacyItemData data = list.get(i);
            data.setCurrentValue(currentValue);
        }
    }

    private void setOnClickListener(final PrivacyViewHolder holder, final FBScanItemData data){
        if (holder == null || data == null){
            return;
        }

        // The option list is built once per bind and shared by the dialog and every callback
        // below, so they all see the same selection state.
        final List<PrivacyItemData> dataList = generateListDataForDialog(data);

        holder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacySettingDialog(data, dataList);
            }
        });
    }

    /**
     * Compares only the first row, which is enough because a selection writes the same current
     * value into every row. A null original, a null list or an empty list counts as no change.
     */
    private boolean shouldUpdate(String originalOption, List<PrivacyItemData> list){
        if (originalOption == null || list == null || list.isEmpty()){
            return false;
        }

        String currentOption = list.get(0).getCurrentValue();

        return currentOption != null && !currentOption.equals(originalOption);
    }

    private void showPrivacySettingDialog(final FBScanItemData data, final List<PrivacyItemData> dataList){
        if (data == null || dataList == null || dataList.isEmpty()){
            return;
        }

        CustomAlertDialog dialog = null;
        CustomAlertDialog.OnDialogClickListener listener = null;

        if (mPageType == PrivacyResultFragment.TYPE_FACEBOOK){
            dialog = new CustomAlertDialog(mActivity, CustomAlertDialog.TYPE_FACEBOOK_IMPROVE_ONE, dataList);

            if (dataList == null || dataList.isEmpty()){
                return;
            }

            // Captured before any click can change the rows, so cancel, Back and confirm all
            // compare against or restore this value.
            final String oriValue =dataList.get(0).getCurrentValue();
            final CustomAlertDialog customAlertDialog = dialog;

            // Back is consumed here so the rows are reset before dismissal, the same as with the
            // cancel button.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_BACK){
                        resetCurrentOption(oriValue, dataList);
                        customAlertDialog.dismiss();
                        return true;
                    }

                    return false;
                }
            });

            listener = new CustomAlertDialog.OnDialogClickListener() {
                @Override
                public void onCancel() {
                    resetCurrentOption(oriValue, dataList);
                }

                @Override
                public void onConfirm() {
                    boolean result = shouldUpdate(oriValue, dataList);

                    // An unchanged choice sends nothing.
                    if (result){
                        String currentOption = getSelectedOption(dataList);

                        // sent update message
                        Message message = Message.obtain();
                        message.what = PrivacyResultFragment.MSG_IMPROVE_FACEBOOK_ONE;

                        Bundle bundle = new Bundle();
                        bundle.putString("itemId", data.getItemId());
                        bundle.putString("itemValue", currentOption);
                        // Facebook updates carry an empty password.
                        bundle.putString("password", "");

                        message.setData(bundle);

                        mHandler.sendMessage(message);
                    }
                }
            };
        }else{ // twitter
            dialog = new CustomAlertDialog(mActivity, CustomAlertDialog.TYPE_TWITTER_IMPROVE_ONE, dataList);

            if (dataList == null || dataList.isEmpty()){
                return;
            }

            final String oriValue =dataList.get(0).getCurrentValue();
            final CustomAlertDialog customAlertDialog = dialog;

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_BACK){
                        resetCurrentOption(oriValue, dataList);
                        customAlertDialog.dismiss();
                        return true;
                    }

                    return false;
                }
            });

            listener = new CustomAlertDialog.OnDialogClickListener() {
                @Override
                public void onCancel() {
                    resetCurrentOption(oriValue, dataList);
                }

                @Override
                public void onConfirm() {
                    boolean result = shouldUpdate(oriValue, dataList);

                    if (result){
                        // A changed choice opens a second dialog over the same rows to collect a
                        // password. The update is sent only if that dialog is confirmed.
                        final CustomAlertDialog passwordDialog = new CustomAlertDialog(mActivity, CustomAlertDialog.TYPE_TWITTER_PASSWORD, dataList);

                        passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface passwordDialog, int i, KeyEvent keyEvent) {
                                if (i == KeyEvent.KEYCODE_BACK){
                                    // Leaving the password dialog restores the original value, so
                                    // the rows stop showing the unconfirmed choice.
                                    resetCurrentOption(oriValue, dataList);
                                    passwordDialog.dismiss();
                                    return true;
                                }

                                return false;
                            }
                        });

                        passwordDialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickListener() {
                            @Override
                            public void onCancel() {
                                resetCurrentOption(oriValue, dataList);
                            }

                            @Override
                            public void onConfirm() {
                                String currentOption = getSelectedOption(dataList);

                                // sent update message
                                Message message = Message.obtain();
                                message.what = 7;

                                Bundle bundle = new Bundle();
                                bundle.putString("itemId", data.getItemId());
                                bundle.putString("itemValue", currentOption);
                                // The text typed into the password dialog travels with the option
                                // id.
                                bundle.putString("password", passwordDialog.getEditTextContent());

                                message.setData(bundle);

                                mHandler.sendMessage(message);
                            }
                        });

                        passwordDialog.showCustom();
                    }
                }
            };
        }

        // Each branch has set both dialog and listener by this point, since the empty-list case
        // returned earlier.
        dialog.setOnDialogClickListener(listener);

        dialog.showCustom();
    }

    @Override
    public int getItemCount() {
        return mRiskList == null ? 0 : mRiskList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull PrivacyViewHolder holder, int position) {

        // Positions past the end leave the row unbound.
        if (mRiskList != null && mRiskList.size() > position) {
            FBScanItemData data = mRiskList.get(position);

            TextView title = holder.mPrivacyTitle;
            TextView selection = holder.mPrivacySelection;

            String textTitle = data.getTitle();
            data.getCurrent();
            String textSelection = null;
            // Toggle settings show the on or off label depending on whether current parses to 0.
            // Named settings show the map value at the current key, which is null if that key is
            // absent.
            if (data.getPossibleValueMap().values().contains("null")) {
                //confirm toggle status
                textSelection = Integer.parseInt(data.getCurrent()) == 0 ? mSwitchOffStr : mSwitchOnStr;
            } else {
                int selectValue = Integer.parseInt(data.getCurrent());
                textSelection = data.getPossibleValueMap().get(selectValue);
            }

            title.setText(textTitle);
            selection.setText(textSelection);

            // Rebinding replaces the listener and regenerates the option list, so the dialog
            // reflects this item's data at bind time.
            setOnClickListener(holder, data);
        }
    }

    @NonNull
    @Override
    public PrivacyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created on first use from mContext and then reused.
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        return new PrivacyViewHolder(mLayoutInflater.inflate(R.layout.item_privacy_info, parent, false));
    }

    public void setFbScanController(FacebookScanController controller){
        fbScanController = controller;
    }

    public void setTwScanController(TwitterScanController controller){
        twScanController = controller;
    }

    class PrivacyViewHolder extends RecyclerView.ViewHolder {

        TextView mPrivacyTitle;
        TextView mPrivacySelection;
        View mDivider;

        View mItemView;

        private PrivacyViewHolder(@NonNull View itemView) {
            super(itemView);

            mItemView = itemView;

            mPrivacyTitle = itemView.findViewById(R.id.tv_privacy_title);
            mPrivacySelection = itemView.findViewById(R.id.tv_privacy_selection);
            mDivider = itemView.findViewById(R.id.view_divider);
        }
    }
}
