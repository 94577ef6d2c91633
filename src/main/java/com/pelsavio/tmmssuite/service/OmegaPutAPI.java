/*
 * Runs one authenticated HTTP PUT as a network job, following the same flow as the DELETE variant.
 * execute runs the before-hooks and then internalExcute. internalExcute enforces the persistent
 * retry limit, then loops building a body, sending it via HttpJobExcuter and letting the subclass
 * process the reply. Failures of any kind are turned into recoverable or unrecoverable error
 * codes. Some codes also reset stored registration data or set the EOL or EOS flags. The signed
 * path for this class uses the account.credentials.choice segment.
 */
package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.HTTPPostJob.ExcutionDelegate;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public abstract class OmegaPutAPI extends NetworkBaseJob {
	public static final String TAG = ServiceConfig
			.makeLogTag(OmegaPutAPI.class);

	/**
	 * One HttpPut per job, created from the constructor url; each round overwrites its entity, and
	 * it is aborted once execute finishes.
	 */
	protected HttpPut request = null;
	protected String jobURL = null;
	protected Set<Integer> recoverableErrorSet = null;
	/**
	 * True until a response passes couldBreakLoop; any exception path leaves it true.
	 */
	protected boolean happenException = true;
	// if maxRetry < 0, no retry limitation
	protected int maxRetry = -1;

	/**
	 * Caps the send rounds per run; because couldBreakLoop returns true by default, a subclass
	 * must override it to get a second round.
	 */
	protected int breakMaxTry = 2;

	/**
	 * Called in list order before the request and after it in the finally block; null slots are
	 * ignored.
	 */
	protected List<ExcutionDelegate> exctuionDelegateList = new ArrayList<ExcutionDelegate>(
			3);

	public OmegaPutAPI(Boolean requirePersistent,
			Boolean requireWifi, Boolean requireCharging, String group,
			String tag, String id, String url, String jobName) {
		super(group, tag, id, requirePersistent, requireWifi, requireCharging, jobName);
		jobURL = url;
		Logger.info(TAG, "Job " + jobName + " URL is " + jobURL);
		request = new HttpPut(url);
		recoverableErrorSet = ServiceConfig.NORMAL_RECOVERABLE_ERROR_SET;
	}

	protected abstract String genRequestString() throws JSONException,
			ServiceErrorException;

	protected abstract String processResponseBody(String response)
			throws JSONException, ResponseDecodingException,
			ServiceErrorException, UnsupportedEncodingException, IOException;

	protected void internalExcute() throws ServiceErrorException,
			UnsupportedEncodingException, JSONException,
			ResponseDecodingException, IOException {
		Logger.debug(TAG, "Set resquest post body for " + jobID);
		// Negative and zero maxRetry both skip the check. Otherwise the stored count is compared
		// before being bumped, e.g. maxRetry 2 allows reads 0, 1 and 2 and fails with 1011 on 3.
		if (maxRetry > 0) {
			int retryTimes = serviceDelegate.jobStore.getRetryTimes(jobID);
			Logger.debug(TAG, "Current retry times is " + retryTimes + " for job "
					+ jobID);
			if (retryTimes > maxRetry) {
				Logger.error(TAG, "Exceed maxium retry time!");
				throw new ServiceErrorException(1011);
			}
			serviceDelegate.jobStore.addRetryTimes(jobID);
		}
		// genRequestString runs on every round so the next attempt can send a different body.
		// Acceptance resets the network backoff and returns. After breakMaxTry rejected rounds,
		// 95000507 is thrown and lands in execute's credential-reset branch unless it is listed as
		// recoverable.
		for (int tryTime = 1; tryTime <= breakMaxTry; tryTime++) {
			String requestString = genRequestString();
			request.setEntity(new StringEntity(requestString, "utf-8"));
			String responseBody = HttpJobExcuter.execute(request, jobID);
			if (couldBreakLoop(processResponseBody(responseBody))) {
				happenException = false;
				NetworkJobManager.resetBackoffMs();
				return;
			} else {
				Logger.error(TAG, "Already try to recover, continue run job " + jobID);
			}

		}
		Logger.error(TAG, "Current job exceeds maxium recover retry times "
				+ breakMaxTry);
		throw new ServiceErrorException(95000507);
	}


	/**
	 * Override point: returning false asks internalExcute for another round, up to breakMaxTry.
	 */
	protected boolean couldBreakLoop(String result) throws ServiceErrorException {
		return true;
	}
	
	
    /**
     * Builds the request id from the current time and jobID and sends it as a header. That id,
     * appended to the token secret, is one MAC argument; the path of URL_OMEGA_PATH,
     * account.credentials.choice, url and server constant is the other. The header value is the
     * scheme, access token and MAC concatenated.
     */
    protected void customizeHeader(String url) {
      request.setHeader("Content-Type", "application/json;charset=utf-8");
      String request_id = new SimpleDateFormat("yyyyMMdd_HHmmsssss").format(new Date())+"-"+jobID;
      request.setHeader("omega-request-id", request_id);
        
      String authKey = ServiceUtil.access_token;
      String token_secret_key = ServiceUtil.token_secret_key;
      String path = ServiceConfig.URL_OMEGA_PATH+"account.credentials.choice"+url+ServiceConfig.HTTP_OMEGA_SERVER;
      String mac = ViewUtil.computeMac(token_secret_key+request_id, path);
      String authorization = "omega_auth2 "+authKey+mac;
      request.setHeader("authorization", authorization);
    }		

	/**
	 * The specific network exceptions sit above the IOException catch because a superclass clause
	 * first would make them unreachable. An unknown host yields recoverable 1001, and other I/O
	 * and decoding failures yield recoverable 1009. JSON errors give unrecoverable 1010, and
	 * anything unforeseen gives 1008.
	 */
	@Override
	protected void execute() {
		try {
			for (ExcutionDelegate exctDel : exctuionDelegateList)
				if (null != exctDel)
					exctDel.beforeExcution();
			internalExcute();
		} catch (JSONException je) {
			je.printStackTrace();
			Logger.info(TAG, "parameter encoding error for " + jobID);
			this.handleUnRecoverableError(1010);
		} catch (ResponseDecodingException re) {
			re.printStackTrace();
			Logger.info(TAG, "parameter decoding error for " + jobID);
			this.handleRecoverableError(1009);
		} catch (UnknownHostException he) {
			he.printStackTrace();
			this.handleRecoverableError(1001);
		} catch (SocketException he) {
			he.printStackTrace();
			this.handleRecoverableError(1009);
		} catch (ClientProtocolException he) {
			this.handleRecoverableError(1009);
		} catch (SocketTimeoutException he) {
			he.printStackTrace();
			this.handleRecoverableError(1009);
		} catch (ConnectTimeoutException ce) {
			ce.printStackTrace();
			this.handleRecoverableError(1009);
		} catch (IOException ie) {
			ie.printStackTrace();
			this.handleRecoverableError(1009);
		} catch (ServiceErrorException ce) {
			ce.printStackTrace();
			int errno = ce.errno();
			// A recoverable code is retried as is. Otherwise, three codes and any 403 status clear
			// the auth key, GCM id and registration flag; one code sets EOL and two set EOS. Each
			// of these still ends as an unrecoverable error.
			if (recoverableErrorSet.contains(errno)) {
				this.handleRecoverableError(ce.errno());
			} else {
				if (errno == 95000507
						|| errno == 95000506
						|| ce.statusCode() == HttpStatus.SC_FORBIDDEN
						|| errno == 93000007) {
					Logger.error(TAG, "Meet error delete authkey!");
					serviceDelegate.prefHelper.setAuthKey("");
					serviceDelegate.prefHelper.setGcmRegistrationID("");
					serviceDelegate.prefHelper.setFinishRegister(false);
				} else if(errno  == 95000606) {
					Logger.error(TAG, "Meet EOL error!");
					serviceDelegate.prefHelper.setEOL(true);
				} else if (errno == 95000518 || errno == 95000519) {
					Logger.error(TAG, "Meet EOS error!");
					serviceDelegate.prefHelper.setEOS(true);
				}
				this.handleUnRecoverableError(errno);
			}
		} catch (Exception e) {
			Logger.info(TAG, "!!Unknown exception happen in job " + jobID + " url "
					+ request.getURI() + " exception " + e.toString());
			e.printStackTrace();
			this.handleUnRecoverableError(1008);
		} finally {
			// Always executed: after-hooks run, the request is aborted and the job wake lock is
			// released, whatever the outcome.
			Logger.debug(TAG, "Job finally for " + jobID);
			for (ExcutionDelegate exctDel : exctuionDelegateList)
				if (null != exctDel)
					exctDel.afterExcution();
			request.abort();
			this.unLockJobWake();
		}
	}

	/**
	 * Gives callers the live request object rather than a copy.
	 */
	public HttpPut getRequest() {
		return request;
	}

}
