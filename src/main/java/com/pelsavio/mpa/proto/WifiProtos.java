package com.pelsavio.mpa.proto;

/**
 * The messages of the MPA device report, written in the protobuf wire format.
 */
public final class WifiProtos {
    private WifiProtos() {
    }

    public enum PowerState implements ProtoMessage.Numbered {
        PLUGGED, UNPLUGGED;

        public int getNumber() {
            return ordinal();
        }
    }

    public enum StorageType implements ProtoMessage.Numbered {
        INTERNAL, EXTERNAL;

        public int getNumber() {
            return ordinal();
        }
    }

    /** The device report of one collection period. */
    public static final class Report extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<Report, Builder> {
            Builder() {
                super(new Report());
            }

            public Builder setUniqueId(String v) { return set(1, v); }
            public Builder setReportType(String v) { return set(2, v); }
            public Builder setStartTime(long v) { return set(3, v); }
            public Builder setEndTime(long v) { return set(4, v); }
            public Builder setDeviceMetaInfo(DeviceMetaInfo v) { return set(5, v); }
            public Builder setAppsInfo(AppsInfo v) { return set(6, v); }
            public Builder setDeviceInfo(DeviceInfo v) { return set(7, v); }
            public Builder setSettingsInfo(SettingsInfo v) { return set(8, v); }
            public Builder setProductInfo(ProductInfo v) { return set(9, v); }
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

