/*
 * An AlertDialog that shows one of five layouts, chosen by the type given to the constructor: an
 * improve-all or improve-one privacy list for Facebook or Twitter, or a Twitter password prompt.
 * The constructor stores the list by type, inflates one shared layout and configures it in
 * setupView. It then attaches a PrivacyDialogAdapter to the RecyclerView and wires the buttons.
 * showCustom must be used to display the dialog, because it installs the inflated view into the
 * window and sizes it. Both buttons notify the optional OnDialogClickListener and then dismiss.
 * For the password type, the typed text is kept for getEditTextContent.
 */
package com.pelsavio.socialprivacyscanner.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.adapter.PrivacyDialogAdapter;
import com.pelsavio.socialprivacyscanner.data.PrivacyItemData;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.List;

public class CustomAlertDialog extends AlertDialog {

    /**
     * The value passed to the constructor decides which views setupView shows and whether the
     * password watcher and soft keyboard are used.
     */
    public static final int TYPE_FACEBOOK_IMPROVE_ALL = 0;
    public static final int TYPE_FACEBOOK_IMPROVE_ONE = 1;
    public static final int TYPE_TWITTER_IMPROVE_ALL = 2;
    public static final int TYPE_TWITTER_IMPROVE_ONE = 3;
    public static final int TYPE_TWITTER_PASSWORD = 4;

    private View mContentView;
    private Context mContext;
    /**
     * At most one of these two lists is set, depending on type. The password type sets neither,
     * though the adapter still gets the data.
     */
    private List<PrivacyItemData> mAllConcernList;
    private List<PrivacyItemData> mSingleConcernOptionList;
    private String selectedOption;
    private Button mBtnOk;
    private Button mBtnCancel;

    /**
     * Stays -1 until the constructor stores the caller's type. A type outside 0 to 4 matches no
     * case in setupView, so the layout keeps its inflated state.
     */
    private int mDialogType = -1;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private PrivacyDialogAdapter mAdapter;
    private TextView mTvHeader;
    private TextView mTvTitle;
    private TextView mTvDesc;
    private EditText mEtPassword;
    private ImageView mImgLight;
    private OnDialogClickListener mOnDialogClickListener;
    private TextView mTwitterHint;
    private View mDividerView;
    /**
     * Stays null until the user types in the password field.
     */
    private String mEditTextContent;
    private InputMethodManager mInputMethodManager;

    public interface OnDialogClickListener {

        void onConfirm();

        void onCancel();
    }

    public CustomAlertDialog(Context context, int dialogType, List<PrivacyItemData> data) {
        super(context);
        this.mContext = context;
        this.mDialogType = dialogType;
        // The list is stored before initView because setupView reads mSingleConcernOptionList for
        // the single-concern title.
        if (mDialogType == TYPE_FACEBOOK_IMPROVE_ALL || mDialogType == TYPE_TWITTER_IMPROVE_ALL) {
            this.mAllConcernList = data;
        } else if (mDialogType == TYPE_FACEBOOK_IMPROVE_ONE || mDialogType == TYPE_TWITTER_IMPROVE_ONE) {
            this.mSingleConcernOptionList = data;
        }
        // initView must run first, since initData and initListener both use views it looks up.
        initView();
        initData(data);
        initListener();
    }

    private void initData(List<PrivacyItemData> data) {
        // The adapter also receives the type, and it gets the data even for the password type,
        // where the recycler is hidden.
        mAdapter = new PrivacyDialogAdapter(mContext, data, mDialogType);
        mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
    }

