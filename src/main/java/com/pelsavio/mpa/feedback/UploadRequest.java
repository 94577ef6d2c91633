package com.pelsavio.mpa.feedback;

/**
 * One upload run's settings as the feedback engine takes them: server, licence (the SPN guid),
 * product and the engine's cert file.
 */
public class UploadRequest {
    private final String host;
    private final int port;
    private final String certPath;
    private final String spnGuid;
    private final String productId;
    private final String productVersion;

    public UploadRequest(String host, int port, String certPath, String spnGuid, String productId, String productVersion, String productStage) {
        this.host = host;
        this.port = port;
        this.certPath = certPath;
        this.spnGuid = spnGuid;
        this.productId = productId;
        this.productVersion = productVersion;
    }

    public String getServerHost() {
        return host;
    }

    public String getServerPort() {
        return String.valueOf(port);
    }

    public String getServerPath() {
        return "/upload/feedback";
    }

    public String getLicense() {
        return spnGuid;
    }

    public String getProductId() {
        return productId;
    }

    /** The engine takes the version as a number; a version that is no number counts as 0. */
    public int getProductVersion() {
        try {
            return Integer.parseInt(productVersion.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public int getMaxRetryCount() {
        return 2;
    }

    public String getEngineFileName() {
        return certPath;
    }

    public String getFeedbackDirName() {
        return "feedback";
    }

    public int getTimeoutSeconds() {
        return 60;
    }
}
