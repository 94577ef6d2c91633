package com.pelsavio.optimizer.batterystatus.business;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.optimizer.alert.LowBatteryNotifier;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;

/**
 * Tracks battery broadcasts, keeps the current, previous and last states, and fans changes out to
 * listeners. Listener access is always under the listeners lock.
 */
public class BatteryInfoManager {
    private static final String TAG = BatteryInfoManager.class.getSimpleName();

    public interface BatteryChangeListener {
        /**
         * Invoke after reviewing battery state.
         *
         * @param newState battery state retrieved.
         */
        public void onStateChanged(BatteryState newState);

        /**
         * Invoke after battery remaining time refreshed.
         *
         * @param days remaining time currently estimated.
         */
        public void onRemainingTimeChanged(long days);

        /**
         * Invoke after battery remaining time refreshed.
         *
         * @param estimate estimation data refreshed.
         */
        public void onTimeEstimateChanged(BatteryTimeEstimate estimate);
    }

    // Context to operate on.
    private Context context = null;

    // Collection of listeners.
    private ArrayList<BatteryChangeListener> listeners = new ArrayList<BatteryChangeListener>();

    // Reference of the current battery state.
    private BatteryState currentState = null;

    private BatteryState previousState = null;

    private BatteryState lastState = null;

    // Time refresher.
    private ChargeController timeRefresher = null;

    // Time estimator.
    private RemainingTimeEstimator timeEstimator = null;

    // Last remaining time estimated while charging.
    private long chargeTimeEstimate = 0;

    // Last remaining time estimated while discharging.
    private long dischargeTimeEstimate = 0;

    // Extras of the last battery change intent received.
    protected static Bundle sharedExtras = new Bundle();

    // Flag indicating that battery status monitoring is active.
    private volatile boolean registered = false;

    // Flag indicating that the level has been above the alert threshold.
    private static boolean thresholdReached = false;

    // Receiver for battery change events.
    private BatteryChangeReceiver receiver = null;

    // Flag indicating that it is the 1st update.
    private boolean firstUpdate = true;

    // Flag indicating that whether phone is in charging state or not.
    private boolean wasCharging;

    private int lastChargeLevel;

    /**
     * The constructor only builds helpers. Monitoring starts with initialize() or
     * startMonitoring().
     */
    public BatteryInfoManager(Context context) {
        this.context = context;
        receiver = new BatteryChangeReceiver();
        timeEstimator = new RemainingTimeEstimator();
        timeRefresher = new ChargeEstimator();
        currentState = new BatteryState();
        wasCharging = false;
    }

    /**
     * A new listener is given the current state at once, under the lock, and then either the
     * charge estimate or a fresh discharge estimate.
     */
    public void addListener(BatteryChangeListener listener) {
        // If listener is a null reference, bail out.
        if (listener == null) {
            return;
        }
        // WARNING: Accessing of battery change listeners must be synchronized.
        synchronized (listeners) {
            listeners.add(listener);
            Logger.debug(TAG, "BatteryInfoManager addBatteryChangeListener"+listener.toString());
            listener.onStateChanged(currentState);
            if (currentState.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
                listener.onRemainingTimeChanged(chargeTimeEstimate);
            } else {
                listener.onTimeEstimateChanged(estimateTime(currentState));
                // Outside charging, the next computeRemainingTime call starts from a fresh
                // estimate.
                firstUpdate = true;
            }
        }
    }

    public void removeListener(BatteryChangeListener listener) {
        // If listener is a null reference, bail out.
        if (listener == null) {
            return;
        }
        // WARNING: Accessing of battery change listeners must be synchronized.
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }


    /**
     * Obtain the \@link{BatteryState} represented by the current state.
     *
     * @return reference of the current battery state.
     */
    public BatteryState getCurrentState() {
        return currentState;
    }

    /**
     * Returns the discharging time estimate.
     *
     * @return discharge time estimate.
     */
    public long getDischargeTimeEstimate() {
        return dischargeTimeEstimate;
    }

