/*
 * Pages a ViewPager between a Facebook and a Twitter scanner shell, each a ShellFragment created
 * from its position index. On API 19 only the Facebook page is offered.
 */
package com.pelsavio.socialprivacyscanner.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelsavio.socialprivacyscanner.base.ShellFragment;

public class PrivacyScannerAdapter extends FragmentPagerAdapter {

    public static final int TAB_COUNT = 2;
    public static final int TAB_FACEBOOK = 0;
    public static final int TAB_TWITTER = 1;

    private Context mContext;
    private ShellFragment facebookShell;

    public PrivacyScannerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * This override and instantiateItem only delegate to FragmentPagerAdapter.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // only the Facebook tab on API 19
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            return 1;
        }
        return TAB_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the two tabs yields null.
        Fragment fragment = null;
        switch (position) {
            case TAB_FACEBOOK:
                // FragmentPagerAdapter calls getItem only when no fragment exists yet for a
                // position, so this keeps the most recently created Facebook shell.
                facebookShell = ShellFragment.newInstance(0);
                fragment = facebookShell;
                break;
            case TAB_TWITTER:
                fragment = ShellFragment.newInstance(1);
                break;
        }
        return fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Any position outside the two tabs is titled "Error".
        String title = "Error";
        switch (position) {
            case TAB_FACEBOOK:
                title = "Facebook";
                break;
            case TAB_TWITTER:
                title = "Twitter";
                break;
        }

        return title;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

}
