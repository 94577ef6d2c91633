package com.pelsavio.socialprivacyscanner.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookLoginFragment;
import com.pelsavio.socialprivacyscanner.twitter.ui.TwitterLoginFragment;
import com.pelsavio.tmmspersonal.apac.R;

/**
 * One pager tab. Its fl_shell container holds the tab's fragment stack, which starts with the
 * login page of the tab's network: shell type 0 is Facebook, 1 is Twitter.
 */
public class ShellFragment extends BaseFragment {
    private static final String SHELL_TYPE = "shell_type";

    public static ShellFragment newInstance(int shellType) {
        ShellFragment fragment = new ShellFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SHELL_TYPE, shellType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored shell gets its child fragments back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        if (getArguments().getInt(SHELL_TYPE) == 1) {
            FragmentCacheHelper.getInstance().addFragment(getChildFragmentManager(),
                    TwitterLoginFragment.newInstance(), 1, FragmentCacheHelper.TWITTER_LOGIN);
        } else {
            FragmentCacheHelper.getInstance().addFragment(getChildFragmentManager(),
                    FacebookLoginFragment.newInstance(), 0, FragmentCacheHelper.FACEBOOK_LOGIN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_shell, container, false);
    }
}