    /**
     * Returns the charging time estimate.
     *
     * @return charge time estimate.
     */
    public long getChargeTimeEstimate() {
        return chargeTimeEstimate;
    }

    /**
     * Estimate the battery time given the current state.
     *
     * @param state battery state to be considered.
     * @return battery estimate data.
     */
    public BatteryTimeEstimate estimateTime(BatteryState state) {
        // Retrieve estimate based on the assumption on the current percentile.
        BatteryTimeEstimate estimate = createTimeEstimate(state.getLevel() / 100f);
        // Update the basic battery estimate.
        estimate.setRemainingTime(timeRefresher.getEstimateFor(currentState.getLevel()));
        // Return the estimate.
        return estimate;
    }

    /**
     * Augment the estimation based on usage history.
     * Provide recommended time to the user based on setup.
     *
     * @param ratio ratio recommended time should increased or decreased.
     * @return augmented estimate.
     */
    private BatteryTimeEstimate createTimeEstimate(double ratio) {
        // The scenario base is the standby time sum per 100 value units, scaled by ratio. For
        // example, a time sum of 3000 over a value sum of 60 gives 5000, and ratio 0.5 gives 2500.
        BatteryTimeEstimate estimate = new BatteryTimeEstimate();
        long standbyTimeSum = PreferenceManager2.getStandbyTimeSum();
        // A zero value sum does not throw: the double division gives Infinity or NaN, and the long
        // cast below turns these into Long.MAX_VALUE or 0.
        double ratioTimeSum = (double) standbyTimeSum * 100 / (double) PreferenceManager2.getStandbyValueSum();
        estimate.updateScenarioTimes((long) (ratioTimeSum * ratio));

        return estimate;
    }

