package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;

/**
 * One fingerprint authentication at a time for the lock screens. Error 7 is the sensor lockout;
 * -1 is reported when no enrolled fingerprint can be used.
 */
public class FingerprintHelper {

    private static FingerprintHelper instance;

    private CancellationSignal cancellationSignal;
    private FingerprintListener listener;

    public static synchronized FingerprintHelper getInstance() {
        if (instance == null) {
            instance = new FingerprintHelper();
        }
        return instance;
    }

    public synchronized void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    /**
     * Starts listening to the sensor. A running authentication is kept unless restart is set.
     */
    public synchronized void authenticate(boolean restart) {
        if (cancellationSignal != null) {
            if (!restart) {
                return;
            }
            cancel();
        }

        Context context = AppContextProvider.getAppContext(AppContextHolder.appContext);
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (!manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            Logger.warn("FingerprintHelper", "no enrolled fingerprint");
            if (listener != null) {
                listener.onError(-1, "");
            }
            return;
        }

        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                FingerprintListener current = finish(signal);
                if (current != null) {
                    current.onError(errMsgId, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                FingerprintListener current = listener;
                if (current != null) {
                    current.onHelp(helpMsgId, helpString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                FingerprintListener current = finish(signal);
                if (current != null) {
                    current.onSucceeded(result);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                FingerprintListener current = listener;
                if (current != null) {
                    current.onFingerprintFailed();
                }
            }
        }, null);
    }

    public synchronized void cancel() {
        if (cancellationSignal != null) {
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
    }

    // The authentication behind signal has ended; a later one may already have replaced it.
    private synchronized FingerprintListener finish(CancellationSignal signal) {
        if (cancellationSignal != signal) {
            return null;
        }
        cancellationSignal = null;
        return listener;
    }

    public interface FingerprintListener {
        void onFingerprintFailed();

        void onError(int errorCode, CharSequence errString);

        void onHelp(int helpCode, CharSequence helpString);

        void onSucceeded(FingerprintManagerCompat.AuthenticationResult result);
    }
}
