/*
 * Defines the public feedback API and the value types that go with it. getInstance always returns
 * the DefaultFeedbackManager singleton, which implements the abstract methods. The nested classes
 * carry submission parameters, proxy and server settings, and results. The int codes in ErrorCode
 * end up in SendResult.errorCode. FeedbackSettings collects the cert path and URLs that
 * setSettings validates.
 */
package com.pelsavio.mpa.feedback;

import android.content.Context;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public abstract class FeedbackManager {
    /**
     * The Context passed on the first call is the one the singleton keeps.
     */
    public static FeedbackManager getInstance(Context context) {
        return DefaultFeedbackManager.getOrCreate(context);
    }

    public abstract void reset();

    public abstract void setProductInfo(String productGuid,
                                        String productId,
                                        String productVersion,
                                        String productStage);

    public abstract void setSettings(FeedbackSettings settings);

    public abstract void setReportPeriod(Period period);

    /**
     * Returns a token that identifies this submission in the SendResult later passed to the
     * callback.
     */
    public abstract String submit(DataType dataType,
                                  String data,
                                  FeedbackParams
                                          params, ResultCallback callback);

    public abstract void start();

    public abstract void notifyAppStarted();

    public enum Period {
        Daily,
        Weekly
    }

    public enum ProxyType {
        Http,
        Socks4,
        Socks5
    }

    /**
     * The ordinal is what the database type column stores (Folder 0, File 1, Text 2), so
     * reordering these constants would change the meaning of stored rows.
     */
    public enum DataType {
        Folder,
        File,
        Text
    }

    public static class ProxyConfig {
        public int port = 80;
        public ProxyType type = ProxyType.Http;
        public String username;
        public String password;
        public String address;

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            if (type == ProxyType.Http) {
                str.append("Http");
            } else if (type == ProxyType.Socks4) {
                str.append("Socks4");
            } else if (type == ProxyType.Socks5) {
                str.append("Socks5");
            }
            str.append("://");
            if (address != null) {
                str.append(address);
            }

            str.append(":" + port);

            if (username != null) {
                str.append(",");
                str.append(username);
                str.append("|");
                str.append("******");
            }

            return str.toString();
        }
    }

    public static class FeedbackParams {
        public ServerUrls urls;
        public SpnInfo spn;
        public ProductSetting product;
    }

    public static class ServerUrls {
        public String primaryUrl;
        public String backupUrl;
    }

    public static class SpnInfo {
        public String productGuid;
        public String productId;
        public String productVersion;
        public String productStage;
    }

    public static class ProductSetting {
        public String productUuid;
        public String productName;
        public Stage stage;
        public String productVersion;
        public String productId;
        public String productGuid;

        public static enum Stage {
            INTEGRATION,
            BETA,
            PRODUCTION
        }
    }

    /**
     * Plain int codes carried in SendResult.errorCode. SENT is also reported for records that
     * trimCache evicts.
     */
    public static class ErrorCode {
        public static int UNKNOWN = 0;
        public static int FILE_NOT_FOUND = 1;
        public static int NOT_EXIST = 2;
        public static int SDCARD_UNMOUNTED = 3;
        public static int ABORTED = 4;
        public static int IO_ERROR = 5;
        public static int SENT = 6;
        public static int NOT_A_FILE = 7;
        public static int EMPTY = 8;
        public static int TOO_LARGE = 9;
    }

    public static class SendRecord {
        public String token;
        public boolean success;
        public int errorCode;
        public DataType dataType;
        public String data;
    }

    /**
     * Filled in by CacheWriter; errorCode is set only when success is false.
     */
    public static class SendResult {
        public String token;
        public boolean success;
        public int errorCode;
        public DataType dataType;
        public String data;
    }

    public interface ResultListener {
        void onResult(SendRecord result);
    }

    public interface ResultCallback {
        void onResult(SendResult result);
    }

    /**
     * The fields are package-private, so DefaultFeedbackManager.setSettings can check certPath and
     * defaultUrl directly.
     */
    public static class FeedbackSettings {
        String certPath;
        /**
         * Keys are ordered by country and then language, so locales that differ only in variant or
         * script count as the same key, and a later put replaces the earlier one. For example,
         * en_GB sorts before en_US because "GB" < "US".
         */
        Map<Locale, String> localizedUrls = new TreeMap<>(new Comparator<Locale>() {
            public int compare(Locale lhs, Locale rhs) {
                int c = lhs.getCountry().compareTo(rhs.getCountry());
                if (c == 0) {
                    c = lhs.getLanguage().compareTo(rhs.getLanguage());
                }
                return c;
            }
        });

        Map<String, String> urlMap = new HashMap<>();

        public void setCertPath(String certPath) {
            this.certPath = certPath;
        }

        /**
         * A null locale or an empty URL is ignored without any error.
         */
        public void putLocalizedUrl(Locale locale, String url) {
            if ((locale != null) && (!TextUtils.isEmpty(url))) {
                this.localizedUrls.put(locale, url);
            }
        }

        public void setDefaultUrl(String defaultUrl) {
            this.defaultUrl = defaultUrl;
        }

        String defaultUrl;
    }
}
