// Stand-in for the Branch sharing channels (own code).
package io.branch.referral;

public class SharingHelper {
    public enum SHARE_WITH {
        FACEBOOK, EMAIL, MESSAGE, TWITTER
    }
}
