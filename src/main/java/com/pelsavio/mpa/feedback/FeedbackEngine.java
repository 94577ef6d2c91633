/*
 * A static JNI bridge to a native feedback engine. The static initializer loads two native
 * libraries once and records in nativeLoaded whether both succeeded. Callers should check
 * isNativeLoaded before any native method, because calling one after a failed load throws
 * UnsatisfiedLinkError. Native code reports the end of a send through sendFinishCallback, which
 * forwards the error code to the single registered listener.
 */
package com.pelsavio.mpa.feedback;

class FeedbackEngine {
    private static boolean nativeLoaded;
    private static SendFinishListener sendFinishListener;

    public interface SendFinishListener {
        void onSendFinished(int errorCode);
    }

    static {
        // Both loads share one try, so a failure in the first skips the second, and nativeLoaded
        // is true only when both succeed.
        try {
            System.loadLibrary("tmfbeng");
            System.loadLibrary("tmfbeng-jni");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
            e.printStackTrace();
        }
    }

    /**
     * No instances; every member is static.
     */
    private FeedbackEngine() {
    }

    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    /*
     *  FEEDBACK ENGINE FUNCTIONS
     *  ------------------------------------------------------------------------------
     */
    public static native boolean init();

    public static native boolean deinit();

    public static native boolean startEng(String guid, String pdid, String version, String stage);

    public static native boolean enableLog(boolean enable);

    // proxyType, address, portNum, userName, passwd
    public static native boolean setProxy(int proxyType, String address, int port,
                                          String userName, String passwd);

    public static native boolean stopEng();


    /*
     *  PACKAGE CONTEXT FUNCTIONS
     *  ------------------------------------------------------------------------------
     */
    public static native boolean initCtx(String mainUrl, String backUrl, String headerAppId,
                                         String headerAppName, int majorVer, int minorVer, int patchVer, int buildVer,
                                         boolean enableEncryption);

    public static native boolean addDataBlob(byte[] data, int dataSize, boolean isCompressSrcFile);

    public static native boolean sendData();


    /*
     *  UTILITY FUNCTIONS
     *  ------------------------------------------------------------------------------
     */
    public static native String genGUID();


    /*
     *  CALLBACKS
     *  ------------------------------------------------------------------------------
     */

    // Called from native code when sending has finished
    public static void sendFinishCallback(int errorCode) {
        // The field is copied to a local, so a concurrent setSendFinishCallback(null) between the
        // null check and the call cannot cause a NullPointerException.
        SendFinishListener listener = sendFinishListener;
        if (listener != null) {
            listener.onSendFinished(errorCode);
        }
    }

    /**
     * Only one listener is held; a new one replaces the old, and null removes it.
     */
    public static void setSendFinishCallback(SendFinishListener listener) {
        FeedbackEngine.sendFinishListener = listener;
    }
}
