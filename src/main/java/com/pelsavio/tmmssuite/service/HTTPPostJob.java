/*
 * Posts a request body built by a subclass to a fixed URL, hands the reply to the subclass for
 * parsing, and turns every failure into a recoverable or unrecoverable error code. execute() runs
 * the registered delegates' before-callbacks, calls internalExcute(), and in its finally block
 * runs the after-callbacks, aborts the request and calls unLockJobWake(). internalExcute() first
 * checks an optional retry counter kept in jobStore under jobID. It then posts up to breakMaxTry
 * times until couldBreakLoop() accepts the parsed reply. The remaining helpers read and write
 * account, license and key values either in static ServiceUtil fields (isGlobal true) or through
 * prefHelper (isGlobal false).
 */
package com.pelsavio.tmmssuite.service;

import android.text.TextUtils;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.alarmcheck.AlarmScheduler;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.sso.SsoTokenStore;
import com.pelsavio.tmmssuite.tracker.ReferralParams;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * Subclasses implement genRequestString and processResponseBody; the constructor builds one
 * HttpPost that every try reuses.
 */
public abstract class HTTPPostJob extends NetworkBaseJob {
	
	/**
	 * Callbacks run in list order. afterExcution runs from execute's finally block, so every
	 * non-null delegate gets it even when a beforeExcution call or the job itself throws.
	 */
	public interface ExcutionDelegate {
		public void beforeExcution();
		public void afterExcution();
	}
	
	public static final String TAG = ServiceConfig.makeLogTag(HTTPPostJob.class);
	/**
	 * A value of zero or less turns off the stored retry check in internalExcute. With maxRetry 3,
	 * stored counts 0 through 3 pass and a count of 4 raises error 1011.
	 */
	protected int maxRetry = -1;
	/**
	 * Number of post-and-parse passes allowed in one run; with the default of 2, couldBreakLoop
	 * may reject the first reply once.
	 */
	protected int breakMaxTry = 2;
	protected HttpPost request = null;
	protected String jobURL = null;
	/**
	 * Set to false only after couldBreakLoop accepts a reply.
	 */
	protected boolean happenException = true;
	/**
	 * In execute, an errno found here goes to handleRecoverableError and any other errno goes to
	 * handleUnRecoverableError. The field is protected, so a subclass can assign a different set.
	 */
	protected Set<Integer> recoverableErrorSet = null;
	protected List<ExcutionDelegate> exctuionDelegateList = new ArrayList<ExcutionDelegate>(3);

	/**
	 * Called once per try, so each post sends a freshly built body.
	 */
	protected abstract String genRequestString() throws JSONException, ServiceErrorException;
	/**
	 * The returned string is what couldBreakLoop inspects. Anything thrown here escapes to
	 * execute's catch blocks.
	 */
	protected abstract String processResponseBody(String responseBody)
			throws JSONException, ResponseDecodingException,
			ServiceErrorException, UnsupportedEncodingException, IOException;
	
	/**
	 * The default accepts the first parsed reply, so the loop posts once. An override that returns
	 * false causes another post, up to breakMaxTry in total.
	 */
	protected boolean couldBreakLoop(String responseBody) throws ServiceErrorException {
		return true;
	}
	
	public  HTTPPostJob(Boolean requireLicense, Boolean requireNetwork, Boolean requireWakeLock,
			String startJobIntentAction, String name, String description, String jobURL, String jobID) {
		super(startJobIntentAction, name, description, requireLicense, requireNetwork, requireWakeLock, jobID);
		this.jobURL = jobURL;
		Logger.debug(TAG, "Job " + jobID + " URL is " + jobURL);
		// Created once from jobURL; only its entity changes between tries.
		request = new HttpPost(jobURL);
		recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
	}
	
