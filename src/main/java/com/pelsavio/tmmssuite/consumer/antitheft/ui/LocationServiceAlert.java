/*
 * Shows a title-less screen telling the user that location access is off, with one button that
 * dismisses it and one that opens the system location settings. onCreate removes the title bar,
 * builds the layout and wires both buttons, each of which closes the screen.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class LocationServiceAlert extends BaseActivity {
    Button laterButton = null;
    Button okButton = null;
    TextView locationServiceText = null;
    ImageView icon = null;
    
    private void initViews() {
        // The layout must be set first, or the findViewById lookups below return null.
        setContentView( R.layout.location_service_alert );
        
        locationServiceText = (TextView)findViewById(R.id.tv_location_service );
        locationServiceText.setText(R.string.ldp_location_disable_alert);
        
        laterButton = (Button) findViewById( R.id.btn_location_service_later );
        laterButton.setOnClickListener( new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        okButton = (Button) findViewById( R.id.btn_location_service_ok );
        okButton.setOnClickListener( new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The alert is finished after the settings request, so coming back from settings
                // does not show it again.
                GpsLocationHelper.openLocationSettings();
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This must come before setContentView in initViews, since Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initViews();
        ViewUtil.setup(this);
    }
}
