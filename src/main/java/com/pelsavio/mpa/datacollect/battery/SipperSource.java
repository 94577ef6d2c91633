package com.pelsavio.mpa.datacollect.battery;

/**
 * Something that used battery power, and of which kind.
 */
public interface SipperSource {

    enum SipperType {
        APP("app"),
        IDLE("idle"),
        CELL("cell"),
        PHONE("phone"),
        WIFI("wifi"),
        BLUETOOTH("bluetooth"),
        SCREEN("screen");

        private final String key;

        SipperType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /** The type with this key, or null. */
        public static SipperType fromKey(String key) {
            for (SipperType t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }
}
