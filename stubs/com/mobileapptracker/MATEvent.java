// Stand-in for MobileAppTracker's MATEvent (attribution SDK), not the real SDK.
package com.mobileapptracker;

/**
 * One measured event with the values given to it.
 */
public class MATEvent {

    public final String name;
    public double revenue;
    public String currencyCode;
    public String receipt;
    public String receiptSignature;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public MATEvent withReceipt(String receipt, String receiptSignature) {
        this.receipt = receipt;
        this.receiptSignature = receiptSignature;
        return this;
    }

    @Override
    public String toString() {
        return name + " revenue=" + revenue + " currency=" + currencyCode + " receipt=" + receipt;
    }
}
