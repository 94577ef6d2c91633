/*
 * Runs one authenticated HTTP DELETE that carries a body, as a network job. execute calls each
 * registered ExcutionDelegate and then internalExcute. internalExcute checks and bumps the stored
 * retry count, builds the body with genRequestString, sends it through HttpJobExcuter and passes
 * the reply to processResponseBody. Subclasses supply those two abstract methods and may override
 * couldBreakLoop to ask for another round within one run. execute maps every exception to a
 * recoverable or unrecoverable error code, and some service codes also clear stored credentials or
 * set the EOL or EOS flags.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public abstract class OmegaDeleteAPI extends NetworkBaseJob {
	public static final String TAG = ServiceConfig
			.makeLogTag(OmegaDeleteAPI.class);

	/**
	 * Built once from the constructor's url and reused for every round; setEntity replaces its
	 * body on each attempt, and execute aborts it at the end.
	 */
	protected HttpDeleteWithBody request = null;
	protected String jobURL = null;
	protected Set<Integer> recoverableErrorSet = null;
	/**
	 * Starts true and is cleared only when couldBreakLoop accepts a response, so it stays true
	 * after any failed run.
	 */
	protected boolean happenException = true;
	// if maxRetry < 0, no retry limitation
	protected int maxRetry = -1;

	/**
	 * Upper bound on send rounds inside one internalExcute call; with the default couldBreakLoop
	 * returning true, only the first round ever runs.
	 */
	protected int breakMaxTry = 2;

	/**
	 * Hooks run before internalExcute and again in execute's finally block; null entries are
	 * skipped.
	 */
	protected List<ExcutionDelegate> exctuionDelegateList = new ArrayList<ExcutionDelegate>(
			3);

	public OmegaDeleteAPI(Boolean requirePersistent,
			Boolean requireWifi, Boolean requireCharging, String group,
			String tag, String id, String url, String jobName) {
		super(group, tag, id, requirePersistent, requireWifi, requireCharging, jobName);
		jobURL = url;
		Log.e(TAG, "Job " + jobName + " URL is " + jobURL);
		request = new HttpDeleteWithBody(url);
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
		Log.d(TAG, "Set request delete body for " + jobID);
		// Only a positive maxRetry enables the persistent limit, so 0 acts like the negative
		// default. The count is read before it is incremented: with maxRetry 3, reads of 0 to 3
		// pass and a read of 4 throws 1011.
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
		// The body is regenerated each round, so a subclass can change it after couldBreakLoop
		// returns false. A success resets the manager's backoff and returns. Running out of rounds
		// throws 95000507, which execute handles in its credential-clearing branch unless
		// recoverableErrorSet holds that code.
		for (int tryTime = 1; tryTime <= breakMaxTry; tryTime++) {
			String requestBody = genRequestString();
			request.setEntity(new StringEntity(requestBody, "utf-8"));
			String responseBody = HttpJobExcuter.execute(request, jobID);
			if (couldBreakLoop(processResponseBody(responseBody))) {
				happenException = false;
				NetworkJobManager.resetBackoffMs();
				return;
			} else {
				Log.w(TAG, "Already try to recover, continue run job " + jobID);
			}

		}
		Logger.error(TAG, "Current job exceeds maxium recover retry times "
				+ breakMaxTry);
		throw new ServiceErrorException(95000507);
	}

	/**
	 * Decides whether a processed response ends the loop; the default accepts the first one.
	 */
	protected boolean couldBreakLoop(String result) throws ServiceErrorException {
		return true;
	}
    /**
     * Sets a JSON content type and a request id made of a timestamp and jobID, then signs the
     * request. One MAC argument is the token secret followed by that id; the other is
     * URL_OMEGA_PATH, the account.credentials literal, the given url and the server constant. The
     * authorization value joins the scheme name, access token and MAC with no separator, and the
     * same id must appear in both the header and the MAC input.
     */
    protected void customizeHeader(String url) {
      request.setHeader("Content-Type", "application/json;charset=utf-8");
      String request_id = new SimpleDateFormat("yyyyMMdd_HHmmsssss").format(new Date())+"-"+jobID;
      request.setHeader("omega-request-id", request_id);
        
      String authKey = ServiceUtil.access_token;
      String token_secret_key = ServiceUtil.token_secret_key;
      String path = ServiceConfig.URL_OMEGA_PATH+"account.credentials"+url+ServiceConfig.HTTP_OMEGA_SERVER;
      String mac = ViewUtil.computeMac(token_secret_key+request_id, path);
      String authorization = "omega_auth2 "+authKey+mac;
      request.setHeader("authorization", authorization);
    }

	/**
	 * The IOException subclasses must be caught before the IOException clause, or the code does
	 * not compile. Name-resolution failures report 1001, and other transport or response-decoding
	 * failures report 1009, both as recoverable. JSON building errors (1010) and unexpected
	 * exceptions (1008) are unrecoverable.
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
			// Codes in recoverableErrorSet are retried. Any other code is reported as
			// unrecoverable. Before that report, the listed codes or an HTTP 403 status wipe the
			// auth key, GCM registration id and registration flag, while the other listed codes
			// set the EOL or EOS preference.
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
			// Runs on every path: delegates get afterExcution, the request is aborted and the job
			// wake lock is released.
			Logger.debug(TAG, "Job finally for " + jobID);
			for (ExcutionDelegate exctDel : exctuionDelegateList)
				if (null != exctDel)
					exctDel.afterExcution();
			request.abort();
			this.unLockJobWake();
		}
	}

	/**
	 * Returns the shared request instance itself, so changes made by a caller affect the next
	 * send.
	 */
	public HttpDeleteWithBody getRequest() {
		return request;
	}

}
