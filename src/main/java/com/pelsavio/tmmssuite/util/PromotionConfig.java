package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import java.util.Calendar;

/**
 * Renewal reminders before the licence ends: on each day in PROMOTION_DAYS before the expiry day
 * one notification (Trigger 15) leads to the purchase screens. Auto-renewing accounts get none.
 */
public class PromotionConfig {

	private static final int[] PROMOTION_DAYS = {7, 3, 1};

	// The analytics name of each reminder, by its index in PROMOTION_DAYS.
	public static final String[] notificationEvents = {"Expire_7Days", "Expire_3Days", "Expire_1Day"};

	private static final int NOTIFICATION_ID = 26500;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("promotion_config", Context.MODE_PRIVATE);
	}

	// null while no licence with an expiry date is known.
	public static NetworkJobManager.LicenseInformation getLicenseInformation(Context context) {
		NetworkJobManager.LicenseInformation info = NetworkJobManager.getInstance(context).getLicenseStatus();
		return info == null || info.expireDate == null || info.expireDate.isEmpty() ? null : info;
	}

	// Calendar days from today to the expiry day: 0 on the last day, negative afterwards.
	public static int getExpireDays(NetworkJobManager.LicenseInformation info) {
		long expire;
		try {
			expire = Long.parseLong(info.expireDate.trim()) * 1000L;
		} catch (Exception e) {
			expire = 0;
		}
		return (int) Math.floorDiv(startOfDay(expire) - startOfDay(System.currentTimeMillis()) + 43200000L, 86400000L);
	}

	public static int getDaysLeft(NetworkJobManager.LicenseInformation info) {
		return Math.max(0, getExpireDays(info));
	}

	private static long startOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	// What asked for the latest check (2: the licence alarm or a licence answer).
	public static void setNoticeSource(Context context, int source) {
		prefs(context).edit().putInt("notice_source", source).apply();
	}

	// Posts the reminder due today, once per licence and day.
	public static void update(Context context, int source) {
		setNoticeSource(context, source);
		NetworkJobManager jobs = NetworkJobManager.getInstance(context);
		NetworkJobManager.LicenseInformation info = getLicenseInformation(context);
		if (info == null || jobs.isLogin() && jobs.isAutoRenew()) {
			return;
		}
		int days = getExpireDays(info);
		for (int i = 0; i < PROMOTION_DAYS.length; i++) {
			String shownKey = info.expireDate + "/" + PROMOTION_DAYS[i];
			if (PROMOTION_DAYS[i] == days && !prefs(context).getBoolean(shownKey, false)) {
				prefs(context).edit().putBoolean(shownKey, true).apply();
				show(context, i, days);
			}
		}
	}

	// The clock or time zone changed, so the day count may have too.
	public static void reschedule(Context context) {
		update(context, prefs(context).getInt("notice_source", 2));
	}

	private static void show(Context context, int index, int days) {
		Intent intent = new Intent(context, TrackedLauncher.class);
		intent.putExtra("Trigger", 15);
		intent.putExtra("showtype", 0);
		intent.putExtra("PromotionNotiIndex", index);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getString(R.string.util_promotion_title);
		String text = context.getResources().getQuantityString(R.plurals.util_promotion_days, days, days);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL");
		Notification n = ViewUtil.setContent(ViewUtil.applyAlertLevel(ViewUtil.AlertLevel.CAUTION, builder, context),
				title, text, pendingIntent).build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, n);
	}
}
