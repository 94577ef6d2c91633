/*
 * On each broadcast it receives, initializes the shared preference store and, only once the EULA
 * flag reads true, starts OptimizerService from the application context. A refused start is logged
 * instead of crashing the receiver.
 */
package com.pelsavio.optimizer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.optimizer.service.OptimizerService;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	AppPrefs.init(context);    	
        //first: start OptimizerService
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context.getApplicationContext());
    	boolean isAppActive = preferenceHelper.getEulaAccepted();
        
    	if( isAppActive )
    	{
    		try
    		{
    			Intent serviceIntent = new Intent(context, OptimizerService.class);
    			// Android throws IllegalStateException when an app may not start a service from
    			// the background, so the catch keeps the receiver from failing.
    			context.getApplicationContext().startService(serviceIntent);
    		}
    		catch(IllegalStateException  ise)
    		{
    			Logger.error("Not allowed to start optimizer service Intent");
    		}
    	}
    }

}