            public Builder setProductName(String v) { return set(1, v); }
            public Builder setProductVersion(String v) { return set(2, v); }
            public Builder setDeviceId(String v) { return set(3, v); }
        }
    }

    /** Values of the device that seldom change. */
    public static final class DeviceMetaInfo extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<DeviceMetaInfo, Builder> {
            Builder() {
                super(new DeviceMetaInfo());
            }

            public Builder setManufacturer(String v) { return set(1, v); }
            public Builder setModel(String v) { return set(2, v); }
            public Builder setSdkVersion(int v) { return set(3, v); }
            public Builder setCountry(String v) { return set(4, v); }
            public Builder setLanguage(String v) { return set(5, v); }
            public Builder setNetworkOperator(String v) { return set(6, v); }
            public Builder setSimOperator(String v) { return set(7, v); }
            public Builder setMemoryClass(long v) { return set(8, v); }
            public Builder setLowMemThreshold(long v) { return set(9, v); }
            public Builder setTotalMemory(long v) { return set(10, v); }
            public Builder setBasebandVersion(String v) { return set(11, v); }
            public Builder setBatteryCapacity(long v) { return set(12, v); }
            public Builder setScreenOnCount(long v) { return set(13, v); }
            public Builder setScreenFullCount(long v) { return set(14, v); }
            public Builder setBluetoothOnCount(long v) { return set(15, v); }
            public Builder setBluetoothAtCount(long v) { return set(16, v); }
            public Builder setBluetoothActiveCount(long v) { return set(17, v); }
            public Builder setWifiOnCount(long v) { return set(18, v); }
            public Builder setWifiScanCount(long v) { return set(19, v); }
            public Builder setWifiActiveCount(long v) { return set(20, v); }
            public Builder setAudioDspCount(long v) { return set(21, v); }
            public Builder setVideoDspCount(long v) { return set(22, v); }
            public Builder setRadioOn0(long v) { return set(23, v); }
            public Builder setRadioOn1(long v) { return set(24, v); }
            public Builder setRadioOn2(long v) { return set(25, v); }
            public Builder setRadioOn3(long v) { return set(26, v); }
            public Builder setRadioOn4(long v) { return set(27, v); }
            public Builder setRadioScanning(long v) { return set(28, v); }
            public Builder setRadioActive(long v) { return set(29, v); }
            public Builder setGpsOn(long v) { return set(30, v); }
            public Builder setCpuIdle(long v) { return set(31, v); }
            public Builder setCpuAwake(long v) { return set(32, v); }
            public Builder addCpuSpeed(CpuSpeed v) { return add(33, v); }
            public Builder addCpuActive(CpuActive v) { return add(34, v); }
            public Builder setSensorPower1(float v) { return set(35, v); }
            public Builder setSensorPower2(float v) { return set(36, v); }
            public Builder setSensorPower3(float v) { return set(37, v); }
            public Builder setSensorPower4(float v) { return set(38, v); }
            public Builder setSensorPower5(float v) { return set(39, v); }
            public Builder setSensorPower6(float v) { return set(40, v); }
            public Builder setSensorPower7(float v) { return set(41, v); }
            public Builder setSensorPower8(float v) { return set(42, v); }
            public Builder setSensorPower9(float v) { return set(43, v); }
            public Builder setSensorPower10(float v) { return set(44, v); }
            public Builder setSensorPower11(float v) { return set(45, v); }
            public Builder setSensorPower12(float v) { return set(46, v); }
            public Builder setSensorPower13(float v) { return set(47, v); }
            public Builder setSensorPower14(float v) { return set(48, v); }
            public Builder setSensorPower15(float v) { return set(49, v); }
            public Builder setSensorPower16(float v) { return set(50, v); }
            public Builder setSensorPower17(float v) { return set(51, v); }
        }
    }

    public static final class CpuSpeed extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<CpuSpeed, Builder> {
            Builder() {
                super(new CpuSpeed());
            }

            public Builder setSpeed(long v) { return set(1, v); }
        }
    }

    public static final class CpuActive extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<CpuActive, Builder> {
            Builder() {
                super(new CpuActive());
            }

            public Builder setActive(long v) { return set(1, v); }
        }
    }

    public static final class SettingsInfo extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<SettingsInfo, Builder> {
            Builder() {
                super(new SettingsInfo());
            }

            public Builder setAccelerometerRotation(boolean v) { return set(1, v); }
            public Builder setAnimationScale(float v) { return set(2, v); }
            public Builder setScreenOffTimeout(long v) { return set(3, v); }
            public Builder setAdbEnabled(boolean v) { return set(4, v); }
            public Builder setDevelopmentFlag(int v) { return set(5, v); }
        }
    }

    /** Battery, traffic, memory and connection values of the period. */
    public static final class DeviceInfo extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<DeviceInfo, Builder> {
            Builder() {
                super(new DeviceInfo());
            }

            public Builder setBatteryCapacity(long v) { return set(1, v); }
            public Builder setScreenOnTime(long v) { return set(2, v); }
            public Builder setScreenOffTime(long v) { return set(3, v); }
            public Builder setBatteryCharge(long v) { return set(4, v); }
            public Builder setCpuFreqMin(long v) { return set(5, v); }
            public Builder setCpuFreqMax(long v) { return set(6, v); }
            public Builder setCpuIdleMin(long v) { return set(7, v); }
            public Builder setCpuIdleMax(long v) { return set(8, v); }
            public Builder setElapsedRealtime(long v) { return set(9, v); }
            public Builder setTotalRxBytes(long v) { return set(10, v); }
            public Builder setTotalTxBytes(long v) { return set(11, v); }
            public Builder setMobileRxBytes(long v) { return set(12, v); }
            public Builder setMobileTxBytes(long v) { return set(13, v); }
            public Builder setBatteryVoltage(long v) { return set(14, v); }
            public Builder addWakeupTime(long v) { return add(15, v); }
            public Builder addScreenChangeTime(long v) { return add(16, v); }
            public Builder setWifiOnTime(long v) { return set(17, v); }
            public Builder setWifiActiveTime(long v) { return set(18, v); }
            public Builder setBluetoothOnTime(long v) { return set(19, v); }
            public Builder setBluetoothActiveTime(long v) { return set(20, v); }
            public Builder setMobileOnTime(long v) { return set(21, v); }
            public Builder setMobileActiveTime(long v) { return set(22, v); }
            public Builder setGpsOnTime(long v) { return set(23, v); }
            public Builder setAudioTime(long v) { return set(24, v); }
            public Builder setVideoTime(long v) { return set(25, v); }
            public Builder setCameraTime(long v) { return set(26, v); }
            public Builder setTotalTime(long v) { return set(27, v); }
            public Builder setSleepTime(long v) { return set(28, v); }
            public Builder setAvailMem(long v) { return set(29, v); }
            public Builder setLowMemory(boolean v) { return set(30, v); }
            public Builder addTimestamp(Timestamp v) { return add(31, v); }
            public Builder addPowerEvent(PowerEvent v) { return add(32, v); }
            public Builder setWifiMac(String v) { return set(33, v); }
            public Builder setWifiBssid(String v) { return set(34, v); }
            public Builder addWifiMac(WifiMacAddress v) { return add(35, v); }
        }
    }

    public static final class Timestamp extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<Timestamp, Builder> {
            Builder() {
                super(new Timestamp());
            }

            public Builder setTimestamp(long v) { return set(1, v); }
        }
    }

    public static final class PowerEvent extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<PowerEvent, Builder> {
            Builder() {
                super(new PowerEvent());
            }

            public Builder setState(PowerState v) { return set(1, v); }
            public Builder setTimestamp(long v) { return set(2, v); }
        }
    }

    public static final class AppsInfo extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public int getAppCount() {
            return list(1).size();
        }

        public AppStats getApp(int index) {
            return (AppStats) list(1).get(index);
        }

        public static final class Builder extends ProtoMessage.Builder<AppsInfo, Builder> {
            Builder() {
                super(new AppsInfo());
            }

            public Builder addApp(AppStats v) { return add(1, v); }
        }
    }

    /** Size, power and usage of one app. */
    public static final class AppStats extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<AppStats, Builder> {
            Builder() {
                super(new AppStats());
            }

            public Builder setPackageName(String v) { return set(1, v); }
            public Builder setVersionCode(int v) { return set(2, v); }
            public Builder setVersionName(String v) { return set(3, v); }
            public Builder setCodeSize(long v) { return set(4, v); }
            public Builder setDataSize(long v) { return set(5, v); }
            public Builder setCacheSize(long v) { return set(6, v); }
            public Builder setTotalSize(long v) { return set(7, v); }
            public Builder setPower(double v) { return set(8, v); }
            public Builder setPercent(double v) { return set(9, v); }
            public Builder setWakeTime(long v) { return set(10, v); }
            public Builder setCpuTime(long v) { return set(11, v); }
            public Builder setWifiTime(long v) { return set(12, v); }
            public Builder setBluetoothTime(long v) { return set(13, v); }
            public Builder setSensorTime(long v) { return set(14, v); }
            public Builder setPss(long v) { return set(15, v); }
            public Builder setSharedDirty(long v) { return set(16, v); }
            public Builder setPrivateDirty(long v) { return set(17, v); }
            public Builder setForeground(long v) { return set(18, v); }
            public Builder setWifiTx(long v) { return set(19, v); }
            public Builder setVideo(long v) { return set(20, v); }
            public Builder setSleep(long v) { return set(21, v); }
            public Builder setIdle(long v) { return set(22, v); }
            public Builder setCamera(long v) { return set(23, v); }
            public Builder setBackground(long v) { return set(24, v); }
            public Builder setCached(long v) { return set(25, v); }
            public Builder setRunning(long v) { return set(26, v); }
            public Builder setAudio(long v) { return set(27, v); }
            public Builder setWifiRx(long v) { return set(28, v); }
            public Builder setFlashlight(long v) { return set(29, v); }
            public Builder setBluetooth(long v) { return set(30, v); }
            public Builder setWakeLock(long v) { return set(31, v); }
            public Builder setGps(long v) { return set(32, v); }
            public Builder setMobileRx(long v) { return set(33, v); }
            public Builder setMobileTx(long v) { return set(34, v); }
            public Builder addPackageMemory(PackageMemory v) { return add(35, v); }
            public Builder setStorageType(StorageType v) { return set(36, v); }
        }
    }

    public static final class PackageMemory extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<PackageMemory, Builder> {
            Builder() {
                super(new PackageMemory());
            }

            public Builder setPackage(String v) { return set(1, v); }
            public Builder addSample(MemorySample v) { return add(2, v); }
        }
    }

    public static final class MemorySample extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<MemorySample, Builder> {
            Builder() {
                super(new MemorySample());
            }

            public Builder setValue(long v) { return set(1, v); }
        }
    }

    /** The connections to one access point, known by the hash of its BSSID. */
    public static final class WifiMacAddress extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<WifiMacAddress, Builder> {
            Builder() {
                super(new WifiMacAddress());
            }

            public Builder setMacAddressHash(String v) { return set(1, v); }
            public Builder addConnectionRecord(ConnectionRecord v) { return add(2, v); }
        }
    }

    public static final class ConnectionRecord extends ProtoMessage {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProtoMessage.Builder<ConnectionRecord, Builder> {
            Builder() {
                super(new ConnectionRecord());
            }

            public Builder setConnectTime(long v) { return set(1, v); }
            public Builder setDisconnectTime(long v) { return set(2, v); }
        }
    }
}