	protected void internalExcute() throws ServiceErrorException, UnsupportedEncodingException,
		JSONException, ResponseDecodingException, IOException {
		Logger.info(TAG, "Set resquest post body for " + jobID);
		
		// The counter is incremented before any post is made, so a run that later fails still
		// counts toward maxRetry.
		if (maxRetry > 0) {
			int retry = serviceDelegate.jobStore.getRetryTimes(jobID);
			Logger.info(TAG, "Current retry times is " + retry + " for job " + jobID);
			
			if(retry > maxRetry) {
				Logger.warn(TAG, "Exceed maxium retry time!");
				throw new ServiceErrorException(1011);
			}
			
			serviceDelegate.jobStore.addRetryTimes(jobID);
		}
		
		int currentTry = 0;
		boolean breakLoop = false;
		// Pre-increment: with breakMaxTry 2, currentTry takes the values 1 and 2, allowing at most
		// two posts. A breakMaxTry of zero or less skips the loop entirely and reaches the
		// 95000507 throw.
		while(++currentTry <= breakMaxTry) {
			String raw_requset_data = genRequestString();
			
			request.setEntity(new StringEntity(raw_requset_data, "utf-8"));
			
			// Network failures surface as IOException subclasses and are sorted out by execute's
			// catch chain.
			String result = HttpJobExcuter.execute(request, jobID);

			// Here, still do the parsing.
			// If it had something wrong, exception escaped from processResponseBody could help us
			String response_data = processResponseBody(result);
			
			if (couldBreakLoop(response_data)) {
				breakLoop = true;
				happenException = false;
				break;
			} else {
				Logger.warn(TAG, "Already try to recover, continue run job " + jobID);
			}
		}
		
		// Running out of tries raises 95000507. Unless that code is in recoverableErrorSet,
		// execute then clears the auth key and the registration state.
		if (!breakLoop) {
			Logger.warn(TAG, "Current job exceeds maxium recover retry times " + breakMaxTry);
			throw new ServiceErrorException(95000507);
		}
		
		//reset the backoff_ms if everything ok
        NetworkJobManager.resetBackoffMs();
	}
	