    private void initListener() {
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, while the dialog is still open.
                if (mOnDialogClickListener != null) {
                    mOnDialogClickListener.onConfirm();
                }
                dismiss();
            }
        });
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDialogClickListener != null)
                    mOnDialogClickListener.onCancel();
                dismiss();
            }
        });

        // Only the password dialog tracks input; dismiss removes this same watcher.
        if (mDialogType == TYPE_TWITTER_PASSWORD) {
            mEtPassword.addTextChangedListener(textWatcher);
        }
    }

    private void initView() {
        // One layout serves all types, and setupView hides or shows parts of it. It is inflated
        // with no parent, so it isn't shown until showCustom sets it as the window content.
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_privacy_improve_all, null, false);
        mRecycler = (RecyclerView) mContentView.findViewById(R.id.recycler_privacy);
        mTvHeader = (TextView) mContentView.findViewById(R.id.tv_head_title);
        mTvTitle = (TextView) mContentView.findViewById(R.id.tv_title);
        mTvDesc = (TextView) mContentView.findViewById(R.id.tv_desc);
        mEtPassword = (EditText) mContentView.findViewById(R.id.edit_twitter_password);
        mImgLight = (ImageView) mContentView.findViewById(R.id.img_light);
        mTwitterHint = (TextView) mContentView.findViewById(R.id.tv_twitter_password_hint);
        mBtnCancel = (Button) mContentView.findViewById(R.id.btn_cancel);
        mBtnOk = (Button) mContentView.findViewById(R.id.btn_ok);
        mDividerView = mContentView.findViewById(R.id.view_divider);

        setupView(mDialogType);
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void setupView(int dialogType) {

        switch (dialogType) {
            case TYPE_FACEBOOK_IMPROVE_ALL:
                mTvHeader.setText(R.string.facebook_scan_title);
                mTvHeader.setTextColor(mContext.getResources().getColor(R.color.color_facebook_title));
                mTvTitle.setText(R.string.improve_all_concerns);
                mTvDesc.setText(R.string.improve_all_concerns_desc);

                mEtPassword.setVisibility(View.GONE);
                mImgLight.setVisibility(View.GONE);
                mTwitterHint.setVisibility(View.GONE);
                break;
            // The password field, icon and hint for this case are hidden after the switch,
            // together with TWITTER_IMPROVE_ONE.
            case TYPE_FACEBOOK_IMPROVE_ONE:
                mTvHeader.setText(R.string.facebook_scan_title);
                mTvHeader.setTextColor(mContext.getResources().getColor(R.color.color_facebook_title));
                // The single-concern description comes from the first list item. A null or empty
                // list leaves the layout's own text.
                if (mSingleConcernOptionList != null && !mSingleConcernOptionList.isEmpty()) {
                    mTvDesc.setText(mSingleConcernOptionList.get(0).getSinglePrivacyTitle());
                }
                mTvTitle.setText(R.string.privacy_setting_title);
                break;
            case TYPE_TWITTER_IMPROVE_ONE:
                mTvHeader.setText(R.string.twitter_scan_title);
                mTvHeader.setTextColor(mContext.getResources().getColor(R.color.color_twitter_title));

                if (mSingleConcernOptionList != null && !mSingleConcernOptionList.isEmpty()) {
                    mTvDesc.setText(mSingleConcernOptionList.get(0).getSinglePrivacyTitle());
                }
                mTvTitle.setText(R.string.privacy_setting_title);
                break;
            case TYPE_TWITTER_IMPROVE_ALL:
                mTvHeader.setText(R.string.twitter_scan_title);
                mTvHeader.setTextColor(mContext.getResources().getColor(R.color.color_twitter_title));
                mTvTitle.setText(R.string.improve_all_concerns);
                mTvDesc.setText(R.string.improve_all_concerns_desc);
                mEtPassword.setVisibility(View.GONE);
                mImgLight.setVisibility(View.GONE);
                mTwitterHint.setVisibility(View.GONE);
                break;
            case TYPE_TWITTER_PASSWORD:
                // The password prompt hides the list and its divider, and shows the field, icon
                // and hint instead.
                mDividerView.setVisibility(View.GONE);
                mTvHeader.setText(R.string.twitter_scan_title);
                mTvHeader.setTextColor(mContext.getResources().getColor(R.color.color_twitter_title));
                mTvTitle.setText(R.string.confirm_twitter_password_title);
                mTvDesc.setText(R.string.confirm_twitter_password_desc);

                mRecycler.setVisibility(View.GONE);
                mEtPassword.setVisibility(View.VISIBLE);
                mImgLight.setVisibility(View.VISIBLE);
                mTwitterHint.setVisibility(View.VISIBLE);

                mBtnOk.setText(R.string.ok);
                break;
        }

        // single-concern dialogs only offer an OK button
        if (dialogType == TYPE_FACEBOOK_IMPROVE_ONE || dialogType == TYPE_TWITTER_IMPROVE_ONE) {
            mBtnCancel.setVisibility(View.GONE);
            mEtPassword.setVisibility(View.GONE);
            mImgLight.setVisibility(View.GONE);
            mTwitterHint.setVisibility(View.GONE);

            mBtnOk.setText(R.string.ok);
        }
    }

    public void showCustom() {
        // show() runs first because AlertDialog builds its own window content during its first
        // show. Setting mContentView afterwards replaces that content.
        show();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is 90% of what ViewUtil.getScreenWidth returns; for 1080 that gives (int) 972.0 =
        // 972 px. Height follows the content.
        lp.width = (int)( ViewUtil.getScreenWidth(mContext)* 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        setCanceledOnTouchOutside(false);
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.color.transparent);
            dialogWindow.setContentView(mContentView);

            if (mDialogType == TYPE_TWITTER_PASSWORD) {
                // AlertDialog can set FLAG_ALT_FOCUSABLE_IM when its own content has no text
                // input, which keeps the soft keyboard away from the EditText. Clearing it lets
                // the keyboard appear, and ADJUST_RESIZE shrinks the window so the field stays
                // visible above the keyboard.
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                showSoftInputFromWindow();
            }
        }
    }

    /**
     * Replaces the adapter's data and redraws the whole list, and the type decides which field
     * keeps the reference. setupView is not rerun, so a new first item does not change the
     * single-concern description.
     */
    public void updataData(List<PrivacyItemData> data) {

        if (mDialogType == TYPE_FACEBOOK_IMPROVE_ALL || mDialogType == TYPE_TWITTER_IMPROVE_ALL) {
            this.mAllConcernList = data;
        } else if (mDialogType == TYPE_FACEBOOK_IMPROVE_ONE || mDialogType == TYPE_TWITTER_IMPROVE_ONE) {
            this.mSingleConcernOptionList = data;
        }
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the full current text after every edit; getEditTextContent returns this value.
            mEditTextContent = s.toString();
        }
    };

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.mOnDialogClickListener = onDialogClickListener;
    }

    public String getEditTextContent() {
        return mEditTextContent;
    }

    public void showSoftInputFromWindow() {
        if (mEtPassword != null) {
            // The field is made focusable before the keyboard request. Exceptions from
            // showSoftInput are ignored, so a failed request doesn't stop the dialog from showing.
            mEtPassword.setFocusable(true);
            mEtPassword.setFocusableInTouchMode(true);
            if (mInputMethodManager != null) {
                try {
                    mInputMethodManager.showSoftInput(mEtPassword, 0);
                } catch (Exception e) {
                }
            }
        }
    }

    public void hideSoftInputFromWindow() {
        if (mInputMethodManager != null && mEtPassword != null) {
            try {
                Window window = getWindow();
                if (window != null) {
                    // Uses the decor view's window token, so it hides the keyboard for this
                    // dialog's window as a whole.
                    mInputMethodManager.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void dismiss() {
        // For the password type, the watcher is removed and the keyboard hidden before
        // super.dismiss, while the window still exists to supply its token.
        if (mDialogType == TYPE_TWITTER_PASSWORD) {
            mEtPassword.removeTextChangedListener(textWatcher);
            hideSoftInputFromWindow();
        }
        super.dismiss();
    }
}