    /**
     * Parse the battery state from the intent received.
     *
     * @param extras bundle of information from the intent received.
     * @return parsed battery state.
     */
    public static BatteryState parseBatteryState(Bundle extras) {

        final float DEFAULT_MULTIPLIER = 100f;
        final float SCH_I909_MULTIPLIER = 10f;

        BatteryState batteryState = new BatteryState();

        // Missing extras read as 0, except health, which defaults to unknown.
        batteryState.setStatus(extras.getInt(BatteryManager.EXTRA_STATUS, 0));

        int rawlevel = extras.getInt("level", 0);
        int scale    = extras.getInt("scale", 0);
        int health   = extras.getInt("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
        int level    = 0;
        float multiplier = DEFAULT_MULTIPLIER;

        // Level is raw level times the multiplier over scale. For example, 45 of scale 100 gives
        // 45. With no scale, the raw level is used as is.
        if(scale != 0) {
            if(Build.DEVICE.equalsIgnoreCase("SCH-i909")
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO
                        && !Build.VERSION.RELEASE.equals("2.2.2")) {
                multiplier = SCH_I909_MULTIPLIER;
            }
            level = (int) (((float) rawlevel * multiplier) / (float) scale);
        } else {
            level = (int) (((float) rawlevel * multiplier) / DEFAULT_MULTIPLIER);
        }

        // Over-large levels are cut down by tens. For example, 450 becomes 45, and 1005 becomes
        // 100.
        while (level > 100) {
            level /= 10;
        }

        batteryState.setLevel(level);
        batteryState.setRemaining(20);
        batteryState.setLabel(extras.getString(BatteryManager.EXTRA_TECHNOLOGY));
        batteryState.setTemperature(extras.getInt(BatteryManager.EXTRA_TEMPERATURE, 0));
        batteryState.setVoltage(extras.getInt(BatteryManager.EXTRA_VOLTAGE, 0));
        batteryState.setPowerSource(extras.getInt(BatteryManager.EXTRA_PLUGGED, 0));
        batteryState.setHealth(health);

        return batteryState;
    }

    /**
     * Compute the remaining time until the battery is fully charged or discharged.
     *
     * @param newState battery state being considered.
     * @return remaining time until battery is fully charged or discharged.
     */
    public long computeRemainingTime(BatteryState newState) {
        // Only AC and USB sources produce an estimate. Any other source returns 0.
        long remaining = 0;

        // Only estimate the remaining time if it is plugged in AC or USB.
        if (newState.getPowerSource() == BatteryManager.BATTERY_PLUGGED_AC) {
            // The first call after a reset starts a new estimate, and later calls refine it.
            if (true == firstUpdate) {
                remaining = timeEstimator.estimateCharge(newState);
                firstUpdate = false;
            } else {
                remaining = timeEstimator.updateCharge(currentState);
            }
        } else if (newState.getPowerSource() == BatteryManager.BATTERY_PLUGGED_USB) {
            if (true == firstUpdate) {
                remaining = timeEstimator.estimateDischarge(newState);
                firstUpdate = false;
            } else {
                remaining = timeEstimator.updateDischarge(newState);
            }
        }
        return remaining;
    }

    /**
     * Notify the battery info manager about the state change.
     *
     * @param bs new battery state received.
     */
    private void notifyStateChange(BatteryState bs) {
        // WARNING: Accessing of battery change listeners must be synchronized.
        synchronized (listeners) {
            for (BatteryChangeListener l : listeners) {
                l.onStateChanged(bs);
            }
        }
    }

    /**
     * Notify about the estimation change.
     *
     * @param estimate augmented estimation data.
     */
    private void notifyTimeEstimate(BatteryTimeEstimate estimate) {
        // WARNING: accessing the listeners must be synchronized.
        synchronized (listeners) {
            for (BatteryChangeListener l : listeners) {
                l.onTimeEstimateChanged(estimate);
            }
        }
    }

    private void notifyRemainingTime(long time) {
        synchronized (listeners) {
            for (BatteryChangeListener l : listeners) l.onRemainingTimeChanged(time);
        }
    }


    /**
     * Based on specified battery states, detect charge transitions, such as charge
     * busy to charge start and charging to charging completed.
     *
     * @param oldState old battery state.
     * @param newState new battery state.
     */
    private void checkChargeTransition(BatteryState oldState, BatteryState newState) {
        int oldStatus = oldState.getStatus();
        int newStatus = newState.getStatus();

        int powerSource = newState.getPowerSource();
        int batterylevel = newState.getLevel();
        // Detect charging full transition.
        if ((BatteryManager.BATTERY_STATUS_FULL == newStatus) && (BatteryManager.BATTERY_STATUS_FULL != oldStatus)) {
            if (0 != powerSource) {
                Logger.info(TAG, "Trigger BATTERY FULL event.");

            }
        }
        // Remember the level at which charging started.
        if ((BatteryManager.BATTERY_STATUS_CHARGING == newStatus) && (BatteryManager.BATTERY_STATUS_CHARGING != oldStatus)) {
            wasCharging = true;
            lastChargeLevel = batterylevel;
        }
        if ((BatteryManager.BATTERY_STATUS_NOT_CHARGING == newStatus) || (BatteryManager.BATTERY_STATUS_DISCHARGING == newStatus)) {
            wasCharging = false;
        }

        // After charging has gained more than 5 points since it started, the time refresher is
        // reset. For example, starting at 40, this happens at 46.
        if (((BatteryManager.BATTERY_STATUS_CHARGING == newStatus) || (BatteryManager.BATTERY_STATUS_FULL == newStatus)) &&
            true == wasCharging && ((batterylevel-lastChargeLevel) > 5)) {
            timeRefresher.reset();
            wasCharging = false;
        }

    }

    /**
     * Estimate the battery time given the current state.
     *
     * @param tochange percent by which the battery time changed.
     * @return battery estimate data.
     */
    public BatteryTimeEstimate notifyBatteryTimeChange(float tochange) {
        // Logging only; the sign of tochange does not change the result.
        if(tochange < 0)
            Logger.info(TAG, "notifyBatteryTimeChange->Reduced percent " + tochange + "%");
        else
            Logger.info(TAG, "notifyBatteryTimeChange->Improved percent " + tochange + "%");
        // Returns null when there is no previous state, its level is 0, or the battery is
        // charging.
        if(previousState != null && previousState.getLevel() != 0 && currentState != null) {
            if(currentState.getStatus() != BatteryManager.BATTERY_STATUS_CHARGING) {
                Logger.info(TAG, "notifyBatteryTimeChange->Not in charging, to reset time.");
                previousState.scaleByPercent(0);
                BatteryTimeEstimate estimate = createTimeEstimate(previousState.getLevel() / 100f);
                dischargeTimeEstimate = timeRefresher.adjustEstimate(previousState.getLevel(), tochange);
                // Update time estimate.
                estimate.setRemainingTime(dischargeTimeEstimate);
                notifyTimeEstimate(estimate);
                return estimate;
            } else {
                Logger.info(TAG, "notifyBatteryTimeChange->in charging, still need to refresh time.");
                // While charging, the refresher is still adjusted, but no estimate is published.
                timeRefresher.adjustEstimate(previousState.getLevel(), tochange);
            }
        }
        return null;
    }

    public void startMonitoring() {

        // If already started, bail out.
        if (registered) {
            return;
        }

        registered = true;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        context.registerReceiver(receiver, filter);
    }

    public void stopMonitoring() {

        // Unregister only when registered, since unregistering an unknown receiver throws.
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }

    }

