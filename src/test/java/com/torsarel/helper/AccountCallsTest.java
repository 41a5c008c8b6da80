/*
 * Calls CommHelper's sign-up, sign-in, LoginRadius, password-reset and sales methods against the
 * server stubs and asserts what each callback receives. The asynchronous calls go through the
 * inherited await, whose array the callbacks fill with the status at index 0 and the result or
 * error code after it. Failures are produced with wrong credentials, unknown tokens or emails, a
 * duplicate email, or a server URL under /down.
 */
package com.torsarel.helper;

import com.torsarel.data.AccountInfo;
import com.torsarel.data.ProductInfo;
import com.torsarel.data.SubscriptionInfo;
import com.torsarel.subject.ServerTestBase;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** CommHelper's account and plan calls against the server replacement (accounts ann and bob in stubs/catalog.json). */
public class AccountCallsTest extends ServerTestBase {


    private CommHelper comm() {
        return app.getCommHelper();
    }

    private Object[] signIn(String email, String password) throws Exception {
        return await(r -> comm().signIn(email, password, (s, o) -> { r[1] = o; r[0] = s; }));
    }

    /** The server gives account times as Los Angeles wall-clock time. */
    private static Date losAngeles(String time) throws Exception {
        // Parses in the Los Angeles zone so the Date matches the instant the server means; the
        // same text parsed in the JVM's zone could differ by hours.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return format.parse(time);
    }

    @Test
    public void signUpCreatesAnAccountThatCanSignInAndTakesItsEmail() throws Exception {
        // nanoTime makes the address new to the server on each run, so the first sign-up cannot
        // hit email_taken.
        String email = "cy" + System.nanoTime() + "@example.com";
        Object[] r = await(x -> comm().signUp(email, "novel42", "Cy", (s, o) -> { x[1] = o; x[0] = s; }));
        AccountInfo made = (AccountInfo) r[1];
        assertEquals(true, r[0]);
        // Ids 1 and 2 belong to ann and bob, so a new account must get a higher id and a non-empty
        // token.
        assertTrue(made.id > 2 && made.token.length() > 0);
        assertEquals(Arrays.asList(email, "Cy"), Arrays.asList(made.email, made.firstName));

        AccountInfo signedIn = (AccountInfo) signIn(email, "novel42")[1];
        // Signing in with the new credentials returns the same id and token that sign-up issued.
        assertEquals(Arrays.asList(made.id, made.token, "Cy"), Arrays.asList(signedIn.id, signedIn.token, signedIn.firstName));
        r = await(x -> comm().signUp(email, "other1", "Dee", (s, o) -> { x[1] = o; x[0] = s; }));
        assertEquals(Arrays.asList(false, "email_taken"), Arrays.asList(r[0], r[1]));
    }

    @Test
    public void signInFetchesTheAccountWithItsSubscription() throws Exception {
        AccountInfo ann = (AccountInfo) signIn("ann@example.com", "reading1")[1];
        assertEquals(Arrays.asList(1, "ann", "Ann", "ann@example.com", "tok-ann-1"),
                Arrays.asList(ann.id, ann.username, ann.firstName, ann.email, ann.token));
        assertEquals(losAngeles("2016-03-14 12:30:00"), ann.dateJoined);
        SubscriptionInfo sub = ann.subscriptionInfo;
        assertEquals(Arrays.asList(501, 12, "SUBSCRIBED", "PAYPAL"), Arrays.asList(sub.id, sub.planId, sub.status, sub.paymentMethod));
        // The current period is exactly 30 days long.
        assertEquals(30 * 86400000L, sub.currentPeriodEnds.getTime() - sub.currentPeriodStarted.getTime());
        assertTrue(sub.IsValid());

        // Only the first two slots are compared: the status and, on failure, the error code in
        // place of the account.
        assertEquals(Arrays.asList(false, "invalid_credentials"), Arrays.asList(signIn("ann@example.com", "poetry22")).subList(0, 2));
    }

    private Object[] loginRadius(String token) throws Exception {
        return await(r -> comm().loginRadius(token, (s, o, t) -> { r[1] = o; r[2] = t; r[0] = s; }));
    }

    @Test
    public void loginRadiusMapsItsTokenToTheAccountAndSignType() throws Exception {
        Object[] r = loginRadius("lr-ann");
        AccountInfo ann = (AccountInfo) r[1];
        // A token for an existing account yields SIGN_IN with ann's id, token and plan.
        assertEquals(Arrays.asList(true, "SIGN_IN", 1, "tok-ann-1", 12), Arrays.asList(r[0], r[2], ann.id, ann.token, ann.subscriptionInfo.planId));
        assertEquals(losAngeles("2016-03-14 12:30:00"), ann.dateJoined);
        r = loginRadius("lr-bob");
        AccountInfo bob = (AccountInfo) r[1];
        // bob's token is reported as SIGN_UP, and his account carries no subscription.
        assertEquals(Arrays.asList(true, "SIGN_UP", 2, "bob"), Arrays.asList(r[0], r[2], bob.id, bob.username));
        assertNull(bob.subscriptionInfo);
        assertEquals(Arrays.asList(false, null, "invalid_lr_token"), Arrays.asList(loginRadius("lr-nobody")).subList(0, 3));
    }

    @Test
    public void resetPasswordSendsForAKnownEmailOnly() throws Exception {
        for (String email : new String[]{"bob@example.com", "nobody@example.com"}) {
            Object[] r = await(x -> comm().resetPassword(email, (s, code) -> { x[1] = code; x[0] = s; }));
            assertEquals(email.startsWith("bob") ? Arrays.asList(true, null) : Arrays.asList(false, "email_not_found"),
                    Arrays.asList(r[0], r[1]));
        }
    }

    private static List<String> describe(Object products) {
        List<String> found = new ArrayList<>();
        for (Object o : (List<?>) products) {
            ProductInfo p = (ProductInfo) o;
            // One line per product; an empty saveLabel leaves two spaces, as in "11 999 1  1
            // Regular".
            found.add(p.planId + " " + p.amountInCents + " " + p.intervalMonths + " " + p.saveLabel + " " + p.groupId + " " + p.groupName);
        }
        return found;
    }

    @Test
    public void salesNowGivesTheCurrentAndTheRegularPlans() {
        final Object[] r = new Object[3];
        // Asserted straight after the call without await, so the test expects this callback to
        // have run before getSalesNow returns.
        comm().getSalesNow((s, now, regular) -> { r[0] = s; r[1] = now; r[2] = regular; });
        assertEquals(true, r[0]);
        assertEquals(Arrays.asList("21 699 1 Save 30% 2 Holiday Sale", "22 5999 12 Save 50% 2 Holiday Sale"), describe(r[1]));
        assertEquals(Arrays.asList("11 999 1  1 Regular", "12 9999 12 Save 17% 1 Regular"), describe(r[2]));
        setServer(server.baseUrl() + "/down");
        comm().getSalesNow((s, now, regular) -> r[0] = s);
        assertEquals(false, r[0]);
    }
}
