package com.pelsavio.mpa.proto;

import com.google.protobuf.ByteString;

/**
 * The envelope of one feedback upload: time, product, SPN and the zipped data.
 */
public final class PlatinumProto {
    private PlatinumProto() {
    }

    public static final class PlatinumRequest extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<PlatinumRequest, Builder> {
            Builder() {
                super(new PlatinumRequest());
            }

            public Builder setTime(TimeInfo.Builder v) { return set(1, v); }
            public Builder setProduct(ProductInfo.Builder v) { return set(2, v); }
            public Builder setSpn(SpnInfo.Builder v) { return set(3, v); }
            public Builder setData(ByteString v) { return set(4, v); }
        }
    }

    public static final class TimeInfo extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<TimeInfo, Builder> {
            Builder() {
                super(new TimeInfo());
            }

            public Builder setGmtTime(long v) { return set(1, v); }
            public Builder setLocalTime(long v) { return set(2, v); }
        }
    }

    public static final class ProductInfo extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<ProductInfo, Builder> {
            Builder() {
                super(new ProductInfo());
            }

            public Builder setId(String v) { return set(1, v); }
            public Builder setVersion(String v) { return set(2, v); }
            public Builder setLanguage(String v) { return set(3, v); }
            public Builder setChannel(String v) { return set(4, v); }
        }
    }

    public static final class SpnInfo extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<SpnInfo, Builder> {
            Builder() {
                super(new SpnInfo());
            }

            public Builder setId(String v) { return set(1, v); }
            public Builder setName(String v) { return set(2, v); }
            public Builder setCountry(String v) { return set(3, v); }
            public Builder setOperator(String v) { return set(4, v); }
        }
    }
}
