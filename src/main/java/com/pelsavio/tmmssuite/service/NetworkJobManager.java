/*
 * Acts as a process-wide front end that turns requests for account, license, registration and
 * device operations into background network jobs, and answers login and license questions from
 * stored preferences. Each start method builds a job ID with genJobID, packs its inputs into a
 * positional JobArguments array with that ID last, and passes them to runJob. runJob records the
 * job in JobStore as "status_initial" and then sends an Intent, whose action is the job class
 * name, to NetworkCommunicationService. getInstance must run before any other member, because it
 * sets the static jobStore and prefs on first use. Many license and login queries lock prefs, so a
 * group of related reads is not mixed with a concurrent setLoginInfo write.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.vending.billing.util.SkuDetails;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.Serializable;
import java.util.Random;

/**
 * Holds the caller's application context, the GCM call throttle time and two in-memory purchase
 * details, while the job store and preferences are static and shared.
 */
public class NetworkJobManager {
	public static final String TAG = ServiceConfig.makeLogTag(NetworkJobManager.class);
	/**
	 * Created once by getInstance; jobStore and prefs are bound only on that first call, so a
	 * context passed later never rebinds them.
	 */
	private static NetworkJobManager mInstance = null;
	private Context ctx = null;
	private static JobStore jobStore = null;
	private static PreferenceHelper prefs = null;
	/**
	 * Time in milliseconds of the last accepted startRegisterToGCM call; 0 lets the next call
	 * through at once.
	 */
	private Long lastCallTime = 0L;
	/**
	 * Shared by all callers and read or changed only while holding the lock on TAG.
	 */
	private static long backoffMs = 0L;
	/**
	 * This field and mProductInfoItem live only in this singleton's memory; nothing here writes
	 * them to preferences.
	 */
	private SkuDetails mSkuDetail = null;
	private ProductInfoItem mProductInfoItem = null;
	/**
	 * 62 characters, from which genJobID draws each of the six ID characters.
	 */
	private static final String randomStrings = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Every call replaces ctx with the application context, so the singleton holds the application
	 * context and not whatever Activity or Service the caller passed.
	 */
	public static synchronized NetworkJobManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new NetworkJobManager();
			jobStore = JobStore.getInstance(ctx);
			prefs = PreferenceHelper.getInstance(ctx);
		}
		mInstance.ctx = ctx.getApplicationContext();
		return mInstance;
	}

	// doubles on each call, starting at two minutes and capped at one hour
	public static long getBackoffMs() {
		// Worked sequence from a reset: 120000, 240000, 480000, 960000, 1920000, then 3840000 is
		// capped to 3600000 ms, and every later call returns 3600000 until resetBackoffMs.
		synchronized (TAG) {
			if (backoffMs == 0L) {
				backoffMs = 1000 * 60 * 2L;
			} else {
				backoffMs = Math.min(backoffMs * 2L, 1000 * 60 * 60L);
			}
			return backoffMs;
		}
	}

	/**
	 * After this, the next getBackoffMs call starts again at two minutes.
	 */
	public static void resetBackoffMs() {
		synchronized (TAG) {
			backoffMs = 0L;
		}
	}

    /**
     * getActivateCodeType yields NONE for an empty stored value, AK only for the exact string
     * "AK", and GK for any other non-empty string.
     */
    public enum ActivateCodeType {
        NONE,
        AK,
        GK
    }

    /**
     * Affects only the suffix genJobID appends: PUSH adds "_PUSH", UI adds "_UI", BACKGROUND adds
     * nothing.
     */
    public enum JobTrigType {
        PUSH,
        UI,
        BACKGROUND
    }

	// six random alphanumerics, suffixed by the trigger type for push and UI jobs
	public static String genJobID(JobTrigType trigType) {
		// A new Random is made on each call, and the ID is not checked against JobStore; e.g.
		// prefix "aZ3k9Q" with UI gives "aZ3k9Q_UI".
		Random random = new Random();
		StringBuilder sb = new StringBuilder(6);
		for (int i = 0; i < 6; ++i)
			sb.append(randomStrings.charAt(random.nextInt(randomStrings.length())));
		String tag = sb.toString();
		if (trigType.equals(JobTrigType.PUSH))
			tag += "_PUSH";
		else if (trigType.equals(JobTrigType.UI))
			tag += "_UI";
		return tag;
	}

	/**
	 * The job's Intent action is the jobcass string, and args travel in the "job_run" extra;
	 * groupID is the key under which the job is stored and later cancelled.
	 */
	public void runJob(final JobArguments args, final String jobcass, final String groupID) {
		final Intent intent = new Intent(jobcass);
		intent.putExtra("job_run", args);
		// Called first so the store is open before it is filtered or written.
		jobStore.sureOpen(ctx);
		// For job classes in SINGLE_JOB_SET, stored jobs of the same class are filtered out before
		// the new one is saved.
		if (ServiceConfig.SINGLE_JOB_SET.contains(jobcass)) {
			jobStore.filterJobs(jobcass);
		}
		// The job is saved with "status_initial" before the service is started, so the record
		// exists by the time the service receives the Intent.
		jobStore.storeJob(groupID, jobcass, "status_initial", args);
		NetworkCommunicationService.runIntentInService(ctx, intent);
	}

	public String getDeviceName() {
		return prefs.displayName();
	}

	public void setDeviceName(String displayName) {
		prefs.setDisplayName(displayName);
	}

	/**
	 * Serializable result of an activation-code lookup; the channel constants are the values that
	 * the channel field is matched against.
	 */
	public static class ActivateCodeInfo implements Serializable {
		private static final long serialVersionUID = -9205454367362250058L;
		public static final String CHANNEL_TMMSAK = "TMMSAK";
	    public static final String CHANNEL_TiGK = "TiGK";
	    public static final String CHANNEL_BBYGK = "BBYGK";
	    public static final String CHANNEL_CESSPAK = "CESSPAK";
	    public static final String CHANNEL_CESSPGK = "CESSPGK";
	    public static final String CHANNEL_VBMAK = "VBMAK";

	    public static final String CHANNEL_VBGK = "VBGK";
	    public static final String CHANNEL_VBSEGK = "VBSEGK";
	    public static final String CHANNEL_VBInCommGK = "VBInCommGK";
	    public static final String CHANNEL_TMPWPJPAK = "TMPWPJPAK";
	    public static final String CHANNEL_VBMPSS = "VBMPSS";
	    public static final String CHANNEL_VBMInCommAK = "VBMInCommAK";
		public boolean IsUsed = false;
		public boolean IsOverSeat = false;
		public String ActivateCodeAccount = null;
		public String ActivateCodeType = null;
		public String ActivateCodeChannel = null;
		public ActivateCodeInfo(boolean IsUsed, boolean IsOverSeat, String ActivateCodeAccount
                , String ActivateCodeType, String ActivateCodeChannel) {
			this.IsUsed = IsUsed;
			this.IsOverSeat = IsOverSeat;
			this.ActivateCodeAccount = ActivateCodeAccount;
			this.ActivateCodeType = ActivateCodeType;
			this.ActivateCodeChannel = ActivateCodeChannel;
		}
		/**
		 * True only for CESSPAK, CESSPGK or VBSEGK, ignoring case; a null or empty channel gives
		 * false.
		 */
		public boolean isChannelCessp() {
			if (TextUtils.isEmpty(ActivateCodeChannel)) {
				return false;
			} else if (ActivateCodeChannel.equalsIgnoreCase(CHANNEL_CESSPAK)
					|| ActivateCodeChannel.equalsIgnoreCase(CHANNEL_CESSPGK)
					|| ActivateCodeChannel.equalsIgnoreCase(CHANNEL_VBSEGK)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Serializable license snapshot stored and read back through PreferenceHelper.licenseStatus.
	 */
	public static class LicenseInformation implements Serializable {
		private static final long serialVersionUID = 3020722752255365945L;
		public String licenseStatus = null;
		public String bizType = null;
		public String expireDate = null;
		public String autoRenew = null;
		public boolean isNeedFurtherSign=false;
        public String iapOrderID = null;
		/**
		 * The four-argument form sets iapOrderID to "" rather than leaving it null.
		 */
		public LicenseInformation(String licenseStatus, String bizType, String expireDate, String autoRenew) {
			this.licenseStatus = licenseStatus;
			this.bizType = bizType;
			this.expireDate = expireDate;
			this.autoRenew = autoRenew;
            this.iapOrderID = "";
		}

        public LicenseInformation(String licenseStatus, String bizType, String expireDate, String autoRenew, String iapOrderId) {
            this.licenseStatus = licenseStatus;
            this.bizType = bizType;
            this.expireDate = expireDate;
            this.autoRenew = autoRenew;
            this.iapOrderID = iapOrderId;
        }

		/**
		 * Compares only status, bizType, expireDate and autoRenew, and ignores isNeedFurtherSign
		 * and iapOrderID; all four fields of this object must be non-null, and newLic too, since
		 * equals is called on this side.
		 */
		public boolean isEquals4Key(LicenseInformation newLic) {
			return this.licenseStatus.equals(newLic.licenseStatus)
                    &&this.bizType.equals(newLic.bizType)
                    &&this.expireDate.equals(newLic.expireDate)
                    &&this.autoRenew.equals(newLic.autoRenew);
		}
	}
	/**
	 * Serializable holder for the fields that describe a newly created account, set only through
	 * the constructor.
	 */
	public static class NewAccountInformation implements Serializable {
		public String authKey = null;
		public String accountId = null;
		public String account = null;
		public String password = null;
		public String superkey = null;
		public String bizType = null;
		public String expireData = null;
		public String autoRenew = null;
		public NewAccountInformation(String authKey, String accountId, String account, String password, String superkey,
				String bizType, String expireData, String autoRenew) {
			this.authKey = authKey;
			this.accountId = accountId;
			this.account = account;
			this.password = password;
			this.superkey = superkey;
			this.bizType = bizType;
			this.expireData = expireData;
			this.autoRenew = autoRenew;
		}

	}

	/**
	 * Positional payload read by the job named in runJob; each start method here puts the job ID
	 * as the last element, so the order must stay in step with what the receiving job expects.
	 */
	public static class JobArguments implements Serializable {
		private static final long serialVersionUID = -3463773357121802853L;
		public Object[] arguments = null;
	}

	public String getHashedPassword() {
		return prefs.hashedPassword();
	}

	public String getAccount() {
		return prefs.account();
	}

	public String getAccountID() {
		return prefs.hashedAccount();
	}

	public void setAccountID(String accountid) {
		prefs.setHashedAccount(accountid);
	}

	public void setAccount(String account) {
		prefs.setAccount(account);
	}

	public void setHashedPassword(String password) {
		prefs.setHashedPassword(password);
	}

	public void setFinishRegister(boolean isFinished) {
		prefs.setFinishRegister(isFinished);
	}

	public void setSuperKey(String superkey) {
		prefs.setSuperKey(superkey);
	}

	public String getSuperKey() {
		return prefs.superKey();
	}

	/**
	 * The three credential writes happen inside the prefs lock and between the delegate's before
	 * and after calls, so readers that lock prefs see either none or all of the new values.
	 */
	public void setLoginInfo(String authKey, String hashedAccount, String hashedPassword) {
		ExclusiveJobDelegate delegate = new ExclusiveJobDelegate();
		delegate.beforeExcution();
		synchronized (prefs) {
			prefs.setAuthKey(authKey);
			prefs.setHashedAccount(hashedAccount);
			prefs.setHashedPassword(hashedPassword);
		}
		delegate.afterExcution();
	}

	/**
	 * A null or empty key is ignored and the stored key is kept.
	 */
	public void updateAuthKey(String authKey) {
		if (TextUtils.isEmpty(authKey))
			return;
		prefs.setAuthKey(authKey);
	}

	public boolean isLogin4Eariler() {
		synchronized (prefs) {
			// Needs both a non-empty stored license status and a non-empty auth key; the result of
			// PreferenceHelper.licenseStatus() is dereferenced directly.
			return !prefs.licenseStatus().licenseStatus.equals("") && !prefs.authKey().equals("");
		}
	}

	public boolean isLogin() {
		synchronized (prefs) {
			// The lock is reentrant, so the nested isLogin4Eariler call can take prefs again; this
			// and isLoginWithFakeAccount differ only in the fake-account test, so at most one of
			// them is true.
			return isLogin4Eariler() && prefs.isFinishRegister() && !ServiceUtil.isFakeAccount(prefs.account());
		}
	}

	public boolean isLoginWithFakeAccount() {
		synchronized (prefs) {
			return isLogin4Eariler() && prefs.isFinishRegister() && ServiceUtil.isFakeAccount(prefs.account());
		}
	}

	/**
	 * Union of the real-account and fake-account login states.
	 */
	public boolean isActivated() {
		return isLogin() || isLoginWithFakeAccount();
	}

	public void setIsTranserable(boolean isTranserable) {
		prefs.setIsTranserable(isTranserable);
	}

	public boolean isTranserable() {
		synchronized (prefs) {
			// Needs the stored flag, a real-account login and a trial-or-expired license.
			return prefs.isTranserable() && isLogin() && isTrialOrExpire();
		}
	}

	public void setHaveLDPPremiumService(boolean isHaveLDPPremiumService) {
		prefs.setHaveLDPPremiumService(isHaveLDPPremiumService);
	}

	public boolean isHaveLDPPremiumService() {
		return prefs.isHaveLDPPremiumService();
	}

	public LicenseInformation getLicenseStatus() {
		return prefs.licenseStatus();
	}

    /**
     * Builds four to six parts joined by underscores, e.g. a trial with no latest AK, no
     * auto-renew and no plan, where LicenseFacade.isLicenseValid returns false, gives
     * "Trial_Valid_IAP".
     */
    public String getLicenseType() {
        String licenseType = "";
        licenseType += isTrial() ? "Trial" : "Full";
        // "_Expired" is chosen when LicenseFacade.isLicenseValid returns true, the same reading
        // isFullLicense and isTrialOrExpire give that call.
        licenseType += LicenseFacade.isLicenseValid(ctx) ? "_Expired" : "_Valid";

        // GK is tested before AK; with no latest AK stored, neither matches and "_IAP" is used.
        licenseType += isGKUser()
                ? "_GK"
                : isAKUser()
                    ? "_AK"
                    : "_IAP";

        if(isAutoRenew())
            licenseType += "_AutoRenew";

        // Only the two plan IDs known to convertSubscriptionType add a suffix; NONE adds nothing.
        if(getSubscription() == SubscriptionType.MONTHLY)
            licenseType += "_Monthly";
        else if(getSubscription() == SubscriptionType.YEARLY)
            licenseType += "_Yearly";
        Logger.log("LicenseType: "+licenseType);
        return licenseType;
    }

	public void setLicenseInfo(LicenseInformation info) {
		prefs.setLicenseStatus(info);
	}

	public static boolean convertAutoRenew(String autorenew) {
		// Only the exact "Y" is true; "y", "N", null and "" are all false.
		return !TextUtils.isEmpty(autorenew) ? autorenew.equals("Y") : false;
	}

    /**
     * "3" maps to MONTHLY and "4" to YEARLY; null, empty and any other value give NONE.
     */
    public static SubscriptionType convertSubscriptionType(String subscriptionType) {
        if(!TextUtils.isEmpty(subscriptionType)) {
            if("3".equals(subscriptionType)) {
                return SubscriptionType.MONTHLY;
            } else if("4".equals(subscriptionType)) {
                return SubscriptionType.YEARLY;
            }
        }
        return SubscriptionType.NONE;
    }

	public boolean isTrial() {
		synchronized (prefs) {
			LicenseInformation licInfo = getLicenseStatus();
			String bizType = licInfo.bizType;
			// A null or empty bizType counts as a trial; otherwise only "T" does.
			if (bizType != null && !bizType.equals(""))
				return bizType.equals("T");
			else
				return true;
		}
	}

	/**
	 * Exact negation of isTrialOrExpire; unlike isTrial, it calls equals on bizType directly, so
	 * bizType must be non-null here.
	 */
	public boolean isFullLicense() {
		synchronized (prefs) {
			boolean isExpire = LicenseFacade.isLicenseValid(ctx);
			LicenseInformation licInfo = getLicenseStatus();
			boolean isTrial = licInfo.bizType.equals("T");
			return !isExpire && !isTrial;
		}
	}

	/**
	 * True when LicenseFacade.isLicenseValid returns true or bizType is "T"; bizType must be
	 * non-null.
	 */
	public boolean isTrialOrExpire() {
		synchronized (prefs) {
			boolean isExpire = LicenseFacade.isLicenseValid(ctx);
			LicenseInformation licInfo = getLicenseStatus();
			boolean isTrial = licInfo.bizType.equals("T");
			return isExpire || isTrial;
		}
	}

	/**
	 * Checked without the prefs lock; requires a true isLicenseValid result, a stored status equal
	 * to the string "95000516", and a grace end not yet passed.
	 */
	public boolean isInGracePeriod() {
		boolean isExpire = LicenseFacade.isLicenseValid(ctx);
		if (!isExpire) {
			return false;
		}
		LicenseInformation licInfo = getLicenseStatus();
		String licStatus = licInfo.licenseStatus;
		// getGracePeriod is in seconds, so it is multiplied by 1000 before comparing with
		// currentTimeMillis; a stored 100 means 100000 ms, and a missing value gives 0, which is
		// always in the past.
		return !TextUtils.isEmpty(licStatus) && licStatus.equals(String.valueOf(95000516))
				&& (getGracePeriod() * 1000) - System.currentTimeMillis() >= 0;
	}

	/**
	 * Returns the stored grace end as a number; an empty value returns 0, and an unparsable one
	 * prints the stack trace and also returns 0, so 0 covers both missing and malformed input.
	 */
	public long getGracePeriod() {
		synchronized (prefs) {
			String gracePeriodEndDate = prefs.gracePeriodEndDate();
			if (TextUtils.isEmpty(gracePeriodEndDate)) {
				return 0;
			}
			long result = 0L;
			try {
				result = Long.parseLong(gracePeriodEndDate);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	public String availableTMMSLicense() {
		return prefs.availableTMMSLicense();
	}

	public String aviableTiLicense() {
		return prefs.availableTiLicense();
	}

	/**
	 * Used on transfer arguments so the jobs receive "" in place of null.
	 */
	private String convertNullStringToEmpty(String value) {
		return value == null ? "" : value;
	}

	public void setPrefillEmail(String prefillEmail) {
		prefs.setPreEmail(prefillEmail);
	}

	public String prefillEmail() {
		return prefs.preEmail();
	}

	public boolean isNoLicenseSelectPopup() {
		return prefs.isNoLicenseSelectPopup();
	}

	public void setNoLicenseSelectPopup(boolean isNoLicenseSelectPopup) {
		prefs.setNoLicenseSelectPopup(isNoLicenseSelectPopup);
	}

	public boolean isOpenHelpInWebview() {
		return prefs.isOpenHelpInWebview();
	}

	/**
	 * Returns only what setOotProductInfoItem last set in this process, or null.
	 */
	public ProductInfoItem getOotProductInfoItem() {
		return this.mProductInfoItem;
	}

	public void setOotProductInfoItem(ProductInfoItem pii) {
		this.mProductInfoItem = pii;
	}

	/**
	 * Returns only what setOotSkuDetail last set in this process, or null.
	 */
	public SkuDetails getOotSkuDetail() {
		return this.mSkuDetail;
	}

	public void setOotSkuDetail(SkuDetails skuDetail) {
		this.mSkuDetail = skuDetail;
	}

	public String getSku() {
		return prefs.getSku();
	}

    public boolean isBuyNowPageIncludePurchaseOptions() {
        return prefs.isHaveIAPInBuyPage();
    }

    public enum SubscriptionType {
	    NONE,
        MONTHLY,
        YEARLY
    }

    public SubscriptionType getSubscription() {
        return convertSubscriptionType(prefs.subscriptionPlanID());
    }

    public boolean isAutoRenew() {
        return convertAutoRenew(getLicenseStatus().autoRenew);
    }

    public void setDontAskFindSeatAgain(boolean dontAskFindSeatAgain) {
        prefs.setDontAskFindSeatAgain(dontAskFindSeatAgain);
    }

    public boolean isDontAskFindSeatAgain() {
        return prefs.isDontAskFindSeatAgain();
    }

	public boolean isPidAndVidFactoryMode() {
		return prefs.isPidAndVidFactoryMode();
	}

	public String pid() {
		return prefs.pid();
	}

	public void updatePid(String newpid) {
		prefs.setPID(newpid);
	}

	public String getDefaultSn() {		
		// CESSP builds take the serial from a string resource, and all others use the fixed
		// literal.
		return (isCESSP() ? ctx.getResources().getString(R.string.default_sn_cessp) : "ZZMJ-0000-0000-0000-0000");
	}

    public String getLatestSerial() {
        return prefs.latestSerial();
    }

    public String getLatestAK() {
        return prefs.latestAK();
    }

    /**
     * Reads the stored code type on every call; see ActivateCodeType for the mapping.
     */
    public ActivateCodeType getActivateCodeType() {
        String val = prefs.activateCodeType();
        if(TextUtils.isEmpty(val)) {
            return ActivateCodeType.NONE;
        }
        if("AK".equals(val)) {
            return ActivateCodeType.AK;
        } else {
            return ActivateCodeType.GK;
        }
    }

    public String getInAppPurchaseValue() {
        return prefs.inAppPurchase();
    }

    public boolean isCESSP() {
        // Exact, case-sensitive match of the stored PID against "MS27".
        return "MS27".equals(prefs.pid());
    }

    public boolean isEOS() {
        return prefs.isEOS();
    }

    public boolean isEOL() {
        return prefs.isEOL();
    }

	public boolean isBBY() {
		// Exact, case-sensitive match of the stored PID against "MS31".
		return "MS31".equals(prefs.pid());
	}

    public boolean isAKUser() {
        // Needs a non-empty latest AK; together with isGKUser, at most one of the two is true.
        return !TextUtils.isEmpty(getLatestAK())
                && getActivateCodeType() == ActivateCodeType.AK;
    }

    public boolean isGKUser() {
        return !TextUtils.isEmpty(getLatestAK())
                && getActivateCodeType() == ActivateCodeType.GK;
    }

    public boolean is2YearGKUser() {
        // The latest AK must have at least four characters, or charAt(3) throws
        // StringIndexOutOfBoundsException.
        return !TextUtils.isEmpty(getLatestAK())
                && getActivateCodeType() == ActivateCodeType.GK
                && getLatestAK().charAt(3) == 'X';
    }

    public long getLastRemoteLocateTime() {
        return prefs.lastRemoteLocateTime();
    }

// jobs for c2DM registration
	public String startRegisterToGCM(boolean isUi) {
		synchronized (lastCallTime) {
			if (Math.abs(System.currentTimeMillis() - lastCallTime) > 1000 * 60) {
				lastCallTime = System.currentTimeMillis();
			} else {
				return "";
			}
		}
		// ServiceConfig.initString runs before the sender ID is read from prefs.
		ServiceConfig.initString(ctx);
		String senderid = prefs.senderID();
		Logger.log(TAG, "registerToGCM to " + senderid);
		// A fixed ID is used instead of genJobID, so every GCM registration run is stored under
		// the same group ID.
		String ID = "registration_id_job_UI";
		JobArguments args = new JobArguments();
		// Passes isUi and its negation as the first two flags, then true, the sender ID and the
		// job ID.
		args.arguments = new Object[] { isUi, !isUi, true, senderid, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.C2DMRegistrationJob", ID);
		return ID;
	}

	/**
	 * Clears the stored GCM ID and zeroes lastCallTime, so the following startRegisterToGCM passes
	 * the one-minute throttle and runs as a non-UI job.
	 */
	public void reRegisterGCM() {
		prefs.setGcmRegistrationID("");
		synchronized (lastCallTime) {
			lastCallTime = 0L;
			startRegisterToGCM(false);
		}
	}

	public boolean isNeedToRegisterC2DM() {
		synchronized (prefs) {
			// True only when no registration ID is stored and the device is logged in with a real
			// or fake account; it reads registrationID, a preference separate from the one
			// isNeedToRegisterGCM checks.
			if (prefs.registrationID().equals("") && (isLogin() || isLoginWithFakeAccount())) {
				return true;
			}
		}
		return false;
	}

	public boolean isNeedToRegisterGCM() {
		synchronized (prefs) {
			// Same test as isNeedToRegisterC2DM, but on the GCM registration ID.
			if (prefs.gcmRegistrationID().equals("") && (isLogin() || isLoginWithFakeAccount())) {
				return true;
			}
		}
		return false;
	}

	public String startRegisterWithExistLicense(boolean isUi, boolean isShowErrorMsg, boolean isNextcontinue) {
		// Tagged as a push job, so the ID ends in "_PUSH".
		String ID = genJobID(JobTrigType.PUSH);
		Logger.log(TAG, "register with exist license job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUi, isShowErrorMsg, isNextcontinue, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.RegisterWithExistLicenseRequest", ID);
		return ID;
	}

	public String startRegisterWithNewAccount(boolean isUi, String OTP, String newAccount, String password, String superkey, String displayName, String JSON, String shopType) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "Register new account job id is " + ID);

		JobArguments args = new JobArguments();
		// Nine elements in this fixed order; OTP, JSON and shopType are passed through as given.
		args.arguments = new Object[] { isUi, OTP, newAccount, password, superkey, displayName, JSON, shopType, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.GetClientAuthenticationRequest", ID);
		return ID;
	}

	public String startCheckAccountExists(boolean isUi, String account) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "Check account exists job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUi, account, ID };
		// Same action as startRegisterWithNewAccount and startRetriveSuperKey, but with a
		// three-element array instead of nine or two.
		runJob(args, "com.pelsavio.tmmssuite.start.GetClientAuthenticationRequest", ID);

		return ID;
	}

	public String startFakeSignIn(boolean isUI) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "sign in without account job id is " + ID);
		JobArguments args = new JobArguments();
		// The fake account and password are derived from the stored uid (and, for the account, the
		// pid) on each call, not read from saved credentials.
		String fakeAccount = ServiceUtil.genFakeAccount(prefs.uid(), prefs.pid());
		String fakePassword = ServiceUtil.genFakePassword(prefs.uid());
		args.arguments = new Object[] { isUI, fakeAccount, fakePassword, true, ID };
		runJob(args, "com.pelsavio.start.GetAuthKeyForDeviceTrialRequest", ID);
		return ID;
	}

	public String startLoginByCrendential(boolean isUi, String credential, boolean isShowErrorMsg) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "start Login By Crendential job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUi, credential, isShowErrorMsg, true, ID };
		runJob(args, "com.pelsavio.start.GetAuthKeyByCredentialRequest", ID);
		return ID;
	}

	public String startRetriveSuperKey(boolean isUi) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "retrive super key job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUi, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.GetClientAuthenticationRequest", ID);
		return ID;
	}

	/**
	 * Hands the ID to JobStore.cancelJob; any ID returned by a start method can be passed.
	 */
	public void cancelLogin(String jobid) {
		Logger.log(TAG, "Cancel login for " + jobid);
		jobStore.cancelJob(jobid);
	}

	/**
	 * Stored jobs are cleared first, then preferences, and only then is the "job_clear" Intent
	 * sent to the service.
	 */
	public void clearAll() {
		jobStore.clearJobs();
		prefs.clearAll();
		Intent intent = new Intent("job_clear");
		NetworkCommunicationService.runIntentInService(ctx, intent);
	}

	public String startGetAuthKey(boolean isUi, String userName, String password, boolean isShowErrorMsg) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "get Auth key job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUi, userName, password, isShowErrorMsg, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.GetAuthKeyRequest", ID);
		return ID;
	}

	public String startRegisterWithExistAccount(boolean isUi, boolean isShowErrorMsg) {
		String ID = genJobID(JobTrigType.BACKGROUND);
		Logger.log(TAG, "register with exist account job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUi, isShowErrorMsg, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.RegisterWithExistAccountRequest", ID);

		return ID;
	}

	public String startGetLicense(boolean isShowErrorMsg) {
		String ID = genJobID(JobTrigType.BACKGROUND);
		Logger.log(TAG, "get License job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.GetLicenseRequest", ID);
		return ID;
	}

	public String startSyncPasword(boolean isShowErrorMsg) {
		String ID = genJobID(JobTrigType.BACKGROUND);
		Logger.log(TAG, "active sync password job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.SyncPasswordRequest", ID);
		return ID;
	}

	public String startPmacFeedback(String result) {
		String ID = genJobID(JobTrigType.BACKGROUND);
		Logger.log(TAG, "pmac feedback job id is " + ID);

		JobArguments args = new JobArguments();
		args.arguments = new Object[] { true, result, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.PmacFeedback", ID);
		return ID;
	}

	public String startGetVendorLicense(boolean isShowErrorMsg) {
		String ID = genJobID(JobTrigType.BACKGROUND);
		Logger.log(TAG, "get Vendor License job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.GetVendorLicenseRequest", ID);
		return ID;
	}

	public String startUpgradeApp(boolean isUI, boolean isShowErrorMsg) {
		// Skipped, returning null rather than an ID, when the current platform version equals the
		// stored one, ignoring case; callers must handle null.
		if (ViewUtil.getPlatformVersion().equalsIgnoreCase(prefs.platformVer()))
			return null;
		// isShowErrorMsg only picks the ID suffix here and is not placed in the arguments.
		String ID = genJobID(isShowErrorMsg ? JobTrigType.UI : JobTrigType.BACKGROUND);
		Logger.log(TAG, "update device info job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUI, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.UpgradeAppRequest", ID);
		return ID;
	}

	public String startUpdateDeviceInfo(boolean isUI, boolean isShowErrorMsg) {
		// Same version check as startUpgradeApp: returns null when nothing changed.
		if (ViewUtil.getPlatformVersion().equalsIgnoreCase(prefs.platformVer()))
			return null;
		String ID = genJobID(isShowErrorMsg ? JobTrigType.UI : JobTrigType.BACKGROUND);
		Logger.log(TAG, "update device info job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUI, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.UpdateDeviceInfoRequest", ID);
		return ID;
	}

	public String startUpdateLocation(boolean isShowErrorMsg, String displayName, String des, String longitude,
			String latitude, String address, String postalCode, String adm_area, String country) {
		// A non-empty displayName marks the job as push-triggered; otherwise it is a background
		// job.
		String ID = genJobID(!TextUtils.isEmpty(displayName) ? JobTrigType.PUSH : JobTrigType.BACKGROUND);
		Logger.log(TAG, "update location job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, displayName, des, longitude, latitude, address, 
				postalCode, adm_area, country, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.UpdateLocationRequest", ID);
		return ID;
	}

	public String startUpdateDisplayName(boolean isShowErrorMsg, String name) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "update display name job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, name, ID };
		// The action string differs from the one startUpdateDeviceInfo sends, so it names a
		// separate job.
		runJob(args, "com.pelsavio.tmmssuite.start4displayname.UpdateDeviceInfoRequest", ID);
		return ID;
	}

	public String startExtendLicenseByAK(boolean isShowErrorMsg, String ac) {
		String ID = genJobID(JobTrigType.PUSH);
		Logger.log(TAG, "extend license by AK job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, ac, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.ExtendLicenseByACRequest", ID);
		return ID;
	}

	public String startSendEmailOfSnoopCamera(boolean isUi, String picPath, String picUrl, String latitude,
			String longitude, String postalcode, String daddress) {
		String ID = genJobID(JobTrigType.BACKGROUND);
		Logger.log(TAG, "get Secret Snap job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isUi, picPath, picUrl, latitude, longitude, postalcode, daddress, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.SendEmailOfSnoopCameraRequest", ID);
		
		return ID;
	}

	public String startTransferLicenseByAK(boolean isShowErrorMsg, String ac) {
		String ID = genJobID(JobTrigType.PUSH);
		Logger.log(TAG, "Transfer License By AK job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, ac, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.TransferLicenseByAKRequest", ID);
		return ID;
	}

	public String startSetLicense(boolean isShowErrorMsg, String sn, String orderid, int seats, String vid, String pid,
			String newpid) {
		String ID = genJobID(JobTrigType.PUSH);
		Logger.log(TAG, "set license job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, sn, orderid, seats, vid, pid, newpid, ID };
		// The vid is stored as the SKU before dispatch and before the routing test below.
		prefs.setSku(vid);
        String cmd = "com.pelsavio.tmmssuite.start.SetLicenseRequest";
        // A vid containing lowercase "gk" is routed to the GK subscription job; vid must be
        // non-null or contains throws.
        if(vid.contains("gk")) {
            cmd = "com.pelsavio.tmmssuite.start.GKIAPSubscriptionRequest";
        }
		runJob(args, cmd , ID);
		return ID;
	}
	
	public String startGetActivateCodeInfo(boolean isShowErrorMsg, String ac) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "get activate code info job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, ac, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.GetActivateCodeInfoRequest", ID);
		return ID;
	}

	public String startGetProductInfoList(boolean isShowErrorMsg) {
		String ID = genJobID(JobTrigType.UI);
		Logger.log(TAG, "get product info list job id is " + ID);
		JobArguments args = new JobArguments();
		args.arguments = new Object[] { isShowErrorMsg, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.GetProductInfoListRequest", ID);
		return ID;
	}
	public boolean hasPreEmail() {
        return prefs.hasPreEmail();
    }
	
	public boolean hasSerial() {
        // True when an available Ti license value is stored, the same value aviableTiLicense
        // returns.
        return !TextUtils.isEmpty(prefs.availableTiLicense());
    }
	
	public String startDeleteAccountCredentials(String credential) {
		String ID = genJobID(JobTrigType.BACKGROUND);
		Logger.log(TAG, "get delete credential job id is " + ID);

		JobArguments args = new JobArguments();
		// First element fixed to false and the credential passed as given.
		args.arguments = new Object[] { false, credential, ID };
		runJob(args, "com.pelsavio.tmmssuite.start.DeleteAccountCredentials", ID);
		return ID;
	}

    public String startExtGetTransferLicenseList(boolean isUi, String account) {
        String ID = genJobID(JobTrigType.UI);
        Logger.log(TAG, "ExtGetTransferLicenseList job id is " + ID);

        JobArguments args = new JobArguments();
        // A null account is sent as "".
        args.arguments = new Object[] { isUi, this.convertNullStringToEmpty(account), ID };
        runJob(args, "com.pelsavio.tmmssuite.start.ExtGetTransferLicenseListRequest", ID);
        return ID;
    }

    /**
     * devInfo must be non-null; each of its seven string fields is sent as "" when null.
     */
    public String startExtTransferLicense(boolean isUi, TransferableDeviceInfo devInfo) {
        String ID = genJobID(JobTrigType.PUSH);
        Logger.log(TAG, "extend license by AK job id is " + ID);

        JobArguments args = new JobArguments();
        args.arguments = new Object[] { 
                          isUi,
                          this.convertNullStringToEmpty(devInfo.UniqueID),
                          this.convertNullStringToEmpty(devInfo.Serial),
                          this.convertNullStringToEmpty(devInfo.LicenseGUID),                          
                          this.convertNullStringToEmpty(devInfo.PID),
                          this.convertNullStringToEmpty(devInfo.VID),
                          this.convertNullStringToEmpty(devInfo.TransferType),
                          this.convertNullStringToEmpty(devInfo.SalesItemSubID),                
                          ID };
        runJob(args, "com.pelsavio.tmmssuite.start.ExtTransferLicenseRequest", ID);
        return ID;
    }

    public String startSetCredentialByApplicationID(boolean isUi, String applicationid) {
        String ID = genJobID(JobTrigType.UI);
        Logger.log(TAG, "startSetCredentialByApplicationID job id is " + ID);

        JobArguments args = new JobArguments();
        // Routed through GenerateAccessTokenRequest, with the follow-up action name carried as the
        // second array element.
        args.arguments = new Object[] { isUi, "com.pelsavio.tmmssuite.start.SetCredentialByApplicationID", applicationid, ID };
        runJob(args, "com.pelsavio.tmmssuite.start.GenerateAccessTokenRequest", ID);
        return ID;
    }

    public String startQueryCredentialWithClientToken(String clientToken, String accessToken) {
        String ID = genJobID(JobTrigType.BACKGROUND);
        Logger.log(TAG, "feature set control job id is " + ID);
        JobArguments args = new JobArguments();
        // Also goes through GenerateAccessTokenRequest; note that accessToken comes before
        // clientToken in the array.
        args.arguments = new Object[] { false, "com.pelsavio.tmmssuite.start.QueryCredentialWithClientToken", accessToken, true, clientToken, ID };
        runJob(args, "com.pelsavio.tmmssuite.start.GenerateAccessTokenRequest", ID);
        return ID;
    }

    public String startCreateCredential(boolean isUi, String licenceTicket, String refreshToken) {
        String ID = genJobID(JobTrigType.UI);
        Logger.log(TAG, "Create Credential job id is " + ID);

        JobArguments args = new JobArguments();
        // Same token-request routing, here naming CreateCredentialRequest as the follow-up with
        // both tokens.
        args.arguments = new Object[] { isUi, "com.pelsavio.tmmssuite.start.CreateCredentialRequest", licenceTicket, refreshToken, true, ID };

        runJob(args, "com.pelsavio.tmmssuite.start.GenerateAccessTokenRequest", ID);
        return ID;
    }

    public String startChangeSuperKey(boolean isUi) {
        String ID = genJobID(JobTrigType.BACKGROUND);
        Logger.log(TAG, "change superKey job id is " + ID);

        JobArguments args = new JobArguments();
        args.arguments = new Object[] { isUi, ID };

        // Runs as a background job though it takes isUi, so the ID carries no suffix.
        runJob(args, "com.pelsavio.tmmssuite.start.ChangeSuperKeyRequest", ID);
        return ID;
    }

	   public String startDRSReport(String drs_category, String drs_data_type) {
	        String ID = genJobID(JobTrigType.BACKGROUND);
	        Logger.log(TAG, "startDRSReport job id is " + ID);
	        JobArguments args = new JobArguments();
	        // First element fixed to true, followed by the two category strings and the ID.
	        args.arguments = new Object[] { true, drs_category, drs_data_type, ID };
	        runJob(args, "com.pelsavio.tmmssuite.start.DRSReportRequest", ID);
	        return ID;
	    }

	    public String startDRSGetToken() {
	        String ID = genJobID(JobTrigType.BACKGROUND);
	        Logger.log(TAG, "startDRSGetToken job id is " + ID);
	        JobArguments args = new JobArguments();
	        // Only a fixed true and the ID are sent.
	        args.arguments = new Object[] { true, ID };
	        runJob(args, "com.pelsavio.tmmssuite.start.DRSTokenRequest", ID);
	        return ID;
	    }

	    public String startDeviceUnlock(boolean isUi, String unlockMd5PasswordKey) {
	        // Push-tagged job carrying the unlock key exactly as given.
	        String ID = genJobID(JobTrigType.PUSH);
	        Logger.log(TAG, "device unlock job id is " + ID);

	        JobArguments args = new JobArguments();
	        args.arguments = new Object[] { isUi, unlockMd5PasswordKey, ID };
	        runJob(args, "com.pelsavio.tmmssuite.start.DeviceUnlockRequest", ID);
	        return ID;
	    }

}
