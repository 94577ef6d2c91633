package com.pelsavio.mpa.datacollect;

/**
 * What a data collection module offers to the MPA client.
 */
public abstract class CollectorBase {

    public abstract void init();

    public abstract void setProductInfo(String productCode, String productName, String productVersion, String productStage);

    public abstract void start();

    public abstract void stop();
}
