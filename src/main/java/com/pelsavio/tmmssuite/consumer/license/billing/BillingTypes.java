/*
 * Turns stored state ordinals into PurchaseState and builds license keys from a product ID and a
 * state.
 */
package com.pelsavio.tmmssuite.consumer.license.billing;

public class BillingTypes {

    public enum PurchaseState {

        PURCHASED,
        CANCELED,
        REFUNDED,
        EXPIRED;

        public static PurchaseState fromOrdinal(int ordinal) {
            PurchaseState[] states = PurchaseState.values();
            // Out-of-range ordinals fall back to CANCELED.
            if (ordinal < 0 || ordinal >= states.length) {
                return CANCELED;
            }

            return states[ordinal];
        }
    }

    public static class PurchaseKeyBuilder {

        public static String buildKey(String productID, BillingTypes.PurchaseState state) {
            switch (state) {
                case PURCHASED:
                    return "A-" + productID;

                case CANCELED:
                    return "D-" + productID;

                case REFUNDED:
                    return "D-" + productID;
            }

            // EXPIRED has no case, so its key is null.
            return null;
        }
    }
}