    public class BatteryChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Broadcasts without extras are ignored.
            if(extras == null) return;

            // On API 23+ the broadcast is dropped entirely when monitoring is not allowed, so no
            // state or listener changes happen.
            if(!ViewUtil.isBatteryMonitoringAllowed(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }

            // Parse the battery state.
            sharedExtras.clear();
            sharedExtras.putAll(extras);

            currentState = parseBatteryState(sharedExtras);
            // Full status on external power below 100% is treated as charging.
            if( (currentState.getPowerSource() != 0) && (currentState.getLevel() != 100) && (currentState.getStatus() == BatteryManager.BATTERY_STATUS_FULL)){
                Logger.debug(TAG, "BatteryChangeReceiver in charging");
                currentState.setStatus(BatteryManager.BATTERY_STATUS_CHARGING);
            }

            // Notify state change.
            notifyStateChange(currentState);

            // Check for threshold.
            if (isThresholdCrossed(currentState)) {
                // The combined battery and memory notification is preferred when possible.
                // Otherwise the plain low-battery alert is shown.
                if(LowBatteryNotifier.getInstance(BatteryInfoManager.this.context.getApplicationContext()).canNotify() && PreferenceManager2.isLowMemoryAlertEnabled()) {
                    LowBatteryNotifier.getInstance(BatteryInfoManager.this.context.getApplicationContext()).showLowBatteryAndMemoryNotification();
                }else {
                    showLowBatteryAlert();
                }
            }

            if(currentState.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
                PreferenceManager2.setInCharging(true);
            } else {
                PreferenceManager2.setInCharging(false);
            }

            previousState = currentState;

            PreferenceManager2.setCurrentBatteryVolume(currentState.getLevel());

            // Transitions are checked only from the second broadcast on, against the state before
            // this one.
            if (lastState != null)
                checkChargeTransition(lastState, currentState);

            lastState = currentState;
			// The refresher is sampled only while not charging, unless the easy-drain alert is
			// enabled.
			if( (BatteryManager.BATTERY_STATUS_NOT_CHARGING == currentState.getStatus()) || (BatteryManager.BATTERY_STATUS_DISCHARGING == currentState.getStatus() ) ||  PreferenceManager2.getEasyBatteryDrainTestMode()) {
				timeRefresher.onSample(currentState);
			}

            // Handle remaining time.
            if (currentState.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {

                if (currentState.getPowerSource() == BatteryManager.BATTERY_PLUGGED_AC || currentState.getPowerSource() == BatteryManager.BATTERY_PLUGGED_USB) {
                    chargeTimeEstimate = computeRemainingTime(currentState);
                    notifyRemainingTime(chargeTimeEstimate);
                }
            } else {
                // Try to obtain the basic estimate.
                BatteryTimeEstimate estimate = estimateTime(currentState);
                dischargeTimeEstimate = estimate.getRemainingTime();
                // Notify about the time estimate change.
                notifyTimeEstimate(estimate);
                // Leaving charging means the next charge estimate starts fresh.
                firstUpdate = true;
            }
        }

    }
    /**
     * Fires once per descent: it arms when the level goes above the threshold and fires when the
     * level equals it exactly. With threshold 24, a jump from 25 to 23 does not fire.
     */
    public boolean isThresholdCrossed(BatteryState bs)	{
        // If low battery alert is not allowed we will bail out.
        if (isLowBatteryAlertAllowed() && (bs.getStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING || bs.getStatus() == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
            int threshold = PreferenceManager2.getLowBatteryAlertThreshold();
            int newLevel = bs.getLevel();
            // Wait until we crossed the threshold.
            if (!thresholdReached && (newLevel > threshold)) {
                thresholdReached = true;
            }
            // If we crossed it this is fine, a notification is issued.
            if (thresholdReached && (newLevel == threshold)) {
                thresholdReached = false;
                return true;
            }
        } else {
            // Any charging state or disallowed alert disarms the trigger.
            thresholdReached = false;
        }
        return false;
    }

    /**
     * Unlike isThresholdCrossed, this keeps no state and is true at or below the threshold.
     */
    public boolean isBelowThreshold(BatteryState bs) {
        if (isLowBatteryAlertAllowed() && (bs.getStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING || bs.getStatus() == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
            int threshold = PreferenceManager2.getLowBatteryAlertThreshold();
            int newLevel = bs.getLevel();
            Logger.info(TAG,"left volume is: " + newLevel + ", thread id: " + Thread.currentThread().getId());
            if (newLevel <= threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initialize the battery information manager.
     */
    public void initialize() {
        // Every initialize call overwrites the stored threshold with 24 before monitoring starts.
        PreferenceManager2.setLowBatteryAlertThreshold(24);
        startMonitoring();
    }

    /**
     * Release resources kept alive by the battery info manager.
     */
    public void release() {
        stopMonitoring();
    }



    private boolean isLowBatteryAlertAllowed() {
        return (BatteryModel.getInstance(context.getApplicationContext()).isBatteryNotificationNeeded() && PreferenceManager2.isLowBatteryAlertEnabled());
    }

    /**
     * Display low battery alert.
     */
    private void showLowBatteryAlert() {
        int alert = PreferenceManager2.getLowBatteryAlertThreshold();
        String content;

        if(ViewUtil.isPhone()) {
            // The text shows one more than the threshold. For example, 24 shows "25%".
            content = String.format(context.getResources().getString(R.string.notification_low_battery_alert_phone), (alert + 1) + "%");
        } else {
            content = String.format(context.getResources().getString(R.string.notification_low_battery_alert_nonphone), (alert + 1) + "%");
        }

        Intent intent = new Intent(context.getApplicationContext(), TrackedLauncher.class);
        intent.putExtra("Trigger", 10);

        showLowBatteryNotification(content, 70001, intent);
    }

    private void showLowBatteryNotification(String content, int id, Intent intent) {

        // set notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "TMMS_NOTIFICATION_CHANNEL")
                .setContentTitle(context.getApplicationContext().getString(R.string.notification_title_low_battery))
                .setContentText(content)
                .setTicker(content);
        // FLAG_ONE_SHOT makes the content intent usable only once.
        Notification notification = ViewUtil.applyAlertStyle(ViewUtil.AlertLevel.NOTIFICATION, builder, context).setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT)).build();
        // The notification is dismissed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //notify
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
        FirebaseEventTracker.getInstance(context).logEvent("LowMemoryBattery", "1");
    }



}
