/*
 * Sets up application-wide state and shared services for one build out of a family of subject
 * apps. On process start it records the installed version name, creates the communication,
 * database and data helpers, and applies schema changes for each version newer than the last one
 * run. It then picks the department and subject from the package name, ending the process for any
 * package it does not know. Other screens reach the helpers through the getters and read the
 * static subjectInfo and departmentInfo set here. Preference counters feed the rate-app dialog,
 * and the class also lazily builds an analytics tracker and preloads an interstitial ad.
 */
package com.torsarel.subject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.helper.CommHelper;
import com.torsarel.helper.DBChangeQuery;
import com.torsarel.helper.DBHelper;
import com.torsarel.helper.DataHelper;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class MainApplication extends MultiDexApplication {

    /**
     * processRateDialog passes true here when the rate-now button is pressed and false for either
     * postpone button.
     */
    public interface OnResult {
        void onResult(boolean isInstalled);
    }

    public final static String PREF_NAME = "Brightstorm";
    public final static String PREF_ACCOUNT_NAME = "Brightstorm::Account";
    public static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Set in onCreate from getPackageName() and null before that; it selects the subject in the
     * chain below.
     */
    public static String PACKPAGE_NAME;
    /**
     * Installed version name such as 1.2.3; it stays null if the package lookup fails, and
     * isNeedUpdate parses it.
     */
    public static String appversion;
    private CommHelper commHelper;
    private DBHelper dbHelper;
    private DataHelper dataHelper;

    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    /**
     * Process-wide flag set once the rate dialog has been shown, so the dialog appears at most
     * once per run even when the stored preferences allow it.
     */
    public static boolean rateThisApp = false;

    /**
     * Chosen by package name in onCreate and read statically elsewhere; null until onCreate has
     * run.
     */
    public static SubjectInfo subjectInfo;
    public static DepartmentInfo departmentInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appversion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PACKPAGE_NAME = getPackageName();
        SharedPreferences appPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Last database version saved in preferences, or 1 when none was saved; it is handed to
        // DBHelper.
        int oldDbVersion = appPref.getInt("db_version", 1);
        commHelper = new CommHelper(this);
        dbHelper = new DBHelper(this, oldDbVersion);
        dataHelper = new DataHelper(this);
        // Adds the columns of every version newer than the one that ran before. A fresh install
        // counts as older than 1.0.1.
        new DBChangeQuery(this).applyChanges(appPref.getString("app_version", "1.0.0"));
        // Stored only after the changes are applied, so the next start applies only versions after
        // this one; commit writes synchronously before the subject setup continues.
        appPref.edit().putString("app_version", appversion).commit();
        Log.e("PKG NAME", PACKPAGE_NAME);
        // Each known package maps to a fixed department id and subject id; the two ACT builds
        // share a name but differ in subject id (22 and 35).
        if ("com.torsarel.algebra".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(1, "Math");
            subjectInfo = new SubjectInfo(1, "Algebra", 1, "SRC");
        } else if ("com.torsarel.prealgebra".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(1, "Math");
            subjectInfo = new SubjectInfo(37, "Pre-Algebra", 1, "SRC");
        } else if ("com.torsarel.geometry".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(1, "Math");
            subjectInfo = new SubjectInfo(2, "Geometry", 1, "SRC");
        } else if ("com.torsarel.algebra2".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(1, "Math");
            subjectInfo = new SubjectInfo(3, "Algebra 2", 1, "SRC");
        } else if ("com.torsarel.trigonometry".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(1, "Math");
            subjectInfo = new SubjectInfo(4, "Trigonometry", 1, "SRC");
        } else if ("com.torsarel.precalculus".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(1, "Math");
            subjectInfo = new SubjectInfo(5, "Precalculus", 1, "SRC");
        } else if ("com.torsarel.calculus".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(1, "Math");
            subjectInfo = new SubjectInfo(6, "Calculus", 1, "SRC");

        } else if ("com.torsarel.biology".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(2, "Science");
            subjectInfo = new SubjectInfo(10, "Biology", 1, "SRC");
        } else if ("com.torsarel.chemistry".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(2, "Science");
            subjectInfo = new SubjectInfo(11, "Chemistry", 1, "SRC");
        } else if ("com.torsarel.physics".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(2, "Science");
            subjectInfo = new SubjectInfo(12, "Physics", 1, "SRC");

        } else if ("com.torsarel.grammar".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(3, "English");
            subjectInfo = new SubjectInfo(13, "Grammar", 1, "SRC");
        } else if ("com.torsarel.writing".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(3, "English");
            subjectInfo = new SubjectInfo(14, "Writing", 1, "SRC");
        } else if ("com.torsarel.literature".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(3, "English");
            subjectInfo = new SubjectInfo(15, "Literature", 1, "SRC");

        } else if ("com.torsarel.sat".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(21, "SAT", 1, "SRC");
        } else if ("com.torsarel.act".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(22, "ACT", 1, "SRC");
        } else if ("com.torsarel.actredbook".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(35, "ACT", 1, "SRC");
        } else if ("com.torsarel.apusgovernment".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(31, "AP US Government", 1, "SRC");
        } else if ("com.torsarel.apushistory".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(32, "AP US History", 1, "SRC");
        } else if ("com.torsarel.apbiology".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(33, "AP US Biology", 1, "SRC");
        } else if ("com.torsarel.apcalculus".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(34, "AP Calculus", 1, "SRC");
        } else if ("com.torsarel.collegecounseling".equals(PACKPAGE_NAME)) {
            departmentInfo = new DepartmentInfo(4, "Test Prep");
            subjectInfo = new SubjectInfo(36, "College Counseling", 1, "SRC");
        } else {
            // Any other package has no subject, so the process is killed rather than running with
            // subjectInfo still null.
            Log.e("LIB", "Non-exist Build Current literature");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        // The third-party SDKs and the first ad load start only once the subject is set.
        Branch.getAutoInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setupInterstitial();
    }

    public String getAppVersion() {
        return appversion;
    }

    public String getMixpanelToken() {
        return "YOUR_MIXPANEL_TOKEN";
    }

    public String getGcmSenderId() {
        return "YOUR_GCM_SENDER_ID";
    }

    public CommHelper getCommHelper() {
        return commHelper;
    }

    public DBHelper getDbHelper() {
        return dbHelper;
    }

    public DataHelper getDataHelper() {
        return dataHelper;
    }

    /**
     * Shows the rate dialog and returns true if every gate passes; false means nothing was shown.
     * The gates run in order: an activity is given, the dialog has not been shown this run, the
     * user has not already chosen to rate, at least three videos have played, and any postponement
     * date has passed. The saved date defaults to 0, the epoch, so without a postponement the last
     * gate always passes.
     */
    public boolean processRateDialog(final Activity activity, final OnResult onResult) {
        if(activity == null || rateThisApp) {return false;}

        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A local read of the stored preference, which only the rate-now button sets; it shadows
        // the static field of the same name.
        boolean rateThisApp = sharedPreferences.getBoolean("rateThisApp", false);
        if (rateThisApp) {return false; }

        int videoPlayCount = sharedPreferences.getInt("videoPlayCount", 0);
        if(videoPlayCount < 3) {return false;}

        long nextRateDateLong = sharedPreferences.getLong("nextRateDate", 0);
        Date nextRateDate = new Date(nextRateDateLong);
        if(nextRateDate.after(new Date())) {
            return false;
        }

        // Set before the dialog is built, so a second call in this process returns false even if
        // the user dismisses the dialog without choosing.
        MainApplication.rateThisApp = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rateourapp, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.button_rate_it_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                {
                    SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Saved permanently, so processRateDialog never shows the dialog again after
                    // this.
                    editor.putBoolean("rateThisApp", true);
                    editor.commit();
                }

                onResult.onResult(true);
            }
        });
        view.findViewById(R.id.button_remind_it_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    // The next eligible date is a week from now: tapped on the 1st, the dialog may
                    // return from the 8th.
                    c.add(Calendar.DATE, 7);

                    SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("nextRateDate", c.getTime().getTime());
                    editor.commit();
                }

                onResult.onResult(false);
            }
        });
        view.findViewById(R.id.button_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    // Postpones for 30 days rather than forever, so the dialog can come back after
                    // that.
                    c.add(Calendar.DATE, 30);

                    SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("nextRateDate", c.getTime().getTime());
                    editor.commit();
                }

                onResult.onResult(false);
            }
        });

        dialog.show();

        return true;
    }

    /**
     * Compares versions through getVersionNumber. It returns false when the local version is equal
     * or newer; otherwise it returns true only when the values divided by 1000 (major and minor
     * together) differ. Example: local 1.2.3 (1002003) against remote 1.2.9 (1002009) gives 1002
     * vs 1002, so false; against remote 1.3.0 (1003000) it gives 1002 < 1003, so true.
     */
    public boolean isNeedUpdate(String remoteVersion) {
        int localVersionNumber = getVersionNumber(appversion);
        int remoteVersionNumber = getVersionNumber(remoteVersion);

        if(localVersionNumber >= remoteVersionNumber) {
            return false;
        } else {
            int localMajorVersionNumber = localVersionNumber / 1000;
            int remoteMajorVersionNumber = remoteVersionNumber / 1000;

            if(localMajorVersionNumber < remoteMajorVersionNumber) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Packs a dotted version into one int as major*1,000,000 + minor*1,000 + patch, so 2.10.5
     * becomes 2010005. Missing parts count as 0, parts after the third are ignored, and each part
     * must be a plain integer or parseInt throws. A part of 1000 or more spills into the next
     * field.
     */
    private int getVersionNumber(String versionName) {
        String[] unitVersions = versionName.split("\\.");
        int versionNumber = 0;
        if(unitVersions.length >= 1) {
            versionNumber += Integer.parseInt(unitVersions[0])*1000*1000;
            if(unitVersions.length > 1) {
                versionNumber += Integer.parseInt(unitVersions[1])*1000;
            }
            if(unitVersions.length > 2) {
                versionNumber += Integer.parseInt(unitVersions[2]);
            }
        }
        return versionNumber;
    }

    /**
     * Reads the stored count and writes it back plus one; commit writes synchronously, so the next
     * read sees the new value.
     */
    public void incrementExecuteCount() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int executeCount = sharedPreferences.getInt("executeCount", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("executeCount", executeCount+1);
        editor.commit();
    }

    public int getExecuteCount() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("executeCount", 0);
    }
    /**
     * Same read-then-write pattern; this is the count processRateDialog requires to reach 3.
     */
    public void incrementVideoPlayCount() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int videoPlayCount = sharedPreferences.getInt("videoPlayCount", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("videoPlayCount", videoPlayCount+1);
        editor.commit();
    }


    /**
     * Uses reflection to read a public static field of the generated BuildConfig class by name.
     * Returns null if the class or field is missing or cannot be accessed.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        Object value = null;
        try {
            // The class name is built from the runtime package name, so BuildConfig must live in
            // that package.
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            value = field.get(null);
        } catch (ClassNotFoundException  e) {
            e.printStackTrace();
        } catch (NoSuchFieldException  e) {
            e.printStackTrace();
        } catch (IllegalAccessException  e) {
            e.printStackTrace();
        }
        return value;
    }

    private Tracker mTracker;


    /**
     * Creates the tracker on the first call using the tracking id from resources, then returns the
     * same instance; synchronized so that concurrent first calls cannot build two.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            Log.d("Analytics", "GET INSTANCE");
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Log.d("Analytics", "INSTANCE" + analytics);
            Log.d("Analytics", "NEW TRACKER!");
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
            Log.d("Analytics", "TRACKER" + mTracker);
        }
        return mTracker;
    }

    InterstitialAd mInterstitialAd;

    /**
     * Called from onCreate; it must run before requestNewInterstitial, which uses mInterstitialAd.
     */
    public void setupInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
        Log.v("ADMOB","NEW AD SET");
        requestNewInterstitial();
    }
    /**
     * Starts loading a new ad into the existing InterstitialAd, reusing the same ad unit.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
        Log.v("ADMOB","LOAD AD "+ mInterstitialAd.getAdUnitId() + " : " + mInterstitialAd.isLoaded());
    }


    /**
     * Null until setupInterstitial has run.
     */
    public InterstitialAd getInterstitial() {
        return mInterstitialAd;
    }

}
