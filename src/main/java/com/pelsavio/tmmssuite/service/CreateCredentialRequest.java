/*
 * Creates an account credential from email and password, then continues login by exchanging it for
 * an auth key. The request carries the account, the password, a fixed application ID and, when one
 * is stored, the client token. A non-empty credential_id in the response is stored together with
 * the consumer account ID and any new client token, and then GetAuthKeyByCredentialRequest runs
 * under the same job ID and intent actions.
 */
package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.sso.SsoTokenStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class CreateCredentialRequest extends OmegaPostAPI {
	public static final String TAG = ServiceConfig.makeLogTag(CreateCredentialRequest.class);
	private String account = null;
	private String password = null;
	private Boolean isLogin = true;
	
	public CreateCredentialRequest(Boolean retryWhenPossible, String account, String password, Boolean isLogin, String jobID) {
		super(retryWhenPossible, !retryWhenPossible, true, "com.pelsavio.tmmssuite.start.CreateCredentialRequest", 
				"com.pelsavio.tmmssuite.GetAuthKeyRequest.succ", "com.pelsavio.tmmssuite.GetAuthKeyRequest.erro", 
				ServiceConfig.HTTP_OMEGA_URL+"account.credentials", jobID) ;
		this.account = account;
		this.password = password;
		this.isLogin = isLogin;
	}
	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException {
		Map<String, String> request = new HashMap<String, String>();
		request.put("email", account);
		request.put("password", password);
		request.put("application_id", "P_TMMS");
		
		String clientToken = SsoTokenStore.getClientToken(this.serviceDelegate.getApplicationContext());
        if (!clientToken.equals("")) {
        	request.put("client_token", clientToken);
        }
		String body = ProtocolJsonParser.genJsonObjectFromMap(request).toString();
        // The header is customized from the final body, so the body must not change after this
        // call.
        this.customizeHeader(body);
        return body;
	}

	@Override
	protected String processResponseBody(String responseM) throws JSONException,
			ResponseDecodingException, ServiceErrorException, IOException {
		
		ProtocolJsonParser.CreateCredentialResponse createCredentialResponse = null;
		try {
			// Only a JSONException is caught here, and it is rethrown as
			// ResponseDecodingException.
			createCredentialResponse = ProtocolJsonParser.fillSimpleParameters(ProtocolJsonParser.CreateCredentialResponse.class, responseM, null);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ResponseDecodingException(e);
		}
		
		// An absent or empty credential_id stores nothing, starts no follow-up and returns null.
		if (createCredentialResponse.credential_id != null && !createCredentialResponse.credential_id.isEmpty()) {
			storeCredential(createCredentialResponse.credential_id);
            storeConsumerAccountId(createCredentialResponse.consumer_account_id);
			if(createCredentialResponse.client_token != null) {
				storeClientToken(createCredentialResponse.client_token);
			}
			
			// A cancelled job is deleted instead of continuing; otherwise the auth-key request
			// reuses this job's ID, delegate and intent actions and runs inline through
			// internalExcute, so its success or error intents end the flow.
			if(!serviceDelegate.jobStore.isCancelJob(jobID)) {
				HTTPPostJob job = new GetAuthKeyByCredentialRequest(false, createCredentialResponse.credential_id, 
						false, isLogin, this.jobID) ;
				job.onSuccessIntentAction = this.onSuccessIntentAction;
				job.onErrorIntentAction = this.onErrorIntentAction;
				job.serviceDelegate = this.serviceDelegate;
				job.internalExcute();
			} else {
				serviceDelegate.jobStore.deleteJob(jobID);
			}
		}
		return null;
	}
}
