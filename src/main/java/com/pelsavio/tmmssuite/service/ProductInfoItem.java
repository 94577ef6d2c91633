package com.pelsavio.tmmssuite.service;

import java.io.Serializable;

/** An in-app product as GetProductInfoListRequest lists it. */
public class ProductInfoItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String ProductID;
    public String ProductName;
    public String PriceDetail;
    public String LicensePeriod;
    public boolean PremiumService;
    public String IAPProductType;
    public String SubscriptionPlanID;

    @Override
    public String toString() {
        return ProductID + " " + ProductName + " " + IAPProductType + " " + LicensePeriod + " " + SubscriptionPlanID;
    }
}
