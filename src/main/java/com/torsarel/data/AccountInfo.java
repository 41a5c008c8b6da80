/*
 * Plain data holder for one user account: its login details, its join and last-login dates, and
 * its subscription.
 */
package com.torsarel.data;

import java.util.Date;

public class AccountInfo {
    public int id;
    public String token;
    public String email;
    public String username;
    public String firstName;
    public String password;
    public Date dateJoined;
    public Date lastLogin;
    public SubscriptionInfo subscriptionInfo;
}
