package com.torsarel.data;

/**
 * One subscription plan of a plan group. The amount is in US cents, the interval in months.
 */
public class ProductInfo {
    public String planId;
    public long amountInCents;
    public int intervalMonths;
    public String saveLabel;
    public String groupId;
    public String groupName;

    public ProductInfo(String planId, long amountInCents, int intervalMonths, String saveLabel, String groupId, String groupName) {
        this.planId = planId;
        this.amountInCents = amountInCents;
        this.intervalMonths = intervalMonths;
        this.saveLabel = saveLabel;
        this.groupId = groupId;
        this.groupName = groupName;
    }
}
