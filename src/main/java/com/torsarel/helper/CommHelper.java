/*
 * Wraps the app's server API: each public method builds an endpoint URL from getServerAddr, sends
 * the request through the single HttpHelper, parses the JSON reply with org.json into the
 * com.torsarel.data classes, and reports through one of the nested callback interfaces. Thirteen
 * methods hand HttpHelper a handler and report from inside it; getSalesNow instead makes two
 * RequestGetSync calls and invokes its callback before returning. The only state is the
 * application and the HttpHelper, and the server address is reread from preferences on every call.
 * signIn chains into getAccountDetail, passing on the caller's callback. Every callback may be
 * null, and a JSON failure is printed and reported as false.
 */
package com.torsarel.helper;

import android.content.Context;

import com.evronor.httphelper.HttpHelper;
import com.torsarel.data.AccountInfo;
import com.torsarel.data.AppInfo;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.DepartmentTeacherInfo;
import com.torsarel.data.EpisodeInfo;
import com.torsarel.data.ProductInfo;
import com.torsarel.data.SubjectEpisodeInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.SubscriptionInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.data.TopicInfo;
import com.torsarel.data.UnitInfo;
import com.torsarel.data.VersionInfo;
import com.torsarel.subject.MainApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommHelper {
    /**
     * resetPassword is the user of this interface. On success the boolean is the server's sent
     * flag and errorCode is null. After an "errors" reply it carries that error code, and after a
     * JSON failure it carries null.
     */
    public interface OnResult{
        void onResult(boolean result, String errorCode);
    }
    public interface OnResultId{
        void onResult(boolean result, int id);
    }
    /**
     * The object's type depends on the outcome. On success it is the parsed data object. After an
     * "errors" reply in signUp or signIn it is the error_code String. After a JSON or date parse
     * failure it is null. Callers must check the boolean before casting.
     */
    public interface OnResultObject{
        void onResult(boolean result, Object object);
    }
    /**
     * loginRadius puts the account in the first object and a String in the second. That String is
     * the sign type on success, the error code after an "errors" reply, or the raw body plus the
     * exception message after a parse failure.
     */
    public interface OnResultObject2{
        void onResult(boolean result, Object object, Object object2);
    }
    /**
     * The list is typed Object, so callers cast each element to the data class the method builds.
     * It is null whenever the boolean is false.
     */
    public interface OnResultObjects{
        void onResult(boolean result, ArrayList<Object> resultObjects);
    }

    /**
     * getSalesNow fills the first list with the current group's products and the second with the
     * "Regular" group's products.
     */
    public interface OnResultObjects2{
        void onResult(boolean result, ArrayList<Object> resultObjects, ArrayList<Object> resultObjects2);
    }

    /**
     * getUnits passes units, teachers and episode-type counts in that order. All three lists are
     * null on failure.
     */
    public interface OnResultObjects3{
        void onResult(boolean result, ArrayList<Object> resultObjects, ArrayList<Object> resultObjects2, ArrayList<Object> resultObjects3);
    }

    /**
     * Holds the shared preferences that getServerAddr reads through on each request.
     */
    private MainApplication app;
    /**
     * The constructor creates this one instance, and it carries every request this class makes.
     */
    private HttpHelper httpHelper;

    public CommHelper(MainApplication app) {
        this.app = app;
        this.httpHelper = new HttpHelper();
    }

    /**
     * The base for every endpoint. It has no trailing slash because each path appends one. The
     * "server_addr" setting, read on every request, points the app at another server.
     */
    public String getServerAddr(){
        return app.getSharedPreferences(MainApplication.PREF_NAME, Context.MODE_PRIVATE).getString("server_addr", "https://www.studyhub.example/api2");
    }

    /**
     * Posts the form fields to /accounts/signup. The reply supplies only id and token, so the rest
     * of the AccountInfo is filled from the arguments and the device clock, including the password
     * exactly as passed in.
     */
    public void signUp(final String email, final String password, final String firstName, final OnResultObject onResultObject){
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email",email));
        params.add(new BasicNameValuePair("password1",password));
        params.add(new BasicNameValuePair("first_name",firstName));
        // loginRadius sends the same fixed user_type value.
        params.add(new BasicNameValuePair("user_type","ANDROID"));

        this.httpHelper.Request(getServerAddr()+"/accounts/signup",
                params, new HttpHelper.OnResult() {
                    @Override
                    public void onResult(String rawstring) {
                        try {
                            JSONObject jsonObject = new JSONObject(rawstring);
                            // An "errors" object takes precedence over any other fields. Its
                            // error_code string goes to the callback in place of an AccountInfo,
                            // and a missing error_code throws into the catch, which yields null
                            // instead.
                            if(jsonObject.has("errors")){
                                JSONObject jsonError = jsonObject.getJSONObject("errors");
                                String errorCode = jsonError.getString("error_code");
                                if(onResultObject!=null) onResultObject.onResult(false,errorCode);
                            }
                            else {
                                int id = jsonObject.getInt("id");
                                String token = jsonObject.getString("token");
                                AccountInfo accountInfo = new AccountInfo();
                                accountInfo.id = id;
                                accountInfo.email = email;
                                accountInfo.password = password;
                                accountInfo.firstName = firstName;
                                accountInfo.token = token;
                                // Both timestamps are device time at the moment the reply is
                                // parsed, not values from the server.
                                accountInfo.dateJoined = new Date();
                                accountInfo.lastLogin = new Date();

                                if(onResultObject!=null) onResultObject.onResult(true,accountInfo);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            if(onResultObject!=null) onResultObject.onResult(false,null);
                        }
                    }
                });
    }

    /**
     * Posts the email under the "username" key. A successful reply is used to check the
     * credentials and obtain id and token. The result delivered to the caller comes from a second
     * request, getAccountDetail, which receives this same callback.
     */
    public void signIn(final String email, final String password, final OnResultObject onResultObject){
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username",email));
        params.add(new BasicNameValuePair("password",password));

        this.httpHelper.Request(getServerAddr()+"/accounts/signin",
                params, new HttpHelper.OnResult() {
                    @Override
                    public void onResult(String rawstring) {
                        try {
                            JSONObject jsonObject = new JSONObject(rawstring);
                            if(jsonObject.has("errors")){
                                JSONObject jsonError = jsonObject.getJSONObject("errors");
                                String errorCode = jsonError.getString("error_code");
                                if(onResultObject!=null) onResultObject.onResult(false,errorCode);
                            }
                            else {
                                // Server timestamps carry no zone, so they are read as wall-clock
                                // time in the America/Los_Angeles zone. The text must have a
                                // four-digit year, a two-digit month and day, a space, and 24-hour
                                // time with seconds; anything else makes parse throw
                                // ParseException.
                                SimpleDateFormat dateFormatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                dateFormatData.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

                                // Unlike loginRadius and getAccountDetail, these keys are
                                // required. If any is absent, getString or getInt throws and the
                                // caller gets false with null.
                                String username = jsonObject.getString("username");
                                String firstName = jsonObject.getString("first_name");
                                int id = jsonObject.getInt("id");
                                String token = jsonObject.getString("token");
                                String email = jsonObject.getString("email");
                                Date dateJoined = dateFormatData.parse(jsonObject.getString("date_joined"));

                                AccountInfo accountInfo = new AccountInfo();
                                accountInfo.id = id;
                                accountInfo.email = email;
                                accountInfo.username = username;
                                accountInfo.password = password;
                                accountInfo.firstName = firstName;
                                accountInfo.token = token;
                                accountInfo.dateJoined = dateJoined;
                                accountInfo.lastLogin = new Date();

                                // The caller's callback fires once, from inside getAccountDetail's
                                // handler. What it receives is the AccountInfo that
                                // getAccountDetail builds from its own response, using the id and
                                // token read from this reply.
                                getAccountDetail(id, token, onResultObject);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            if(onResultObject!=null) onResultObject.onResult(false,null);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            if(onResultObject!=null) onResultObject.onResult(false,null);
                        }
                    }
                });
    }

    /**
     * Exchanges the login token, sent as lr_token, for an account, and reports through the
     * three-argument callback. The second slot holds the account, and the third slot holds either
     * the sign type or the error text.
     */
    public void loginRadius(String token, final OnResultObject2 onResultObject){
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lr_token", token));
        params.add(new BasicNameValuePair("user_type", "ANDROID"));
        httpHelper.Request(getServerAddr()+"/accounts/loginradius", params, new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    if (jsonObject.has("errors")) {
                        JSONObject jsonError = jsonObject.getJSONObject("errors");
                        String errorCode = jsonError.getString("error_code");
                        // Here the error code goes in the third slot and the account slot is null,
                        // unlike the two-argument callbacks.
                        if (onResultObject != null) onResultObject.onResult(false, null, errorCode);
                    } else {
                        SimpleDateFormat dateFormatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dateFormatData.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

                        // Every account field is optional. Missing keys fall back to 0, an empty
                        // string or the device's current time, so a reply with none of them still
                        // succeeds with an id of 0.
                        int userId = 0;
                        if (jsonObject.has("user_id")) userId = jsonObject.getInt("user_id");
                        String username = "";
                        if (jsonObject.has("username")) username = jsonObject.getString("username");
                        String firstName = "";
                        if (jsonObject.has("first_name")) firstName = jsonObject.getString("first_name");
                        String email = "";
                        if (jsonObject.has("email")) email = jsonObject.getString("email");
                        String token = "";
                        if (jsonObject.has("token")) token = jsonObject.getString("token");
                        Date dateJoined = new Date();
                        if (jsonObject.has("date_joined"))
                            dateJoined = dateFormatData.parse(jsonObject.getString("date_joined"));
                        Date lastLogin = new Date();
                        if (jsonObject.has("last_login"))
                            lastLogin = dateFormatData.parse(jsonObject.getString("last_login"));
                        // Defaults to "SIGN_IN" when the server sends no sign_type. The value is
                        // passed through unchanged as the callback's third argument.
                        String type = "SIGN_IN";
                        if(jsonObject.has("sign_type")) type = jsonObject.getString("sign_type");

                        AccountInfo accountInfo = new AccountInfo();
                        accountInfo.id = userId;
                        accountInfo.email = email;
                        accountInfo.username = username;
                        accountInfo.password = "";
                        accountInfo.firstName = firstName;
                        accountInfo.token = token;
                        accountInfo.dateJoined = dateJoined;
                        accountInfo.lastLogin = lastLogin;

                        // The instanceof test skips this block when "subscription" is JSON null, a
                        // string or any other non-object value. In that case
                        // accountInfo.subscriptionInfo stays unset.
                        if (jsonObject.has("subscription") && jsonObject.get("subscription") instanceof JSONObject) {
                            JSONObject jsonSubscription = jsonObject.getJSONObject("subscription");
                            String subStatus = jsonSubscription.getString("status");
                            long subCanceled = 0;
                            // Only "canceled" is optional. A missing or non-numeric value is
                            // caught here and leaves 0, which becomes the epoch below. The other
                            // subscription keys are required, and any missing one fails the whole
                            // login.
                            try {
                                subCanceled = jsonSubscription.getLong("canceled");
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                            int subPlanId = jsonSubscription.getInt("plan_id");
                            long subCurrentPeriodStarted = jsonSubscription.getLong("current_period_started");
                            long subCurrentPeriodEnds = jsonSubscription.getLong("current_period_ends");
                            String subPaymentMethod = jsonSubscription.getString("payment_method");
                            long subActivated = jsonSubscription.getLong("activated");
                            int subId = jsonSubscription.getInt("id");

                            SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
                            // Server times are whole seconds since the epoch, and multiplying by
                            // 1000 gives milliseconds: 60 becomes 60000 ms, one minute past the
                            // epoch. One Calendar can be reused because getTime returns a fresh
                            // Date each time.
                            Calendar calendar = Calendar.getInstance(Locale.US);
                            subscriptionInfo.id = subId;
                            subscriptionInfo.planId = subPlanId;
                            subscriptionInfo.status = subStatus;
                            calendar.setTimeInMillis(subCanceled * 1000);
                            subscriptionInfo.canceled = calendar.getTime();
                            subscriptionInfo.paymentMethod = subPaymentMethod;
                            calendar.setTimeInMillis(subActivated * 1000);
                            subscriptionInfo.activated = calendar.getTime();
                            calendar.setTimeInMillis(subCurrentPeriodStarted * 1000);
                            subscriptionInfo.currentPeriodStarted = calendar.getTime();
                            calendar.setTimeInMillis(subCurrentPeriodEnds * 1000);
                            subscriptionInfo.currentPeriodEnds = calendar.getTime();

                            accountInfo.subscriptionInfo = subscriptionInfo;
                        }

                        if (onResultObject != null) onResultObject.onResult(true, accountInfo, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On failure the third argument is the raw body, a blank line, then the
                    // exception message.
                    if (onResultObject != null) onResultObject.onResult(false, null, rawstring + "\n\n" + e.getMessage());
                } catch (ParseException e) {
                    e.printStackTrace();
                    if (onResultObject != null) onResultObject.onResult(false, null, rawstring + "\n\n" + e.getMessage());
                }
            }
        });
    }

    /**
     * Posts the email to /accounts/reset and reports whether the server says a reset message was
     * sent.
     */
    public void resetPassword(final String email, final OnResult onResult){
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email",email));

        this.httpHelper.Request(getServerAddr()+"/accounts/reset",
                params, new HttpHelper.OnResult() {
                    @Override
                    public void onResult(String rawstring) {
                        try {
                            JSONObject jsonObject = new JSONObject(rawstring);
                            if(jsonObject.has("errors")){
                                String errorCode = jsonObject.getJSONObject("errors").getString("error_code");
                                if(onResult!=null) onResult.onResult(false,errorCode);
                            }
                            else {
                                // A reply without "errors" reports the server's sent flag as the
                                // result, so false is possible here with a null error code. A
                                // missing "sent" key throws into the catch.
                                boolean sent = jsonObject.getBoolean("sent");

                                if(onResult!=null) onResult.onResult(sent,null);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            if(onResult!=null) onResult.onResult(false,null);
                        }
                    }
                });
    }

    /**
     * Fetches the account with a GET request, with the id in the path and the token appended to
     * the query string as is. signIn also ends here after a successful sign-in.
     */
    public void getAccountDetail(final int id, final String token, final OnResultObject onResultObject){
        this.httpHelper.RequestGet(getServerAddr()+"/accounts/"+id+"?token="+token,
                new HttpHelper.OnResult() {
                    @Override
                    public void onResult(String rawstring) {
                        try {
                            // This reply is not checked for an "errors" object. A body lacking all
                            // the account keys yields defaults and still reports true.
                            JSONObject jsonObject = new JSONObject(rawstring);
                            SimpleDateFormat dateFormatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormatData.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

                            String username = ""; if(jsonObject.has("username")) username = jsonObject.getString("username");
                            String firstName = ""; if(jsonObject.has("first_name")) firstName = jsonObject.getString("first_name");
                            String email = ""; if(jsonObject.has("email")) email = jsonObject.getString("email");
                            Date dateJoined = new Date(); if(jsonObject.has("date_joined")) dateJoined = dateFormatData.parse(jsonObject.getString("date_joined"));
                            Date lastLogin = new Date(); if(jsonObject.has("last_login")) lastLogin = dateFormatData.parse(jsonObject.getString("last_login"));

                            AccountInfo accountInfo = new AccountInfo();
                            // The id and token come from the arguments, not the response. The
                            // password is set to empty because this request has none to copy.
                            accountInfo.id = id;
                            accountInfo.email = email;
                            accountInfo.username = username;
                            accountInfo.password = "";
                            accountInfo.firstName = firstName;
                            accountInfo.token = token;
                            accountInfo.dateJoined = dateJoined;
                            accountInfo.lastLogin = lastLogin;

                            // Subscription parsing mirrors loginRadius: the block runs only for an
                            // object value, canceled is optional and defaults to the epoch,
                            // seconds are scaled to milliseconds, and every other key is required.
                            if(jsonObject.has("subscription") && jsonObject.get("subscription") instanceof JSONObject){
                                JSONObject jsonSubscription = jsonObject.getJSONObject("subscription");
                                String subStatus = jsonSubscription.getString("status");
                                long subCanceled = 0;
                                try {
                                    subCanceled = jsonSubscription.getLong("canceled");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                int subPlanId = jsonSubscription.getInt("plan_id");
                                long subCurrentPeriodStarted = jsonSubscription.getLong("current_period_started");
                                long subCurrentPeriodEnds = jsonSubscription.getLong("current_period_ends");
                                String subPaymentMethod = jsonSubscription.getString("payment_method");
                                long subActivated = jsonSubscription.getLong("activated");
                                int subId = jsonSubscription.getInt("id");

                                SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
                                Calendar calendar = Calendar.getInstance(Locale.US);
                                subscriptionInfo.id = subId;
                                subscriptionInfo.planId = subPlanId;
                                subscriptionInfo.status = subStatus;
                                calendar.setTimeInMillis(subCanceled*1000);
                                subscriptionInfo.canceled = calendar.getTime();
                                subscriptionInfo.paymentMethod = subPaymentMethod;
                                calendar.setTimeInMillis(subActivated*1000);
                                subscriptionInfo.activated = calendar.getTime();
                                calendar.setTimeInMillis(subCurrentPeriodStarted*1000);
                                subscriptionInfo.currentPeriodStarted = calendar.getTime();
                                calendar.setTimeInMillis(subCurrentPeriodEnds*1000);
                                subscriptionInfo.currentPeriodEnds = calendar.getTime();

                                accountInfo.subscriptionInfo = subscriptionInfo;
                            }

                            if(onResultObject!=null) onResultObject.onResult(true,accountInfo);
                        }catch (JSONException e){
                            e.printStackTrace();
                            if(onResultObject!=null) onResultObject.onResult(false,null);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            if(onResultObject!=null) onResultObject.onResult(false,null);
                        }
                    }
                });
    }

    /**
     * Reads the version numbers from /versions. All seven keys are required: app_android is read
     * as a string and each library value as an int, so a missing key or a non-numeric library
     * value fails the whole call with null.
     */
    public void getVersions(final OnResultObject onResultObject){
        this.httpHelper.RequestGet(getServerAddr() + "/versions", new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    VersionInfo versionInfo = new VersionInfo();
                    versionInfo.appVersion = jsonObject.getString("app_android");
                    versionInfo.departmentsVersion = jsonObject.getInt("library_departments");
                    versionInfo.subjectsVersion = jsonObject.getInt("library_subjects");
                    versionInfo.unitsVersion = jsonObject.getInt("library_units");
                    versionInfo.topicsVersion = jsonObject.getInt("library_topics");
                    versionInfo.episodesVersion = jsonObject.getInt("library_episodes");
                    versionInfo.teacherVersion = jsonObject.getInt("library_teacher");

                    if(onResultObject!=null) onResultObject.onResult(true, versionInfo);
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObject!=null) onResultObject.onResult(false,null);
                }
            }
        });
    }

    /**
     * Fetches the department list and builds one DepartmentInfo per entry, in server order.
     */
    public void getDepartments(final OnResultObjects onResultObjects){
        this.httpHelper.RequestGet(getServerAddr()+"/library/departments", new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    // org.json's getJSONObject and getJSONArray throw when a key is missing or has
                    // the wrong type. An absent "data" or "departments" therefore ends in the
                    // catch with false and null.
                    JSONArray jsonDatas = jsonObject.getJSONObject("data").getJSONArray("departments");
                    if (jsonDatas != null) {
                        ArrayList<Object> resultObjects = new ArrayList<>();

                        for (int i = 0; i < jsonDatas.length(); i++) {
                            JSONObject jsonData = jsonDatas.getJSONObject(i);

                            String name = jsonData.getString("name");
                            // A department whose server name is exactly "Advice" is relabelled.
                            // The comparison is case-sensitive, so "advice" passes through
                            // unchanged.
                            if(name.equals("Advice")) name = "College Counseling";

                            DepartmentInfo departmentInfo = new DepartmentInfo(jsonData.getInt("id"), name);

                            resultObjects.add(departmentInfo);
                        }

                        if(onResultObjects!=null) onResultObjects.onResult(true,resultObjects);
                    } else {
                        if(onResultObjects!=null) onResultObjects.onResult(true,new ArrayList<Object>());
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObjects!=null) onResultObjects.onResult(false,null);
                }
            }
        });
    }

    /**
     * Each subject is tagged with the departmentId it was requested for, not a value from the
     * reply. Its image comes from the "thumbnail@2x" key.
     */
    public void getSubjects(final int departmentId, final OnResultObjects onResultObjects){
        this.httpHelper.RequestGet(getServerAddr()+"/library/subjects/"+departmentId, new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    JSONArray jsonDatas = jsonObject.getJSONObject("data").getJSONArray("subjects");
                    if (jsonDatas != null) {
                        ArrayList<Object> resultObjects = new ArrayList<>();

                        for (int i = 0; i < jsonDatas.length(); i++) {
                            JSONObject jsonData = jsonDatas.getJSONObject(i);
                            SubjectInfo subjectInfo = new SubjectInfo(jsonData.getInt("id"), jsonData.getString("name"), departmentId, jsonData.getString("thumbnail@2x"));

                            resultObjects.add(subjectInfo);
                        }

                        if(onResultObjects!=null) onResultObjects.onResult(true,resultObjects);
                    } else {
                        if(onResultObjects!=null) onResultObjects.onResult(true,new ArrayList<Object>());
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObjects!=null) onResultObjects.onResult(false,null);
                }
            }
        });
    }

    /**
     * One request returns three lists under "data". All three arrays must be present: a missing
     * one fails the whole call, not just its own list.
     */
    public void getUnits(final int subjectId, final OnResultObjects3 onResultObjects) {
        this.httpHelper.RequestGet(getServerAddr() + "/library/units/" + subjectId, new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    JSONObject jsonData = jsonObject.getJSONObject("data");

                    JSONArray unitdatas = jsonData.getJSONArray("units");
                    ArrayList<Object> unitInfos = new ArrayList<>();
                    ArrayList<Object> teacherInfos = new ArrayList<>();
                    ArrayList<Object> episodeTypeInfos = new ArrayList<>();

                    if (unitdatas != null) {
                        for (int i = 0; i < unitdatas.length(); i++) {
                            JSONObject unitdata = unitdatas.getJSONObject(i);
                            // is_free is an integer flag where any value above zero counts as
                            // free: 1 or 2 give true, while 0 or -1 give false.
                            UnitInfo unitInfo = new UnitInfo(unitdata.getInt("id"), unitdata.getString("name"), unitdata.getInt("is_free")>0, subjectId);
                            unitInfos.add(unitInfo);
                        }
                    }

                    JSONArray teacherdatas = jsonData.getJSONArray("teachers");
                    if (teacherdatas != null) {
                        for (int i = 0; i < teacherdatas.length(); i++) {
                            JSONObject teacherdata = teacherdatas.getJSONObject(i);
                            TeacherInfo teacherInfo = new TeacherInfo(teacherdata.getInt("id"), teacherdata.getString("name"), teacherdata.getString("school"), teacherdata.getString("desc"), teacherdata.getString("thumbnail"));
                            teacherInfos.add(teacherInfo);
                        }
                    }

                    JSONArray episodetypedatas = jsonData.getJSONArray("episode_type_count");
                    if (episodetypedatas != null) {
                        for (int i = 0; i < episodetypedatas.length(); i++) {
                            JSONObject episodetypedata = episodetypedatas.getJSONObject(i);
                            // Each entry holds a per-subject count of episodes of one type, tagged
                            // with the subjectId from the argument.
                            SubjectEpisodeInfo episodeInfo = new SubjectEpisodeInfo(episodetypedata.getInt("id"), subjectId, episodetypedata.getInt("count"), episodetypedata.getString("name"));
                            episodeTypeInfos.add(episodeInfo);
                        }
                    }

                    if (onResultObjects != null)
                        onResultObjects.onResult(true, unitInfos, teacherInfos, episodeTypeInfos);
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObjects!=null) onResultObjects.onResult(false,null,null,null);
                }
            }
        });
    }

    /**
     * Fetches the topics of one unit, each with its episodes nested inside.
     */
    public void getTopics(final int unitId, final OnResultObjects onResultObjects) {
        this.httpHelper.RequestGet(getServerAddr() + "/library/topics/" + unitId, new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    JSONObject jsonDatas = jsonObject.getJSONObject("data");
                    JSONArray datas = jsonDatas.getJSONArray("topics");
                    if (datas != null) {
                        ArrayList<Object> resultObjects = new ArrayList<>();

                        for (int i = 0; i < datas.length(); i++) {
                            JSONObject data = datas.getJSONObject(i);

                            // Each topic owns its own episode list. An absent "episodes" array on
                            // any topic fails the whole request.
                            ArrayList<EpisodeInfo> episodeInfos = new ArrayList<>();
                            JSONArray jsonEpisodes = data.getJSONArray("episodes");
                            for (int j = 0; j < jsonEpisodes.length(); j++) {
                                JSONObject jsonEpisode = jsonEpisodes.getJSONObject(j);
                                // Every episode records the id of the enclosing topic, read from
                                // the outer object. is_locked and type are passed on as raw ints.
                                EpisodeInfo episodeInfo = new EpisodeInfo(jsonEpisode.getInt("id"), jsonEpisode.getString("name"), jsonEpisode.getInt("type"), jsonEpisode.getString("jw_key"), data.getInt("id"), jsonEpisode.getInt("duration"), jsonEpisode.getInt("is_locked"));
                                episodeInfos.add(episodeInfo);
                            }

                            TopicInfo topicInfo = new TopicInfo(data.getInt("id"), data.getString("name"), unitId, episodeInfos);

                            resultObjects.add(topicInfo);
                        }

                        if (onResultObjects != null) onResultObjects.onResult(true, resultObjects);
                    } else {
                        if (onResultObjects != null)
                            onResultObjects.onResult(true, new ArrayList<Object>());
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObjects!=null) onResultObjects.onResult(false,null);
                }
            }
        });
    }

    /**
     * Requests every teacher group and returns one DepartmentTeacherInfo per group, ordered by its
     * numeric key.
     */
    public void getTeacherGroups(final OnResultObjects onResultObjects){
        this.httpHelper.RequestGet(getServerAddr() + "/library/teacher_groups?all=1", new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    // Here "teachers" is an object keyed by index strings. Each value holds a
                    // department name and that department's teachers under "data".
                    JSONObject jsonObjectTeachers = jsonObject.getJSONObject("data").getJSONObject("teachers");
                    if (jsonObjectTeachers != null) {
                        Iterator<?> keys = jsonObjectTeachers.keys();
                        ArrayList<Object> resultObjects = new ArrayList<>();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            if (jsonObjectTeachers.has(key)) {
                                JSONObject jsonDepartment = jsonObjectTeachers.getJSONObject(key);
                                JSONArray jsonDatas = jsonDepartment.getJSONArray("data");
                                String departmentName = jsonDepartment.getString("name");

                                DepartmentTeacherInfo departmentTeacherInfo = new DepartmentTeacherInfo();
                                // Keys must be numeric strings. Integer.valueOf throws
                                // NumberFormatException for any other key, and that is not a
                                // JSONException, so this catch does not handle it.
                                departmentTeacherInfo.index = Integer.valueOf(key);
                                departmentTeacherInfo.departmentName = departmentName;
                                departmentTeacherInfo.teacherInfos = new ArrayList<>();

                                for (int i = 0; i < jsonDatas.length(); i++) {
                                    JSONObject jsonData = jsonDatas.getJSONObject(i);
                                    TeacherInfo teacherInfo = new TeacherInfo(jsonData.getInt("id"), jsonData.getString("name"), jsonData.getString("school"), jsonData.getString("desc"), jsonData.getString("thumbnail"));

                                    departmentTeacherInfo.teacherInfos.add(teacherInfo);
                                }

                                resultObjects.add(departmentTeacherInfo);
                            }
                        }

                        // JSONObject keys come back in no guaranteed order, so the groups are
                        // sorted by index, ascending. Keys "3", "1" and "2" end up in the order 1,
                        // 2, 3.
                        Comparator<Object> comparator = new Comparator<Object>() {
                            @Override
                            public int compare(Object data1, Object data2) {
                                return ((DepartmentTeacherInfo)data1).index - ((DepartmentTeacherInfo)data2).index;
                            }
                        };
                        Collections.sort(resultObjects, comparator);

                        if(onResultObjects!=null) onResultObjects.onResult(true, resultObjects);
                    }
                    else {
                        if(onResultObjects!=null) onResultObjects.onResult(false,null);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObjects!=null) onResultObjects.onResult(false,null);
                }
            }
        });
    }

    /**
     * Builds a flat teacher list with the same five fields read in getUnits and getTeacherGroups.
     */
    public void getTeachers(final OnResultObjects onResultObjects){
        this.httpHelper.RequestGet(getServerAddr() + "/library/teachers", new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONObject jsonObject = new JSONObject(rawstring);
                    JSONArray jsonDatas = jsonObject.getJSONObject("data").getJSONArray("teachers");
                    if (jsonDatas != null) {
                        ArrayList<Object> resultObjects = new ArrayList<>();

                        for (int i = 0; i < jsonDatas.length(); i++) {
                            JSONObject jsonData = jsonDatas.getJSONObject(i);
                            TeacherInfo teacherInfo = new TeacherInfo(jsonData.getInt("id"), jsonData.getString("name"), jsonData.getString("school"), jsonData.getString("desc"), jsonData.getString("thumbnail"));

                            resultObjects.add(teacherInfo);
                        }

                        if(onResultObjects!=null) onResultObjects.onResult(true,resultObjects);
                    } else {
                        if(onResultObjects!=null) onResultObjects.onResult(true,new ArrayList<Object>());
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObjects!=null) onResultObjects.onResult(false,null);
                }
            }
        });
    }

    /**
     * Calls RequestGetSync twice and invokes the callback itself, so the method returns only after
     * both replies are handled and reported. The second request depends on the first succeeding.
     */
    public void getSalesNow(OnResultObjects2 onResultObjects2) {
        // The first request returns every plan group as a top-level array.
        String rawstring = this.httpHelper.RequestGetSync(getServerAddr() + "/plan_groups");
        ArrayList<Object> productRegularInfos = new ArrayList<>();
        ProductInfo productInfo;
        JSONObject jsonObject;
        try {
            JSONArray jsonArray = new JSONArray(rawstring);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // Only the first group named exactly "Regular" is used, and break ends the scan
                // there.
                if (jsonObject.getString("name").equals("Regular")) {
                    String name = jsonObject.getString("name");
                    // The interval_month entries keyed "1" and "12" are both required. The 1 and
                    // 12 passed to ProductInfo match those keys.
                    JSONObject jsonObject_interval_months = jsonObject.getJSONObject("interval_month");
                    JSONObject jsonObject_a_month = jsonObject_interval_months.getJSONObject("1");
                    JSONObject jsonObject_plan_a_month = jsonObject_a_month.getJSONObject("plan");
                    // The amount comes from amount_in_cents.usd, for example 999 for 9.99 dollars,
                    // and the plan and group ids are turned into strings. In this group,
                    // save_label is read from the plan object.
                    productInfo = new ProductInfo(Integer.toString(jsonObject_plan_a_month.getInt("id")),
                            jsonObject_plan_a_month.getJSONObject("amount_in_cents").getLong("usd"), 1,
                            jsonObject_plan_a_month.has("save_label") ? jsonObject_plan_a_month.getString("save_label") : "",
                            Integer.toString(jsonObject.getInt("id")), name);
                    productRegularInfos.add(productInfo);
                    JSONObject jsonObject_a_year = jsonObject_interval_months.getJSONObject("12");
                    JSONObject jsonObject_plan_a_year = jsonObject_a_year.getJSONObject("plan");
                    productInfo = new ProductInfo(Integer.toString(jsonObject_plan_a_year.getInt("id")),
                            jsonObject_plan_a_year.getJSONObject("amount_in_cents").getLong("usd"), 12,
                            jsonObject_plan_a_year.has("save_label") ? jsonObject_plan_a_year.getString("save_label") : "",
                            Integer.toString(jsonObject.getInt("id")), name);
                    productRegularInfos.add(productInfo);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no "Regular" group, a failed first request or a non-array body, the list stays
        // empty. The method then reports failure without making the second request.
        if (productRegularInfos.isEmpty()) {
            if (onResultObjects2 != null) onResultObjects2.onResult(false, null, null);
            return;
        }

        // The second request returns the group currently on offer as a single object with the same
        // interval_month layout.
        rawstring = this.httpHelper.RequestGetSync(getServerAddr() + "/plan_groups/now");
        ArrayList<Object> productInfos = new ArrayList<>();

        try {
            jsonObject = new JSONObject(rawstring);

            int id = jsonObject.getInt("id");
            String name = jsonObject.getString("name");
            JSONObject jsonObject_interval_months = jsonObject.getJSONObject("interval_month");
            JSONObject jsonObject_a_month = jsonObject_interval_months.getJSONObject("1");
            JSONObject jsonObject_plan_a_month = jsonObject_a_month.getJSONObject("plan");
            int planA = jsonObject_plan_a_month.getInt("id");
            JSONObject jsonObject_amount_in_cents_a = jsonObject_plan_a_month.getJSONObject("amount_in_cents");
            long amountA = jsonObject_amount_in_cents_a.getLong("usd");
            // Here save_label is read from the interval entry, not from the plan object as in the
            // Regular group above.
            String saveA = jsonObject_a_month.has("save_label") ? jsonObject_a_month.getString("save_label") : "";

            productInfo = new ProductInfo(Integer.toString(planA), amountA, 1, saveA, Integer.toString(id), name);
            productInfos.add(productInfo);


            JSONObject jsonObject_a_year = jsonObject_interval_months.getJSONObject("12");
            JSONObject jsonObject_plan_a_year = jsonObject_a_year.getJSONObject("plan");
            int planY = jsonObject_plan_a_year.getInt("id");
            JSONObject jsonObject_amount_in_cents_y = jsonObject_plan_a_year.getJSONObject("amount_in_cents");
            long amountY = jsonObject_amount_in_cents_y.getLong("usd");
            String saveY = jsonObject_a_year.has("save_label") ? jsonObject_a_year.getString("save_label") : "";

            productInfo = new ProductInfo(Integer.toString(planY), amountY, 12, saveY, Integer.toString(id), name);
            productInfos.add(productInfo);

            // The callback gets the current products first and the Regular products second, each
            // list ordered as the "1" entry, then the "12" entry.
            if (onResultObjects2 != null)
                onResultObjects2.onResult(true, productInfos, productRegularInfos);
        } catch (JSONException e) {
            e.printStackTrace();
            if (onResultObjects2 != null) onResultObjects2.onResult(false, null, null);
        }
    }

    /**
     * The reply is a top-level JSON array, not wrapped in "data" like the library endpoints.
     */
    public void getApps(final OnResultObjects onResultObjects){
        this.httpHelper.RequestGet(getServerAddr() + "/apps-android", new HttpHelper.OnResult() {
            @Override
            public void onResult(String rawstring) {
                try {
                    JSONArray jsonDatas = new JSONArray(rawstring);
                    if (jsonDatas != null) {
                        ArrayList<Object> resultObjects = new ArrayList<>();

                        for (int i = 0; i < jsonDatas.length(); i++) {
                            JSONObject jsonData = jsonDatas.getJSONObject(i);
                            // is_active and tab_group are passed as raw ints. The sixth argument
                            // is the constant 0, not a value read from the reply.
                            AppInfo appInfo = new AppInfo(jsonData.getInt("id"), jsonData.getString("name"), jsonData.getString("app_id"), jsonData.getString("icon"), jsonData.getInt("is_active"), 0, jsonData.getInt("tab_group"));

                            resultObjects.add(appInfo);
                        }

                        if(onResultObjects!=null) onResultObjects.onResult(true,resultObjects);
                    } else {
                        if(onResultObjects!=null) onResultObjects.onResult(true,new ArrayList<Object>());
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    if(onResultObjects!=null) onResultObjects.onResult(false,null);
                }
            }
        });
    }
}
