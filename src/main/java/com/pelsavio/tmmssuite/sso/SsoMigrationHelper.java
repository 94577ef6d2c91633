/*
 * Copies data left behind by other installed editions into this app, reading each one through that
 * edition's content provider. Encrypted sign-on tokens are read and decrypted, virus-whitelist
 * rows are added again through the scan trust scanner, and URL block-list rows go into the
 * web-protection repository. Every method is static, and the methods share no state apart from the
 * URI constants. The token getters return an empty string when the provider is missing, has no
 * row, or holds a blank token. A separate method posts a notification that opens the tracked
 * launcher.
 */
package com.pelsavio.tmmssuite.sso;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;

public class SsoMigrationHelper {

    private static final String tag = LogTagUtil.getTag(SsoMigrationHelper.class);

    /**
     * These address providers owned by other packages, one CESSP ("isp.full") set and one JP set.
     * ContentResolver.query returns null when such a provider cannot be reached, which is why
     * every reader below checks the cursor for null.
     */
    public static final Uri cesspTokenUri = Uri.parse("content://com.pelsavio.tmmspersonal.isp.full.provider.sso/token");
    public static final Uri jpTokenUri = Uri.parse("content://com.pelsavio.tmmspersonal.jp.provider.sso/token");
    public static final Uri virusWhitelistIspUri = Uri.parse("content://com.pelsavio.tmmspersonal.isp.full.provider.migration/viruswhitelist");
    public static final Uri virusWhitelistJpUri = Uri.parse("content://com.pelsavio.tmmspersonal.jp.provider.migration/viruswhitelist");
    public static final Uri wrsBlackListIspUri = Uri.parse("content://com.pelsavio.tmmspersonal.isp.full.provider.wtp/wrsBlackList");
    public static final Uri pcBlackListIspUri = Uri.parse("content://com.pelsavio.tmmspersonal.isp.full.provider.wtp/pcBlackList");
    public static final Uri wrsBlackListJpUri = Uri.parse("content://com.pelsavio.tmmspersonal.jp.provider.wtp/wrsBlackList");
    public static final Uri pcBlackListJpUri = Uri.parse("content://com.pelsavio.tmmspersonal.jp.provider.wtp/pcBlackList");


    public SsoMigrationHelper() {

    }

    /**
     * get the CESSP token
     * @param context
     * @return decrypted token, or an empty string
     */
    public static String getCesspToken(Context context ){
        // Only the first row's "token" column is read, and any further rows are ignored.
        Cursor c = context.getContentResolver().query(cesspTokenUri, new String[] {
                "token"
        }, null, null, null);

        if(c!=null && c.moveToNext()) {
            String cembalToken = c.getString(c.getColumnIndex("token"));

            // A null or empty stored token is treated like a missing provider and falls through to
            // the empty-string result.
            if(cembalToken!=null && !cembalToken.equals("")) {
                // The cursor is closed before decrypting because this branch returns early and
                // would otherwise skip the close below.
                c.close();
                String plainToken = TmEncrypt.decryptStr(cembalToken);
                Logger.info(tag, "get CESSP token return");
                return plainToken;
            }
        }
        // This handles the null-cursor, no-row and blank-token paths, so the cursor is closed on
        // every route out of the method.
        if(c!=null) {
            c.close();
        }
        return "";
    }


    /**
     * import virus whitelist data from the given provider
     * @param context
     * @param uri
     */
    public static void importVirusWhitelist(Context context, Uri uri){
        Cursor cursor = context.getContentResolver().query(uri, new String[] {}, null, null, null);
        if(cursor!=null){
            Logger.debug(tag, String.valueOf(cursor.getCount()));
            // Each row becomes one whitelist entry, and the factory is asked for a scanner once
            // per row.
            while (cursor.moveToNext()){
                 String packageName = cursor.getString(cursor.getColumnIndex("PackageName"));
                 String appName = cursor.getString(cursor.getColumnIndex("AppName"));
                 String fileLocate = cursor.getString(cursor.getColumnIndex("FileLocate"));
                 String marsLeak = cursor.getString(cursor.getColumnIndex("MarsLeak"));
                 int marsLevel = cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel"));
                 int type = cursor.getInt(cursor.getColumnIndex("Type"));

                 // Rows with Type 1 also carry VersionCode and VersionName and are stored with
                 // those values. Every other Type value, for example 0 or 2, is stored without
                 // version data.
                 if(type==1){
                     int versionCode = cursor.getInt(cursor.getColumnIndex("VersionCode"));
                     String versionName = cursor.getString(cursor.getColumnIndex("VersionName"));
                     ScanViewModelFactory.createScanTrustScanner(context).addWhitelistEntryWithVersion(packageName, appName, versionCode, versionName, fileLocate, marsLeak, marsLevel);
                 }else {
                     ScanViewModelFactory.createScanTrustScanner(context).addWhitelistEntry(packageName,appName,fileLocate,marsLeak,marsLevel);
                 }

            }
            cursor.close();
        }
    }

    /**
     * get the blacklist from provider, and add its entries
     * @param context
     * @param uri
     * @param type
     */
    public static void importBlackList(Context context, Uri uri, int type){

        // A null projection asks the provider for all columns. Only "url" and "name" are used, and
        // every row gets the same caller-supplied type.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if(cursor!=null){
            while (cursor.moveToNext()){
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                WtpProvider.getRepository(context).addBwListEntry(url,name,type);
            }
            cursor.close();
        }
    }

    /**
     * get the JP token
     * @param context
     * @return decrypted token, or an empty string
     */
    public static String getJpToken(Context context ){
        // Follows the same steps as getCesspToken but reads the JP provider, so it has the same
        // first-row-only and empty-string rules.
        Cursor c = context.getContentResolver().query(jpTokenUri, new String[] {
                "token"
        }, null, null, null);

        if(c!=null && c.moveToNext()) {
            String cembalToken = c.getString(c.getColumnIndex("token"));

            if(cembalToken!=null && !cembalToken.equals("")) {
                c.close();
                String plainToken = TmEncrypt.decryptStr(cembalToken);
                Logger.info(tag, "get JP token return");
                return plainToken;
            }
        }
        if(c!=null) {
            c.close();
        }
        return "";
    }

    /**
     * show the notification to uninstall CESSP or JP
     * @param context
     */
    public static void showUninstallOldNotification(Context context){

        // The intent carries the extra Trigger=28. NEW_TASK is required because the context may
        // not be an activity, and CLEAR_TOP reuses an existing launcher task rather than stacking
        // another one.
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("Trigger", 28);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        String notienticationText = context.getString(R.string.migration_uninstall_old);

        // With FLAG_UPDATE_CURRENT, a matching pending intent that already exists under request
        // code 10 keeps its identity but gets this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id is only referenced here; this method does not create the channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setTicker(notienticationText);
        Notification notification = ViewUtil.setContent(
                ViewUtil.applyStyle(ViewUtil.AlertLevel.NOTIFICATION, builder, context),
                null, notienticationText, pendingIntent)
                .build();
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Because the id is fixed, repeated calls replace the one notification instead of adding
        // new ones.
        notificationManager.notify(32224, notification);

    }
}
