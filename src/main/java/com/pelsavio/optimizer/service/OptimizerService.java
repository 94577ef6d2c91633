/*
 * Runs a long-lived service, both started and bound, that owns a BatteryInfoManager and answers
 * battery queries from bound clients. onCreate sets up a single handler thread and the battery
 * model. Each start command posts its Intent to that thread, where handleIntent clears the shared
 * static wake lock whatever the Intent holds. Bound callers reach this instance through
 * LocalBinder and use the getters and listener methods, all of which read the manager built in
 * onCreate. onDestroy releases that manager and stops the handler's looper.
 */
package com.pelsavio.optimizer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.batterystatus.business.BatteryInfoManager;
import com.pelsavio.optimizer.batterystatus.business.BatteryState;
import com.pelsavio.optimizer.batterystatus.business.BatteryTimeEstimate;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.Calendar;

public class OptimizerService extends Service {

	private static final String TAG = OptimizerService.class.getSimpleName();
	private Binder binder = new LocalBinder();
	private MessageHandler handler;
    private Looper looper;
    private BatteryInfoManager batteryInfoManager = null;
    /**
     * Guards initHandler so the handler thread is created once, even though both onCreate and
     * onStartCommand call it.
     */
    private Boolean initialized = Boolean.FALSE;
    /**
     * Static, so one lock is shared by every instance; it is released and cleared only while
     * holding wakeLockLock.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private final static Object wakeLockLock = OptimizerService.class;
	
	public class LocalBinder extends Binder {

		public OptimizerService getService() {
			return OptimizerService.this;
		}
	}

	private void initHandler() {
		synchronized (initialized) {
	    	if (!initialized) {
			    HandlerThread thread = new HandlerThread("sync job dispatch Thread");
			    thread.start();

			    looper = thread.getLooper();
			    handler = new MessageHandler(looper);
			    initialized = Boolean.TRUE;
	    	}
		}
	}

	private final class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			handleIntent((Intent)msg.obj);
		}
	}

	public BatteryTimeEstimate getBatteryLevelInfo( float level) {
		return batteryInfoManager.notifyBatteryTimeChange(level);
	}


    public BatteryState getBatteryStatus(){
        return batteryInfoManager.getCurrentState();
    }


	/**
	 * Runs on the handler thread. Every path ends by releasing and nulling the wake lock if one is
	 * set: a null Intent, a getAction that throws (rethrown after the release), a null action and
	 * the normal path alike.
	 */
	public void handleIntent(Intent intent) {
			
		if( intent == null )
		{	
			if (wakeLock == null) {
				Logger.log(TAG, "sWakeLock is null");
			} else {
                synchronized (wakeLockLock) {
				    wakeLock.release();
                    wakeLock = null;
                }
			}
			return;
		}
		
		String action = null;
		try
		{
			action = intent.getAction();
		}
		catch (Throwable e)
		{
			if (wakeLock == null) {
				Logger.log(TAG, "sWakeLock is null");
			} else {
                synchronized (wakeLockLock) {
                    wakeLock.release(); 
                    wakeLock = null;
                }
			}
			throw e;
		}

		if( action == null )
		{		
			if (wakeLock == null) {
				Logger.log(TAG, "sWakeLock is null");
			} else {
                synchronized (wakeLockLock) {
                    wakeLock.release();  
                    wakeLock = null;
                }
			}
			return;
		}		
       
        if (wakeLock == null) {
			Logger.log(TAG, "sWakeLock is null");
		} else {
            synchronized (wakeLockLock) {
                wakeLock.release();
                wakeLock = null;
            }
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		Logger.log(TAG, "Optimizer service is starting...");
		super.onCreate();
		
		initHandler();

		// Records the first-run timestamp once; a stored zero means it was never set.
		if (PreferenceManager2.getFirstInMainUiTime() == 0) {
			PreferenceManager2.setFirstInMainUiTime(Calendar.getInstance().getTimeInMillis());
		}
	
		//init model
		if( batteryInfoManager == null )
		{
			// Created once here. getBatteryLevelInfo, getBatteryStatus, the two time estimates and
			// isOptimizationNeeded dereference it without a null check, unlike the listener
			// methods.
			batteryInfoManager = new BatteryInfoManager(getApplicationContext());
			batteryInfoManager.initialize();
			BatteryModel.getInstance(getApplicationContext());
		}
		
	}

	@Override
	public void onDestroy(){
		batteryInfoManager.release();
		// Stops the handler thread's message loop; messages still queued are dropped.
		looper.quit();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.log(TAG, "onStart...");
		
		// Hands the Intent to the handler thread so handleIntent never runs on the main thread.
		Message msg = handler.obtainMessage();
		msg.obj = intent;
		handler.sendMessage(msg);
		super.onStart(intent, startId);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "Optimizer service is onStartCommand...");
        initHandler();
        onStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which reaches
        // handleIntent with a null Intent.
        return START_STICKY;
    }

    public void addBatteryListener( BatteryInfoManager.BatteryChangeListener listener ){
      if( batteryInfoManager != null )
          batteryInfoManager.addListener(listener);
    }

    public long getBatteryLifeMillis() {
    	return batteryInfoManager.getDischargeTimeEstimate();
    }
    
    public void removeBatteryListener( BatteryInfoManager.BatteryChangeListener listener ){
        if(batteryInfoManager != null )
            batteryInfoManager.removeListener(listener);
      }

    public long getChargingMillis() {
    	return batteryInfoManager.getChargeTimeEstimate();
    }

    public boolean isOptimizationNeeded() {
    	// Compares the current battery state with the manager's threshold; true means the state is
    	// below it.
    	return batteryInfoManager.isBelowThreshold(batteryInfoManager.getCurrentState());
    }
    
}