	/**
	 * Catch order matters: each IOException subclass must come before the plain IOException catch,
	 * or it would never be reached. An UnsupportedEncodingException from the entity or the parser
	 * falls through to the IOException catch and is mapped to 1009.
	 */
	@Override
	protected void execute() {
		try {
			for (ExcutionDelegate excutionDelegate : exctuionDelegateList) {
				if (null != excutionDelegate) {
					excutionDelegate.beforeExcution();
				}
			}
			
			internalExcute();
			// Reached only after internalExcute returns normally. Timeouts and some service errors
			// also call this method below, so those attempts count as executed requests too.
			ServiceUtil.markRequestExecuteTimes(serviceDelegate.getApplicationContext(), startJobIntentAction);
		} catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
			Logger.error(TAG, "parameter encoding error for " + jobID);
			handleUnRecoverableError(1010);
		} catch (ResponseDecodingException rde) {
			rde.printStackTrace();
			Logger.error(TAG, "parameter decoding error for " + jobID);
			handleRecoverableError(1009);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			handleRecoverableError(1001);
		} catch (SocketException e) {
			e.printStackTrace();
			handleRecoverableError(1009);
		} catch (ClientProtocolException e) {
			handleRecoverableError(1009);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			ServiceUtil.markRequestExecuteTimes(serviceDelegate.getApplicationContext(), startJobIntentAction);
			handleRecoverableError(1009);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			ServiceUtil.markRequestExecuteTimes(serviceDelegate.getApplicationContext(), startJobIntentAction);
			handleRecoverableError(1009);
		} catch (IOException e) {
			e.printStackTrace();
			handleRecoverableError(1009);
		} catch (ServiceErrorException e) {
			e.printStackTrace();
			
			// Server may return error code which >= 1100 situation
			int errno = e.errno();
			// Codes above 1099 and code 1008 are recorded as executed. For example, 1100 is
			// recorded and 1011 is not.
			if (errno > 1099 || errno == 1008) {
				ServiceUtil.markRequestExecuteTimes(serviceDelegate.getApplicationContext(), startJobIntentAction);
			}
			
			// A 403 status on the access-token job is rewritten to 95000505, which then takes the
			// auth-key reset branch unless that code is recoverable.
			if (e.statusCode() == HttpStatus.SC_FORBIDDEN && !TextUtils.isEmpty(this.startJobIntentAction) 
					&& this.startJobIntentAction.equals("com.pelsavio.tmmssuite.start.GenerateAccessTokenRequest")) {
				errno = 95000505;
			}
			
			// The recoverable check comes first, so a special code placed in the set skips the
			// reset, EOL and EOS handling below.
			if (recoverableErrorSet.contains(errno)) {
				handleRecoverableError(errno);
			} else {
				//add for Invalid auth key
				if (errno == 95000507 || errno == 95000506 
						|| errno == 95000505 || errno == 93000007) {
					Logger.warn(TAG, "Meet errorv delete authkey!");
					serviceDelegate.prefHelper.setAuthKey("");
					serviceDelegate.prefHelper.setGcmRegistrationID("");
					serviceDelegate.prefHelper.setFinishRegister(false);
				} 
				//add for EOL handle
				else if (errno == 95000606) {
					Logger.warn(TAG, "Meet EOL error!");
					serviceDelegate.prefHelper.setEOL(true);
				} 
				//add for EOS handle
				else if (errno == 95000518 || errno == 95000519) {
					Logger.warn(TAG, "Meet EOS error!");
					// Cancels the product-update alarm before setting the EOS flag;
					// handleUnRecoverableError still runs afterwards.
					AlarmScheduler.cancelProductUpdate(serviceDelegate.getApplicationContext());
					serviceDelegate.prefHelper.setEOS(true);
				}
				
				handleUnRecoverableError(errno);
			}
		} catch (Exception e) {
			Logger.error(TAG, "!!Unknown exception happen in job " + jobID + " url " + request.getURI() + " exception " + e.toString());
			e.printStackTrace();
			handleUnRecoverableError(1008);
		} finally {
			Logger.info(TAG, "Job finally for " + jobID);
			for (ExcutionDelegate excutionDelegate : exctuionDelegateList) {
				if (null != excutionDelegate) {
					excutionDelegate.afterExcution();
				}
			}
			request.abort();
			unLockJobWake();
		}
	}
	
	/**
	 * When called during internalExcute, the 1010 thrown here goes through execute's
	 * ServiceErrorException handling, not the JSONException branch.
	 */
	protected void ensureRealAccountMode(boolean isGlobal) throws ServiceErrorException {
		if ( !isRealAccountMode(isGlobal) ) {
			Logger.error(TAG, "Not execute if not in real account license! " + startJobIntentAction);
			throw new ServiceErrorException(1010);
		}
	}
	
	public HttpPost getRequest() {
		return this.request;
	}
	
	/**
	 * Like the other isGlobal getters below, this reads the static ServiceUtil value when true and
	 * the stored preference when false.
	 */
	protected String getAccount(boolean isGlobal) {
		return isGlobal ? ServiceUtil.account : serviceDelegate.prefHelper.account();
	}
	
	protected String getAccountId(boolean isGlobal) {
		return isGlobal ? ServiceUtil.accountId : serviceDelegate.prefHelper.hashedAccount();
	}
	
	/**
	 * isTiSerial picks the Ti license; otherwise the TMMS license is returned.
	 */
	protected String getSerial(boolean isGlobal, boolean isTiSerial) {
		if (isTiSerial) {
			return isGlobal ? ServiceUtil.availableTiLicense : serviceDelegate.prefHelper.availableTiLicense();
		} else {
			return isGlobal ? ServiceUtil.availableTMMSLicense : serviceDelegate.prefHelper.availableTMMSLicense();
		}
	}
	
	protected NetworkJobManager.LicenseInformation getLicenseInfo(boolean isGlobal) {
		return isGlobal ? ServiceUtil.ls : serviceDelegate.prefHelper.licenseStatus();
	}
	
	protected String getAuthKey(boolean isGlobal) {
		return isGlobal ? ServiceUtil.authKey : serviceDelegate.prefHelper.authKey();
	}
	
	/**
	 * The global value wins only when it is non-empty. Otherwise the stored pid is returned even
	 * when isGlobal is true.
	 */
	protected String getPid(boolean isGlobal) {
		if (isGlobal && !TextUtils.isEmpty(ServiceUtil.newPid)) {
			return ServiceUtil.newPid;
		} else {
			return serviceDelegate.prefHelper.pid();
		}
	}
	
	protected boolean getIsTransferable(boolean isGlobal) {
		return isGlobal ? ServiceUtil.isTransferable : serviceDelegate.prefHelper.isTranserable();
	}
	
	/**
	 * The fallback comes from ServiceConfig.getVID, not from the referral campaign that storeVid
	 * writes in local mode.
	 */
	protected String getVid(boolean isGlobal) {
		if (isGlobal && !TextUtils.isEmpty(ServiceUtil.newVid)) {
			return ServiceUtil.newVid;
		} else {
			return ServiceConfig.getVID(serviceDelegate.getApplicationContext());
		}
	}
	
	protected String getGoogleAccount() {
		return "";
	}
	
	/**
	 * A null or empty account counts as not real; any other account is real unless
	 * ServiceUtil.isFakeAccount flags it.
	 */
	protected boolean isRealAccountMode(boolean isGlobal) {
		String account = getAccount(isGlobal);
		if (TextUtils.isEmpty(account)) {
			return false;
		} else {
			return !ServiceUtil.isFakeAccount(account);
		}
	}

	/**
	 * Uses the stored pid whatever the mode. MS31 and MS27 map to string resources, and any other
	 * pid, null included, yields "TMMS11".
	 */
	protected String getProjectCode() {
		if ("MS31".equals(serviceDelegate.prefHelper.pid())) {
			return serviceDelegate.getApplicationContext().getString(R.string.project_code_bby);
		} else if ("MS27".equals(serviceDelegate.prefHelper.pid())) {
			return serviceDelegate.getApplicationContext().getString(R.string.project_code_cessp);
		} else {
			return "TMMS11";
		}
	}
	
	/**
	 * In global mode, a null or empty expiry date counts as trial or expired. Otherwise the result
	 * is true when the date has passed or bizType is "T". Local mode defers to NetworkJobManager.
	 */
	protected boolean isTrialOrExpire(boolean isGlobal) {
		if (isGlobal) {
			String edate = ServiceUtil.ls.expireDate;
			if (edate == null || edate.equals("")) {
				return true;
			} else if (ViewUtil.isDateExpired(serviceDelegate, edate) || ServiceUtil.ls.bizType.equals("T")) {
				return true;
			} else {
				return false;
			}
		} else {
			NetworkJobManager njm = NetworkJobManager.getInstance(serviceDelegate.getApplicationContext());
			return njm.isTrialOrExpire();
		}
	}
	
	/**
	 * Ignores a null or empty key so an existing key is kept; storeAuthKey itself writes whatever
	 * it is given.
	 */
	protected void updateAuthKey(boolean isGlobal, String authKey) {
		if (TextUtils.isEmpty(authKey)) {
			return;
		}
		
		storeAuthKey(isGlobal, authKey);
	}
	
	protected void storePid(boolean isGlobal, String pid) {
		// Skips null, empty and any casing of the text "null", leaving the previous pid in place.
		if (!TextUtils.isEmpty(pid) && !pid.equalsIgnoreCase("null")) { /*+ Abnormal pid*/
			if (isGlobal) {
				ServiceUtil.newPid = pid;
			} else {
				serviceDelegate.prefHelper.setPID(pid);
			}
		}
	}
	
	protected void storeIsHaveLDPPremiumService(boolean isGlobal, boolean isHaveLDPPremiumService) {
		if (isGlobal) {
			ServiceUtil.hasPremiumService = isHaveLDPPremiumService;
		} else {
			serviceDelegate.prefHelper.setHaveLDPPremiumService(isHaveLDPPremiumService);
		}
	}
	
	/**
	 * In global mode, getVid reads this value back only if it is non-empty.
	 */
	protected void storeVid(boolean isGlobal, String vid) {
		if (isGlobal) {
			ServiceUtil.newVid = vid;
		} else {
			ReferralParams.setReferralCampaign(serviceDelegate.getApplicationContext(), vid);
		}
	}
	
	/**
	 * Has no isGlobal switch; it always writes through SsoTokenStore.
	 */
	protected void storeClientToken(String clientToken) {
		SsoTokenStore.saveClientToken(serviceDelegate.getApplicationContext(), clientToken);
	}
	
	protected void storeAccount(boolean isGlobal, String account) {
		if (isGlobal) {
			ServiceUtil.account = account;
		} else {
			serviceDelegate.prefHelper.setAccount(account);
		}
	}
	
	protected void storeAccountId(boolean isGlobal, String accountId) {
		if (isGlobal) {
			ServiceUtil.accountId = accountId;
		} else {
			serviceDelegate.prefHelper.setHashedAccount(accountId);
		}
	}
	
	protected void storeLastAk(boolean isGlobal, String lastAk) {
		if (isGlobal) {
			ServiceUtil.lastAk = lastAk;
		} else {
			serviceDelegate.prefHelper.setLatestAK(lastAk);
		}
	}
	
	protected void storeLastSerial(boolean isGlobal, String lastSerial) {
		if (isGlobal) {
			ServiceUtil.lastSerial = lastSerial;
		} else {
			serviceDelegate.prefHelper.setLatestSerial(lastSerial);
		}
	}
	
	protected void storeDisplayName(boolean isGlobal, String displayName) {
		if (isGlobal) {
			ServiceUtil.displayName = displayName;
		} else {
			serviceDelegate.prefHelper.setDisplayName(displayName);
		}
	}
	
	protected void storeInAppPurchase(boolean isGlobal, String inAppPurchase) {
		if (isGlobal) {
			ServiceUtil.inAppPurchase = inAppPurchase;
		} else {
			serviceDelegate.prefHelper.setInAppPurchase(inAppPurchase);
		}
	}
	
	protected void storeIsTransferable(boolean isGlobal, boolean isTransferable) {
		if (isGlobal) {
			ServiceUtil.isTransferable = isTransferable;
		} else {
			serviceDelegate.prefHelper.setIsTranserable(isTransferable);
		}
	}
	
	protected void storeSubscriptionPlanID(boolean isGlobal, String subscriptionPlanID) {
		if (isGlobal) {
			ServiceUtil.subscriptionPlanID = subscriptionPlanID;
		} else {
			serviceDelegate.prefHelper.setSubscriptionPlanID(subscriptionPlanID);
		}
	}
	
	protected void storeActivateCodeType(boolean isGlobal, String activateCodeType) {
		if (isGlobal) {
			ServiceUtil.activateCodeType = activateCodeType;
		} else {
			serviceDelegate.prefHelper.setActivateCodeType(activateCodeType);
		}
	}
	
	protected void storeGracePeriodEndDate(boolean isGlobal, String gracePeriodEndDate) {
		if (isGlobal) {
			ServiceUtil.gracePeriodEndDate = gracePeriodEndDate;
		} else {
			serviceDelegate.prefHelper.setGracePeriodEndDate(gracePeriodEndDate);
		}
	}
	
	protected void storeLicenseInfo(boolean isGlobal, NetworkJobManager.LicenseInformation ls) {
		if (isGlobal) {
			ServiceUtil.ls = ls;
		} else {
			serviceDelegate.prefHelper.setLicenseStatus(ls);
		}
	}
	
	/**
	 * Always persisted through prefHelper, whatever the mode.
	 */
	protected void storeConsumerAccountId(String consumerAccountId) {
		serviceDelegate.prefHelper.setConsumerAccountId(consumerAccountId);
	}
	
	protected void storeAuthKey(boolean isGlobal, String authKey) {
		if (isGlobal) {
			ServiceUtil.authKey = authKey;
		} else {
			serviceDelegate.prefHelper.setAuthKey(authKey);
		}
	}
	
	protected void storeSuperKey(boolean isGlobal, String superKey) {
		if (isGlobal) {
			ServiceUtil.superKey = superKey;
		} else {
			serviceDelegate.prefHelper.setSuperKey(superKey);
		}
	}
	
	/**
	 * Writes both license serials together; getSerial reads back one of them, chosen by
	 * isTiSerial.
	 */
	protected void storeSerial(boolean isGlobal, String tmmsLicense, String mddLicense) {
		if (isGlobal) {
			ServiceUtil.availableTMMSLicense = tmmsLicense;
			ServiceUtil.availableTiLicense = mddLicense;
		} else {
			serviceDelegate.prefHelper.setAvailableTMMSLicense(tmmsLicense);
			serviceDelegate.prefHelper.setAvailableTiLicense(mddLicense);
		}
	}
	
	/**
	 * Always persisted through prefHelper, whatever the mode.
	 */
	protected void storeCredential(String credential) {
		serviceDelegate.prefHelper.setCredential(credential);
	}
	
	protected void storeIsFinishRegister(boolean isGlobal, boolean isFinishRegi) {
		if (isGlobal) {
			ServiceUtil.isFinishRegister = isFinishRegi;
		} else {
			serviceDelegate.prefHelper.setFinishRegister(isFinishRegi);
		}
	}
	
	/**
	 * In local mode this writes the no-license select-popup preference.
	 */
	protected void storeIsSelectPopup(boolean isGlobal, boolean isSelectPopup) {
		if (isGlobal) {
			ServiceUtil.isSelectPopup = isSelectPopup;
		} else {
			serviceDelegate.prefHelper.setNoLicenseSelectPopup(isSelectPopup);
		}
	}

}
