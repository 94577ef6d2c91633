/*
 * Asks the Omega "account.credentials" endpoint for credentials, using the mobile ID as the client
 * token. The constructor builds the full request URL, sets a custom header from the path and query
 * without the host, and adds an ExclusiveJobDelegate. The response body is passed unparsed to
 * onSuccess, and the job then deletes itself from the store.
 */
package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.core.sys.Logger;

public class QueryCredentialWithClientToken extends
        OmegaGetAPI {
    public static final String TAG = ServiceConfig
            .makeLogTag(QueryCredentialWithClientToken.class);

    public QueryCredentialWithClientToken(Boolean http, String mobileId,
            String senderID) {
        super(http, true, true,
                "com.pelsavio.tmmssuite.start.QueryCredentialWithClientToken",
                "com.pelsavio.tmmssuite.QueryCredentialWithClientToken.succ",
                "com.pelsavio.tmmssuite.QueryCredentialWithClientToken.erro",
                senderID);

        // The mobile ID is sent as the client_token query value, both in the URL and in the header
        // path.
        String clientToken = mobileId;
        String queryCredentialWithClientTokenURL = ServiceConfig.HTTP_OMEGA_URL + "account.credentials?client_token="
                + clientToken;
        // the client token is left out of the log
        Logger.warn(TAG, "feature set url: "
                + ServiceConfig.HTTP_OMEGA_URL + "account.credentials");
        setRequest(queryCredentialWithClientTokenURL);
        customizeHeader(ServiceConfig.URL_OMEGA_PATH + "account.credentials?client_token="
                + clientToken);
        exctuionDelegateList.add(new ExclusiveJobDelegate());
    }

    @Override
    protected String processResponseBody(String repBody) throws ResponseDecodingException,
            ServiceErrorException {
        // The raw body is the success result; nothing is decoded here, so a malformed body still
        // reaches onSuccess.
        JobResult<String> jr = new JobResult<String>();
        jr.result = repBody;
        onSuccess(jr);
        // The job is removed only after onSuccess has run.
        serviceDelegate.jobStore.deleteJob(jobID);
        return null;
    }
}
