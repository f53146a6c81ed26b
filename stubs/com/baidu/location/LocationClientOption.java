package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options. {@link LocationClient} uses the GPS switch, the
 * address switch and the scan span; the mode and the coordinate type are kept only.
 */
public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    LocationMode locationMode;
    String coorType;
    boolean needAddress;
    boolean openGps;
    int scanSpan;

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Milliseconds between fixes while started; below 1000, fixes come only on request. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
