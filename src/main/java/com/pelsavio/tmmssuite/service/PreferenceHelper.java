/*
 * A process-wide store for account, license, device and purchase settings, kept in the private
 * SharedPreferences file "NETWORK_PREF" and reached only through a PreferenceProxy. Every accessor
 * is synchronized on the single instance, so reads and writes from different threads take turns.
 * License fields and the super key are AES-encrypted with CipherUtil. Values stored in the older
 * non-AES format are read through a fallback path and rewritten as AES. Some getters fill in
 * defaults on first read, such as the model from Build.MODEL and the display name from the model.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.consumer.store.PreferenceProxy;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.CipherUtil;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import javax.crypto.BadPaddingException;

public class PreferenceHelper{
    /**
     * Raw preferences handle; it is used only to build the proxy below.
     */
    private SharedPreferences prefs = null;
    /**
     * All reads and writes in this class go through this proxy.
     */
    private PreferenceProxy mSharedPreferencesProxy = null;
    private static final String TAG = LogTagUtil.makeLogTag(PreferenceHelper.class);
    
    // Singleton stuff
    private static Context context = null;
    /**
     * Created on the first getInstance call. That call also sets the static context used by uid,
     * locale and the PID/VID methods.
     */
    private static PreferenceHelper mInstance = null;
    /**
     * Only the first caller's context is used; later calls ignore their argument and return the
     * same instance. The application context is kept rather than the caller's own context.
     */
    public synchronized static PreferenceHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new PreferenceHelper(context.getApplicationContext());
            PreferenceHelper.context = context.getApplicationContext();
        }
        return mInstance;
    }
        
    // private constructor
    private PreferenceHelper(Context context)
    {
        this.prefs = context.getSharedPreferences("NETWORK_PREF", 
                Context.MODE_PRIVATE);
        this.mSharedPreferencesProxy = new PreferenceProxy("NETWORK_PREF", prefs);
    }
    
    /**
     * Every encrypt and decrypt call in this class passes this seed, so stored values can only be
     * read back with the same seed.
     */
    private static final String encryptionSeed = "com.trend.tmms";
 
    /**
     * Unlike setAuthKey, which skips only null, this also skips an empty string, so a stored key
     * is never overwritten with "".
     */
    public synchronized void updateAuthKey(String newAuthKey)
    {
        if(!TextUtils.isEmpty(newAuthKey))
        {
            setAuthKey(newAuthKey);
        }
        
    }

    /**
     * The EULA flag is read before the clear, because clear removes every key, and is written back
     * afterwards.
     */
    public synchronized void clearAll() {
        boolean eulaAccepted = getEulaAccepted();

        mSharedPreferencesProxy.edit().clear().apply();
        setEulaAccepted(eulaAccepted);
    }

    /**
     * Static cache of the decrypted license fields. It is filled lazily by licenseStatus and
     * replaced by setLicenseStatus.
     */
    private static NetworkJobManager.LicenseInformation sLicenseInformation = null;
    /**
     * On the first call, four keys are decrypted; a missing or unreadable key gives "". Later
     * calls return the cached object without touching storage.
     */
    public synchronized NetworkJobManager.LicenseInformation licenseStatus()
    {
        if (sLicenseInformation == null) {
            sLicenseInformation = new NetworkJobManager.LicenseInformation(tryToDecryptString("LICENSE_STATUS"),
                    tryToDecryptString("BIZ_TYPE"), tryToDecryptString("EXPIREDATE"), tryToDecryptString("AUTORENEW"));
        }
        return sLicenseInformation;
    }

    /**
     * Writes only when nothing is cached or the cached value differs by isEquals4Key. Each field
     * is AES-encrypted and saved with its own apply, and the cache is then pointed at the
     * argument.
     */
    public synchronized void setLicenseStatus(NetworkJobManager.LicenseInformation licenseStatusIn)
    {
        // Encrypt data
        if (sLicenseInformation == null || !sLicenseInformation.isEquals4Key(licenseStatusIn)) {
            final boolean useAESEncryption = true;
            mSharedPreferencesProxy.edit().
                putString("LICENSE_STATUS", CipherUtil.encrypt(encryptionSeed, licenseStatusIn.licenseStatus, useAESEncryption)).apply();
            mSharedPreferencesProxy.edit().
                putString("BIZ_TYPE", CipherUtil.encrypt(encryptionSeed, licenseStatusIn.bizType, useAESEncryption)).apply();
            mSharedPreferencesProxy.edit().
                putString("EXPIREDATE", CipherUtil.encrypt(encryptionSeed, licenseStatusIn.expireDate, useAESEncryption)).apply();
            mSharedPreferencesProxy.edit().
                putString("AUTORENEW", CipherUtil.encrypt(encryptionSeed, licenseStatusIn.autoRenew, useAESEncryption)).apply();
            sLicenseInformation = licenseStatusIn;
        }
    }
    
    public synchronized String version()
    {
        return mSharedPreferencesProxy.getString("VERSION", "");
    }

    public synchronized void setVersion(String versionIn)
    {
        mSharedPreferencesProxy.edit().
            putString("VERSION", versionIn).apply();
    }

    /**
     * Decrypts in a single mode with no fallback. A missing key gives "". A padding failure calls
     * ViewUtil.reset and gives "". A null result also becomes "", so callers never receive null.
     */
    private synchronized String getDecryptString(String key,boolean useAESEncryption){
		String strTemp = mSharedPreferencesProxy.getString(key, "");
		if (strTemp.equals(""))
            return "";
        String ret;
		try {
		    ret = CipherUtil.decrypt(encryptionSeed, strTemp, useAESEncryption);
		} catch (BadPaddingException e) {
		    e.printStackTrace();
            ViewUtil.reset();
		    ret = "";
		}

		if(ret == null){
            ret = "";
		}
		
		return ret;
    }
	
	/**
	 * Tries AES first. On a padding failure it decrypts with the older mode and saves the value
	 * back as AES, so the next read takes the AES path. For example, a "BIZ_TYPE" value stored in
	 * the old format is converted on its first read. If the fallback also fails, the result is "".
	 */
	private synchronized String tryToDecryptString(String key)
    {
	    final boolean useAESEncryption = true;

        String strTemp = mSharedPreferencesProxy.getString(key, "");
        if (strTemp.equals(""))
            return "";
        String ret;
		try {
		    ret = CipherUtil.decrypt(encryptionSeed, strTemp, useAESEncryption);
		} catch (BadPaddingException e) {
		    Logger.error(TAG, "AesEncryption should use the old method");

            try {
                ret = CipherUtil.decrypt(encryptionSeed, strTemp, !useAESEncryption);
                mSharedPreferencesProxy.edit().putString(key, CipherUtil.encrypt(encryptionSeed, ret, useAESEncryption)).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
                ret = "";
            }
		}

        if (ret == null) {
            ret = "";
        }
		
		return ret;
    }

    /**
     * Reads the AES value under ENCRYPT_PASSWORD_EX and falls back to the non-AES
     * ENCRYPT_PASSWORD. Unlike superKey, a value found by the fallback is not rewritten.
     */
    @Deprecated
    public synchronized String password()
    {
        String password = getDecryptString("ENCRYPT_PASSWORD_EX", true);
        if (TextUtils.isEmpty(password)) {
            password = getDecryptString("ENCRYPT_PASSWORD",false);
        }
        return password;
    }

	/**
	 * Not stored here; it is fetched from LicenseFacade on every call using the application
	 * context.
	 */
	public synchronized String uid()
    {
        return
            LicenseFacade.getDeviceId(context.getApplicationContext());
    }

    public synchronized String hashedAccount()
    {
		return mSharedPreferencesProxy.getString("HASHED_ACCOUNT_ID", "");
    }
    
    /**
     * A null argument is ignored, but an empty string is stored.
     */
    public synchronized void setHashedAccount(String hashedAccIn)
    {
        if(hashedAccIn == null)
            return;
            
		mSharedPreferencesProxy.edit().
            putString("HASHED_ACCOUNT_ID", hashedAccIn).apply();
    }
    
    public synchronized String authKey()
    {
        return mSharedPreferencesProxy.getString("AUTH_KEY", "");
    }
    
    public synchronized void setAuthKey(String authKeyIn)
    {
        if(authKeyIn == null)
            return;
            
		mSharedPreferencesProxy.edit().
            putString("AUTH_KEY", authKeyIn).apply();
    }
    
    /**
     * Taken from the current resource configuration on every call rather than from storage, then
     * normalised by LocaleUtil.
     */
    public synchronized String locale()
    {
        String localeString = context.getResources().getConfiguration().locale.
            toString();
        return LocaleUtil.resolveLocale(localeString);
    }
    
    /**
     * Defaults to "1" when nothing is stored.
     */
    public synchronized String inAppPurchase()
    {
        return mSharedPreferencesProxy.getString("InAppPurchase", "1");
	}
	
	public synchronized void setInAppPurchase(String value)
    {
		mSharedPreferencesProxy.edit().
			putString("InAppPurchase", value).apply();
	}
    
    public synchronized boolean isHaveLDPPremiumService()
    {
        return mSharedPreferencesProxy.getBoolean("IsLDPPremiumService", false);
	}
	
	public synchronized void setHaveLDPPremiumService(boolean value)
    {
		mSharedPreferencesProxy.edit().
			putBoolean("IsLDPPremiumService", value).apply();
    }
    
    
    /**
     * Defaults to null, so callers must handle a missing value.
     */
    public synchronized String platformVer()
    {
        return mSharedPreferencesProxy.getString("PlatformVer", 
            (String)null);
    }
    public synchronized void setPlatformVer(String value)
    {
		mSharedPreferencesProxy.edit().
			putString("PlatformVer", value).apply();
    }

    public synchronized String activateCodeType()
    {
        return mSharedPreferencesProxy.getString("ActivateCodeType", "");
    }
    public synchronized void setActivateCodeType(String value){
		mSharedPreferencesProxy.edit().
			putString("ActivateCodeType", value).apply();
    }
    
    /**
     * On first use it stores Build.MODEL. If that is empty, setModel stores nothing and the next
     * call tries Build.MODEL again.
     */
    public synchronized String model()
    {
        String modelName = mSharedPreferencesProxy.getString("MODEL", "");
        if ( TextUtils.isEmpty(modelName) )
        {
            modelName = Build.MODEL;
            setModel(modelName);
        }
        return modelName;
    }
    
    public synchronized void setModel(final String modelName)
    {
        if ( TextUtils.isEmpty(modelName) )
            return;
		mSharedPreferencesProxy.edit().
            putString("MODEL", modelName).apply();
    }
    
    /**
     * Falls back to model(), and through it to Build.MODEL, and saves the result so later reads
     * return it directly.
     */
    public synchronized String displayName()
    {
        String dispName = mSharedPreferencesProxy.getString("DisplayName", "");
        if ( TextUtils.isEmpty(dispName) )
        {
            dispName = model();
            setDisplayName(dispName);
        }
        return dispName;
    }
    
    public synchronized void setDisplayName(final String displayName)
    {
        if ( TextUtils.isEmpty(displayName) )
            return;
		mSharedPreferencesProxy.edit().
            putString("DisplayName", displayName).apply();
    }
    
    public synchronized String account()
    {
        return mSharedPreferencesProxy.getString("ORIGINAL_ACCOUNT", "");
    }
    
    public synchronized void setAccount(String accIn)
    {
        if(accIn == null)
            return;
            
		mSharedPreferencesProxy.edit().
            putString("ORIGINAL_ACCOUNT", accIn).apply();
    }
    
    /**
     * Combines the stored PID with the current VID from ServiceConfig. isFeatureContextChange
     * compares this result with the last feature-set value.
     */
    public synchronized String currentPidAndVidCombine() {
        return ServiceUtil.combinePidAndVid(pid(), ServiceConfig.getVID(context));
    }
    
    /**
     * Returns "MS20" when no PID has been stored.
     */
    public synchronized String pid()
    {
        return mSharedPreferencesProxy.getString("PID", "MS20");
    }
    
    /**
     * Rejects empty values and the literal text "null" in any letter case; for example, "NULL"
     * leaves the stored PID unchanged.
     */
    public synchronized void setPID(final String pidIn)
    {
        if(TextUtils.isEmpty(pidIn) || pidIn.equalsIgnoreCase("null"))
        {
            return;
        }
		mSharedPreferencesProxy.edit().
            putString("PID", pidIn).apply();
    }
    
    /**
     * Because pid() falls back to "MS20", this is also true when no PID was ever stored and the
     * VID matches.
     */
    public synchronized boolean isPidAndVidFactoryMode() {
        return "MS20".equals(pid()) && "USZC295192".equals(ServiceConfig.getVID(context));
    }
    
    public synchronized boolean isEOS()
    {
		return mSharedPreferencesProxy.getBoolean("EOSKEY", false);
    }
    
    public synchronized void setEOS(boolean value)
    {
		mSharedPreferencesProxy.edit().
			putBoolean("EOSKEY", value).apply();
    }
    
    public synchronized boolean isEOL()
    {
		return mSharedPreferencesProxy.getBoolean("EOLKEY", false);
    }
    
    public synchronized void setEOL(boolean valueIn)
    {
		mSharedPreferencesProxy.edit().
            putBoolean("EOLKEY", valueIn).apply();
    }
	
    /**
     * Defaults to null, not "".
     */
    public synchronized String availableTMMSLicense()
    {
        return mSharedPreferencesProxy.getString("AvailableTMMSLicense", null);
    }
    
    public synchronized void setAvailableTMMSLicense(String licenseIn)
    {
		mSharedPreferencesProxy.edit().
			putString("AvailableTMMSLicense", licenseIn).apply();
    }

    public synchronized String availableTiLicense()
    {
        return mSharedPreferencesProxy.getString("AvailableTiLicense", null);
    }
    
    public synchronized void setAvailableTiLicense(String licenseIn)
    {
		mSharedPreferencesProxy.edit().
			putString("AvailableTiLicense", licenseIn).apply();
	}
	
	public synchronized boolean isTranserable()
    {	
        return mSharedPreferencesProxy.getBoolean("isTransferable", false);
	}
	
	public synchronized void setIsTranserable(boolean flag)
    {
		mSharedPreferencesProxy.edit().
			putBoolean("isTransferable", flag).apply();
    }

    public synchronized String uploadAppVer()
    {
        return mSharedPreferencesProxy.getString("UploadAppVer", "");
    }

    public synchronized void setUploadAppVer(String appVerIN)
    {
		mSharedPreferencesProxy.edit().
			putString("UploadAppVer", appVerIN).apply();
    }

    public synchronized boolean isDontAskFindSeatAgain()
    {
		return mSharedPreferencesProxy.getBoolean("DontAskFindSeatAgain", false);
    }
    
    public synchronized void setDontAskFindSeatAgain(boolean flag)
    {
		mSharedPreferencesProxy.edit().
			putBoolean("DontAskFindSeatAgain", flag).apply();
    }

    public synchronized boolean hasPreEmail()
    {
        return hasPreEmailWithAccount(account());
    }
    
    public synchronized boolean hasPreEmailWithAccount(String account)
    {
        String pre_email = mSharedPreferencesProxy.getString("PreFillEmail", "");
        if(pre_email != null && !pre_email.equals(""))
        {
            if(account.compareToIgnoreCase(pre_email) != 0)
            {
                Logger.info(TAG, "prefill email not same with actual account");
                return false;
            }
            else
                 return true;
        }
        else
            return false;
    }
	
	public synchronized String preEmail()
    {
        return mSharedPreferencesProxy.getString("PreFillEmail", "");	
	}
	
	/**
	 * Only values that contain "@" are saved; anything else is silently ignored.
	 */
	public synchronized void setPreEmail(String value)
    {
        if(value == null || value.equals("") || !value.contains("@"))
            return;
            
        mSharedPreferencesProxy.edit().putString("PreFillEmail", value).apply();
    }
    
    /**
     * Null or empty keys are logged and ignored. Others are AES-encrypted and saved under
     * SUPERKEY_EX.
     */
    public synchronized void setSuperKey(String skey)
    {
        if(skey == null || skey.length()==0)
        {
            Logger.warn(TAG, "set superKey is null");
            return;
        }
        // Encrypt data
        final boolean useAESEncryption = true;
        String encryptedPasswd = 
            CipherUtil.encrypt(encryptionSeed, skey, useAESEncryption);
        
        mSharedPreferencesProxy.edit().
            putString("SUPERKEY_EX", encryptedPasswd).apply();
    }
    
    /**
     * Reads SUPERKEY_EX first. If that is empty, it reads the legacy non-AES SUPERKEY and re-saves
     * any value found as SUPERKEY_EX, so later reads skip the fallback. The legacy key itself
     * stays in storage.
     */
    public synchronized String superKey()
    {
        String superKey = getDecryptString("SUPERKEY_EX", true);
        if (TextUtils.isEmpty(superKey)) {
            superKey = getDecryptString("SUPERKEY",false);
            if (!TextUtils.isEmpty(superKey)) {
                setSuperKey(superKey);
            }
        }
        return superKey;
    }
 
    /**
     * Null or empty values are logged and ignored.
     */
    public synchronized void setHashedPassword(String hashedPassword)
    {
        if(hashedPassword == null  || hashedPassword.length() == 0)
        {
            Logger.warn(TAG, "setHashed null Password");
            return;
        }
        
		mSharedPreferencesProxy.edit().
            putString("HASHED_PASSWORD", hashedPassword).apply();
    }

    public synchronized String hashedPassword()
    {
			return mSharedPreferencesProxy.getString("HASHED_PASSWORD", "");
    }
	
	public synchronized void setSubscriptionPlanID(String planID)
    {
		mSharedPreferencesProxy.edit().
            putString("SubscriptionPlanID", planID).apply();
    }

    public synchronized String subscriptionPlanID()
    {
	    return mSharedPreferencesProxy.getString("SubscriptionPlanID", (String)null);
    }
    
    public synchronized void setSku(String sku)
    {
		mSharedPreferencesProxy.edit().
            putString("IAP_SKU", sku).apply();
    }

    public synchronized String getSku()
    {
	    return mSharedPreferencesProxy.getString("IAP_SKU", (String)null);
    }
    
    public synchronized String latestAK()
    {
        return  mSharedPreferencesProxy.getString("LatestAK", "");
    }
    
	public synchronized void setLatestAK(String akIn)
    {
        if(akIn == null)
            return;
            
		mSharedPreferencesProxy.edit().
            putString("LatestAK", akIn).apply();
    }

    public synchronized String latestSerial()
    {
        return mSharedPreferencesProxy.getString("LatestSerial", "");
    }
  
	public synchronized void setLatestSerial(String serialIn)
    {
        if(serialIn == null)
            return;

		mSharedPreferencesProxy.edit().
            putString("LatestSerial", serialIn).apply();
	}

    /**
     * A constant from ServiceConfig; it is not read from storage.
     */
    public synchronized String senderID()
    {
        return ServiceConfig.SERVICE_SENDER_ID;
    }

    public synchronized String registrationID()
    {
        return mSharedPreferencesProxy.getString("REGISTRATION_ID", "");
    }
    
	public synchronized String gcmRegistrationID()
    {
        return mSharedPreferencesProxy.getString("GCM_REGISTRATION_ID", "");
    }

	public synchronized void setGcmRegistrationID(String GCMRID)
    {
		mSharedPreferencesProxy.edit().
            putString("GCM_REGISTRATION_ID", GCMRID).apply();
    }

	/**
	 * Saves the ID only when PID equals the currently stored PID, including the "MS20" fallback.
	 * PID must be non-null.
	 */
	public synchronized void setGcmRegistrationIDWithPidCheck(String GCMRID,String PID)
    {
        if(!PID.equals(pid()))
            return;
        setGcmRegistrationID(GCMRID);
    }

	/**
	 * clearAll uses this to keep the EULA flag across a reset.
	 */
	public synchronized boolean getEulaAccepted()
    {
		return mSharedPreferencesProxy.getBoolean("EulaAccepted", false);
    }

	public synchronized void setEulaAccepted(boolean flag)
    {
		mSharedPreferencesProxy.edit().
            putBoolean("EulaAccepted", flag).apply();
	}

	public synchronized boolean isFinishRegister()
    {
		return mSharedPreferencesProxy.getBoolean("FinishRegister", false);
    }

	public synchronized void setFinishRegister(boolean finishRegister)
    {
        Logger.info(TAG, "setFinishRegister:" + finishRegister);
		mSharedPreferencesProxy.edit().
            putBoolean("FinishRegister", finishRegister).apply();
    }

    public synchronized void setCredential(String credential)
    {
        mSharedPreferencesProxy.edit().putString("Credential", credential).apply();
    }

    public synchronized String credential()
    {
        return mSharedPreferencesProxy.getString("Credential", "");
    }
    
    public synchronized void setGracePeriodEndDate(String gpepp)
    {
        mSharedPreferencesProxy.edit().putString("GracePeriodEndDate", gpepp).apply();
    }

    public synchronized String gracePeriodEndDate()
    {
        return mSharedPreferencesProxy.getString("GracePeriodEndDate", "");
    }
    
    public synchronized void setMbrEmail(String email)
    {
        if(email == null || email.equals("") || !email.contains("@"))
            return;
            
        mSharedPreferencesProxy.edit().putString("MbrEmail", email).apply();
    }
    
    public synchronized String getMbrEmail()
    {
        return mSharedPreferencesProxy.getString("MbrEmail", "");
    }
    
    public synchronized boolean isNoLicenseSelectPopup()
    {
        return true;
    }
    
    public synchronized void setNoLicenseSelectPopup(boolean flag)
    {
        mSharedPreferencesProxy.edit().putBoolean("NoLicenseSelectPopup", flag).apply();
    }
    
    /**
     * Defaults to true when the flag has never been written.
     */
    public synchronized boolean isSetupAccountCompleted() {
        return mSharedPreferencesProxy.getBoolean("isSetupAccountCompleted", true);
    }

    public synchronized void setupAccountCompeted(boolean flag) {
        Logger.info(TAG, "Setup account completed:" + flag);
        mSharedPreferencesProxy.edit().
                putBoolean("isSetupAccountCompleted", flag).apply();
    }
    
    public synchronized boolean meetNoRegInfoError() {
        return mSharedPreferencesProxy.getBoolean("MeetNoRegInfoError", false);
    }
    
    public synchronized void setMeetNoRegInfoError(boolean meet) {
        mSharedPreferencesProxy.edit().putBoolean("MeetNoRegInfoError", meet).apply();
    }
    
    public synchronized String lastPopupDate() {
        return mSharedPreferencesProxy.getString("LastPopupDate", "");
    }
    
    public synchronized void setLastPopupDate(String date) {
        mSharedPreferencesProxy.edit().putString("LastPopupDate", date).apply();
    }
    
    public synchronized String lastPopupName() {
        return mSharedPreferencesProxy.getString("LastPopupName", "");
    }
    
    public synchronized void setLastPopupName(String name) {
        mSharedPreferencesProxy.edit().putString("LastPopupName", name).apply();
    }
    
    /**
     * Stored under the key "WebviewTitleControl" and defaults to true.
     */
    public synchronized boolean isHaveIAPInBuyPage(){
        boolean flag = mSharedPreferencesProxy.getBoolean("WebviewTitleControl", true);
        return flag;
    }

    public synchronized void setHaveIAPInBuyPage(boolean flag){
        mSharedPreferencesProxy.edit().putBoolean("WebviewTitleControl", flag).apply();
    }

    /**
     * Stored under "OpenHscMethodControl" and defaults to true.
     */
    public synchronized boolean isOpenHelpInWebview(){
        return mSharedPreferencesProxy.getBoolean("OpenHscMethodControl", true);
    }

    public synchronized void setOpenHelpInWebview(boolean flag){
        mSharedPreferencesProxy.edit().putBoolean("OpenHscMethodControl", flag).apply();
    }
    
    /**
     * A pair of values read from storage: the time of the last job call and how many calls there
     * have been.
     */
    public static class LastJobCallInfo {
        public long lastJobCallTime = 0;
        public int lastJobCallTimes = 0;
    }

    /**
     * Reads keyCode plus "_time" and keyCode plus "_times"; for keyCode "X", these are "X_time"
     * and "X_times". Missing keys give 0.
     */
    public synchronized LastJobCallInfo lastJobCallInfo(String keyCode) {
        LastJobCallInfo jobCallInfo = new LastJobCallInfo();
        jobCallInfo.lastJobCallTime = mSharedPreferencesProxy.getLong(keyCode + "_time", 0);
        jobCallInfo.lastJobCallTimes = mSharedPreferencesProxy.getInt(keyCode + "_times", 0);
        return jobCallInfo;
    }
    
    /**
     * Both values are written in one editor, so they are applied together.
     */
    public synchronized void setLastJobCallInfo(String keyCode, long lastJobCallTime, int lastJobCallTimes) {
        mSharedPreferencesProxy.edit().
                putLong(keyCode + "_time", lastJobCallTime).putInt(keyCode + "_times", lastJobCallTimes).apply();
    }
    
    public synchronized String getTmmsUpgradeVersion() {
        return mSharedPreferencesProxy.getString("TMMS_UPGRADE_VERSION", "");
    }
    
    public synchronized void setTmmsUpgradeVersion(String version) {
        mSharedPreferencesProxy.edit().
                putString("TMMS_UPGRADE_VERSION", version).apply();
    }
    
    public synchronized void setLastRemoteLocateTime(long time){
        mSharedPreferencesProxy.edit().putLong("LastRemoteLocateTime", time).apply();
    }

	/**
	 * Returns 0 when no locate time has been stored.
	 */
	public synchronized long lastRemoteLocateTime(){
        return mSharedPreferencesProxy.getLong("LastRemoteLocateTime", 0);
    }

    public synchronized void setreceiptData(String receiptData) {
        mSharedPreferencesProxy.edit().putString("receiptData", receiptData).apply();
    }
    public synchronized void setproductID(String productID) {
        mSharedPreferencesProxy.edit().putString("productID", productID).apply();
    }

    public synchronized void setPurchaseTransactionID(String purchaseTransactionID) {
        mSharedPreferencesProxy.edit().putString("PURCHASETRANSACTIONID", purchaseTransactionID).apply();
    }
    public synchronized String getPurchaseTransactionID() {
        return mSharedPreferencesProxy.getString("PURCHASETRANSACTIONID", "");
    }
    public synchronized void settransactionCategory(int transactionCategory) {
        mSharedPreferencesProxy.edit().putInt("transactionCategory", transactionCategory).apply();
    }
    public synchronized void settransactionType(String transactionType) {
        mSharedPreferencesProxy.edit().putString("transactionType", transactionType).apply();
    }
    public synchronized void setPurchaseSubkey(String Subkey) {
        mSharedPreferencesProxy.edit().putString("PurchaseSubkey", Subkey).apply();
    }
    public synchronized String getreceiptData() {
        return mSharedPreferencesProxy.getString("receiptData", "");
    }
    public synchronized String getproductID() {
        return mSharedPreferencesProxy.getString("productID", "");
    }
    public synchronized int gettransactionCategory() {
        return mSharedPreferencesProxy.getInt("transactionCategory", 0);
    }
    public synchronized String gettransactionType() {
        return mSharedPreferencesProxy.getString("transactionType", "");
    }
    public synchronized String getPurchaseSubkey() {
        return mSharedPreferencesProxy.getString("PurchaseSubkey", "");
    }
    
    public synchronized String getAndroidOsVersion() {
        return mSharedPreferencesProxy.getString("ANDROID_OS_VERSION", "");
    }

    public synchronized void setConsumerAccountId(String id) {
        mSharedPreferencesProxy.edit().putString("ConsumerAccountId", id).apply();
    }

    public synchronized String consumerAccountId() {
        return mSharedPreferencesProxy.getString("ConsumerAccountId", "");
    }
    public synchronized void setAndroidOsVersion(String version) {
        mSharedPreferencesProxy.edit().putString("ANDROID_OS_VERSION", version).apply();
    }

    public synchronized void setPidAndVidForLastFeatureSet(String pid, String vid) {
        // Uses the same ServiceUtil.combinePidAndVid as currentPidAndVidCombine, so the two
        // strings can be compared directly.
        mSharedPreferencesProxy.edit().putString("LastCallFeatureSetPidAndVid", ServiceUtil.combinePidAndVid(pid, vid)).apply();
    }
    
    public synchronized String pidAndVidForLastFeatureSet() {
        return mSharedPreferencesProxy.getString("LastCallFeatureSetPidAndVid", "");
    }
    
    /**
     * True when no combination has been recorded or when the recorded one differs from the current
     * PID and VID. After setPidAndVidForLastFeatureSet is called with the current values, this
     * returns false until the PID or VID changes.
     */
    public synchronized boolean isFeatureContextChange() { 
        String lastFeatureContext = pidAndVidForLastFeatureSet();
        return !lastFeatureContext.equals(currentPidAndVidCombine()) || TextUtils.isEmpty(lastFeatureContext) ;
    }
    
}
