/*
 * Shows a dismissible uninstall-protection banner inside another screen. Tapping it opens
 * UninstallProtectionActivity with from_feature 1 when the host passed FROM_ACTIVITY 1, and 0
 * otherwise. The close button removes the fragment and turns off the footer preference that
 * matches the host: 2 for the PC flag and 1 for the LDP flag.
 */
package com.pelsavio.tmmssuite.uninstallprotection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class UninstallProtectionFooterFragment extends Fragment{

    private static final String TAG = LogTagUtil.getLogTag(UninstallProtectionFooterFragment.class);

    private ImageButton closeButton = null;
    /**
     * Stays 2 when there are no arguments. Arguments without FROM_ACTIVITY give 0, for which
     * tapping still sends from_feature 0 but closing clears neither preference.
     */
    private int fromActivity = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance survives configuration changes, and onActivityCreated re-reads the
        // arguments each time the host is recreated.
        setRetainInstance(true);
    }

    void updateVisibility() {}

    private void applyArguments() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.log(TAG, "onActivityCreated()");

        Bundle args = getArguments();
        if (args != null) {
            fromActivity = args.getInt("FROM_ACTIVITY");
        }

        applyArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Logger.log(TAG, "onCreateView()");


        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.uninstall_protection_footer,container,false);
        RelativeLayout upAlertBar = (RelativeLayout) v.findViewById(R.id.up_alert_bar);
        upAlertBar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UninstallProtectionActivity.class);
                if (fromActivity == 1) {
                    // UninstallProtectionActivity maps 1 to fromLDP and any other value sent here
                    // to fromPC.
                    intent.putExtra("from_feature", 1);
                } else {
                    intent.putExtra("from_feature", 0);
                }
                startActivity(intent);
            }
        });

        closeButton = (ImageButton) v.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                UninstallProtectionFooterFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(UninstallProtectionFooterFragment.this).commit();
                if (fromActivity == 2) {
                    AppPrefs.setPcUninstallProtectionFootShouldOn(false);
                } else if (fromActivity == 1) {
                    AppPrefs.setLdpUninstallProtectionFootShouldOn(false);
                }
            }
        });
        
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        Logger.log(TAG, "onResume()");
        
        updateVisibility();
    }
}
