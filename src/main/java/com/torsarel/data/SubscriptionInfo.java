/*
 * Subscription record whose IsValid method tells whether the subscription can be used at this
 * moment.
 */
package com.torsarel.data;

import java.util.Date;

public class SubscriptionInfo {
    public int id;
    public int planId;
    public String status;
    public String paymentMethod;
    public Date activated;
    public Date canceled;
    public Date currentPeriodStarted;
    public Date currentPeriodEnds;

    /**
     * Returns true only when status is "SUBSCRIBED", both period dates are set, and now is neither
     * before the start nor after the end, so the bounds themselves count as valid. For example, a
     * period that ended yesterday gives false. status must be non-null.
     */
    public boolean IsValid(){
        boolean valid = false;

        if (status.equals("SUBSCRIBED")) {
            if (currentPeriodStarted != null && currentPeriodEnds != null) {
                Date currentDate = new Date();
                if (currentDate.before(currentPeriodStarted) || currentDate.after(currentPeriodEnds))
                    valid = false;
                else
                    valid = true;
            }
        }

        return valid;
    }
}
