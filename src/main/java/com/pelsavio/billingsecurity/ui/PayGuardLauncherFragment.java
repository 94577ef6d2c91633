package com.pelsavio.billingsecurity.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.billingsecurity.launcher.AppInfo;
import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.tmmspersonal.apac.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The protected apps, in their finance, shopping and other lists. Tapping one opens it through
 * the safe-launch check.
 */
public class PayGuardLauncherFragment extends Fragment {
    public static final int CATEGORY_FINANCE = 0;
    public static final int CATEGORY_SHOPPING = 1;
    public static final int CATEGORY_OTHERS = 2;

    @BindView(R.id.payguard_launcher_root)
    FrameLayout launcherRoot;
    @BindView(R.id.img_payguard_add)
    ImageView addApp;
    @BindView(R.id.id_launcher_desc)
    TextView idLauncherDesc;
    @BindView(R.id.scroll_launcher_content)
    ScrollView scrollLauncherContent;
    @BindView(R.id.rl_empty_launcher)
    RelativeLayout rlEmptyLauncher;
    private Unbinder unbinder;
    private LinearLayout lists;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payguard_launcher, container, false);
        unbinder = ButterKnife.bind(this, view);
        lists = new LinearLayout(getActivity());
        lists.setOrientation(LinearLayout.VERTICAL);
        scrollLauncherContent.addView(lists);
        BillingAppHelper.getInstance().ensureLoaded();
        showApps();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        showApps();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        String action = event.getAction();
        if ("launcher_app_loaded".equals(action) || "launcher_finance_changed".equals(action)
                || "launcher_shopping_changed".equals(action) || "launcher_others_changed".equals(action)) {
            showApps();
        }
    }

    private void showApps() {
        if (lists == null) {
            return;
        }
        lists.removeAllViews();
        BillingAppHelper helper = BillingAppHelper.getInstance();
        int count = addList(R.string.payguard_list_finance, helper.getFinanceApps()) + addList(R.string.payguard_list_shopping, helper.getShoppingApps())
                + addList(R.string.payguard_list_other, helper.getOtherApps());
        rlEmptyLauncher.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        scrollLauncherContent.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    private int addList(int title, List<AppInfo> apps) {
        if (apps.isEmpty()) {
            return 0;
        }
        TextView header = new TextView(getActivity());
        header.setText(title);
        lists.addView(header);
        for (final AppInfo app : apps) {
            TextView row = new TextView(getActivity());
            row.setText(app.label);
            row.setCompoundDrawablesWithIntrinsicBounds(app.icon, null, null, null);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayGuardLaunchingActivity.launch(getActivity(), app.icon, app.packageName, app.label);
                }
            });
            lists.addView(row);
        }
        return apps.size();
    }
}
