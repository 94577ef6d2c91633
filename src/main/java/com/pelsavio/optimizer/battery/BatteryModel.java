/*
 * Keeps one shared link to OptimizerService and answers battery questions through it, falling back
 * to empty or zero values while the service is not connected. Construction starts the optimizer
 * controller, initializes the config and begins binding. Listeners added before the connection
 * arrives are queued in pendingListeners and handed to the service in onServiceConnected.
 * getBatteryState blends the service's state with the system BatteryManager on newer platforms,
 * and isBatteryNotificationNeeded combines provider, config and license checks.
 */
package com.pelsavio.optimizer.battery;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

import com.pelsavio.optimizer.batterystatus.business.BatteryInfoManager;
import com.pelsavio.optimizer.batterystatus.business.BatteryState;
import com.pelsavio.optimizer.batterystatus.business.BatteryTimeEstimate;
import com.pelsavio.optimizer.config.OptimizerConfig;
import com.pelsavio.optimizer.estimate.OptimizerController;
import com.pelsavio.optimizer.service.OptimizerService;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import java.util.ArrayList;

/**
 * Binds to {@link OptimizerService} and exposes the battery state and time estimates.
 */
public class BatteryModel {
	private static final String TAG = "a";

	private static BatteryModel instance = null;

	private Context context = null;

	private ActivityManager activityManager = null;

	private OptimizerConfig optimizerConfig;

	private OptimizerController controller;

	/**
	 * Guarded by its own monitor because callers fill it while the connection callback drains it.
	 */
	private ArrayList<BatteryInfoManager.BatteryChangeListener> pendingListeners = new ArrayList<BatteryInfoManager.BatteryChangeListener>();

	/**
	 * Holds the result of the last bindService call, so a failed bind leaves it false and lets a
	 * later call try again.
	 */
	private boolean bound = false;

	private OptimizerService service = null;
	
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
        	try {
				// Any other binder leaves service null, so queued listeners stay queued and the
				// getters keep returning defaults.
				if (ibinder instanceof OptimizerService.LocalBinder) {
					service = ((OptimizerService.LocalBinder) ibinder).getService();
					if (service != null) {
						synchronized (pendingListeners) {
							for (BatteryInfoManager.BatteryChangeListener mPendingBatteryChangeListener : pendingListeners) {
								service.addBatteryListener(mPendingBatteryChangeListener);
							}
							Logger.info(TAG, "ModeImp addBatteryChangeListener success after onServiceConnected");
							pendingListeners.clear();
						}
					}
				}
			}
			catch(ClassCastException e) {
        		Logger.info(TAG,"optimizer service ClassCastException");
			}
        }
		public void onServiceDisconnected(ComponentName className) {
			// After this, new listeners are queued again and the getters fall back to their
			// defaults until the next connection.
			service = null;
        }
    };    
    
	private BatteryModel(Context context) {
		this.context = context;
		
		activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		
		optimizerConfig = new OptimizerConfig(context);
		controller	= new OptimizerController(context, optimizerConfig);

		controller.begin();

		optimizerConfig.init();
		bindService();
	}

	public static BatteryModel getInstance(Context context) {
		if(instance == null){
			// The application context is stored so that the shared instance does not keep any one
			// activity alive.
			instance = new BatteryModel(context.getApplicationContext());
		}
		return instance;
	}

	public BatteryTimeEstimate getTimeEstimate(float timeChange) {
		// Without a connection the caller gets a fresh estimate whose times are all zero.
		if (service != null)
			return service.getBatteryLevelInfo(timeChange);
		else
			return new BatteryTimeEstimate();
	}
	
	public void bindService() {
    	if(bound) return;
    	bound = context.bindService(new Intent(context, OptimizerService.class),
                connection, Context.BIND_AUTO_CREATE);
    	Logger.info(TAG, "doBindService " + String.valueOf(bound));
	}
	
	public void addBatteryChangeListener(BatteryInfoManager.BatteryChangeListener listener){
		if(service != null){
			service.addBatteryListener(listener);
			Logger.debug(TAG, "ModeImp addBatteryChangeListener success");
		}else{
			synchronized (pendingListeners) {
				pendingListeners.add(listener);
			}
			Logger.info(TAG, "service is not ready, ModeImp addBatteryChangeListener queue");
		}
	}
	
	public void unbindService() {
    	if(bound){
    		try {
				// bound is cleared only when unbinding succeeds; if the call throws, the flag
				// stays true.
				context.unbindService(connection);
				bound = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
    		Logger.info(TAG, "doUnbindService");
    	}

	}
	public void removeBatteryChangeListener(BatteryInfoManager.BatteryChangeListener listener){
		if(service != null){
			service.removeBatteryListener(listener);
		}
	}
	
	public OptimizerController getController() {
		return controller;
	}

	public BatteryState getBatteryState() {
		BatteryState state;
		if(service != null){
			state = service.getBatteryStatus();
		}else{
			state = new BatteryState();
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
			int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
			// The system capacity replaces the service level only when it is positive and at least
			// two points away. With a service level of 50, a reading of 51 keeps 50, while a
			// reading of 53 sets 53.
			if(batteryLevel > 0 && (Math.abs(batteryLevel - state.getLevel()) >= 2)) {
				state.setLevel(batteryLevel);
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// This can only force the charging status; a non-charging reading never overrides
				// what the service reported.
				if(batteryManager.isCharging()) {
					state.setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
				}
			}
		}
		return state;
	}

	public long getBatteryLifeMillis(){
		long time = 0;
		if(service != null){
			time = service.getBatteryLifeMillis();
		}
		return time;
	}
	public long getChargingMillis(){
		long time = 0;
		if(service != null){
			time = service.getChargingMillis();
		}
		return time;
	}
	
	protected void finalize() throws Throwable {
		// Runs only while the static instance is set, and clears it so that the next getInstance
		// builds and binds a new model.
		if(instance != null) {
			Logger.info(TAG, "BatteryModelImp destroyed...");
			unbindService();
			optimizerConfig.release();

			controller.halt();

			instance = null;
		}
		super.finalize();
	}

	public boolean isOptimizerActive() {
		boolean optimizerActive = false;
		if(service != null)
			optimizerActive = service.isOptimizationNeeded();
		return optimizerActive;
	}

	public OptimizerConfig getOptimizerConfig() {
		return optimizerConfig;
	}

	public boolean isBatteryNotificationNeeded() {
		if(!ProviderConfig.isNeitherEnabled()) {
			return false;
		}
		
		try {
			// The method returns true when the license is not valid or the config requires no
			// license; any exception from these checks yields false.
			boolean flagSettings = getOptimizerConfig().getNetworkConfig().isLicenseRequired();
			NetworkJobManager.getInstance(context.getApplicationContext());
			// The notification is needed with a valid (unexpired) license, or when no license is required.
			return !LicenseFacade.isLicenseValid(context) || !flagSettings;
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
