/*
 * Reads a license key from the app's manifest metadata or, failing that, from a private file, then
 * Base64-decodes and XXTEA-decrypts it. The plain text is split on "/" into an edition and a key,
 * which are kept here and passed to TrackingSession. loadLicense must run before the edition
 * checks, because edition stays null until a key parses. A free edition, or any failed check, logs
 * an error and ends the process.
 */
package com.longtailvideo.jwplayer.utils.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.longtailvideo.jwplayer.tracking.TrackingSession;
import com.longtailvideo.jwplayer.utils.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class LicenseManager {

	public static final String EDITION_ADS = "ads";
	public static final String EDITION_ENTERPRISE = "enterprise";
	public static final String EDITION_PRO = "pro";
	public static final String EDITION_FREE = "free";
	public static final String EDITION_PREMIUM = "premium";
	
	private static final String EMPTY_STRING = "";
	private static final String LICENSE_KEY_META_NAME = "JW_LICENSE_KEY";
	private static final String ERROR_INVALID_EDITION = "Invalid JW Player License Edition";
	private static final String ERROR_INVALID_KEY = "Invalid JW Player License Key";
	private static final String ERROR_EXPIRED_KEY = "Expired JW Player License Key";
	private static final String ERROR_KEY_NOT_FOUND = "JW Player License Key Not Found";
	private static final String LICENSE_FILE_NAME = "jw_license.txt";
	
	/**
	 * getInstance is not synchronized and keeps the Context from its first call; contexts passed
	 * later are ignored.
	 */
	private static LicenseManager instance = null;
	private final Context context;
	/**
	 * Null until parseLicenseKey finds a "/"; then it holds the text before the first "/".
	 */
	private String edition = null;
	
	private LicenseManager(Context context) {
		this.context = context;
	}

	public static LicenseManager getInstance(Context context) {
		if (instance == null) {
			instance = new LicenseManager(context);
		}
		return instance;
	}

	public void loadLicense()
	{
		String licenseKey = readLicenseKey(this.context);
		if (licenseKey != null) {
			parseLicenseKey(licenseKey);
		} else {
			Log.e(LICENSE_KEY_META_NAME, ERROR_KEY_NOT_FOUND);
		}
	}
	
	private String readLicenseKey(Context context)
	{
		Bundle bundle;
		String licenseKey = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			bundle = applicationInfo.metaData;
			if (bundle != null) {
				licenseKey = bundle.getString(LICENSE_KEY_META_NAME);
			}
			if (licenseKey == null)
			{
				try {
					FileInputStream stream = context.openFileInput(LICENSE_FILE_NAME);
					// At most 256 bytes are read, and positions the read leaves unfilled stay zero
					// inside the resulting string.
					byte b[] = new byte[256];
					stream.read(b);
					stream.close();
					licenseKey = new String(b);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (PackageManager.NameNotFoundException ee) {
			Logger.error(EMPTY_STRING, Logger.decrypt(EMPTY_STRING) + ee.getMessage());
		} catch (NullPointerException eee) {
			Logger.error(EMPTY_STRING, Logger.decrypt(EMPTY_STRING) + eee.getMessage());
		}
		return licenseKey;
	}
	
	private void parseLicenseKey(String key)
	{
		String k = EMPTY_STRING;
		try {
			byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
			k = new String(XxteaCipher.decrypt(keyBytes, EMPTY_STRING.getBytes()));
		} catch (Exception ee) {
			Logger.error(LICENSE_KEY_META_NAME, Logger.decrypt(EMPTY_STRING));
		}
		// A failed decryption leaves k empty, so it has no "/"; "/" alone splits to an empty
		// array. Both cases return here with edition still unset.
		if (!k.contains("/") || k.split("/").length <= 0) {
			Log.e(LICENSE_KEY_META_NAME, ERROR_INVALID_KEY);
			return;
		}
		// Example: "pro/abc" gives edition "pro" and key "abc", and any parts after the second are
		// ignored.
		String[] s = k.split("/");
		if (s.length >= 1) {
			edition = s[0];
			TrackingSession.getInstance().setLicenseType(edition);
			String licenseKey = s[1];
			TrackingSession.getInstance().setLicenseKey(licenseKey);
			// TrackingSession has already received the edition and key before a free edition ends
			// the process.
			if (edition.equalsIgnoreCase(EDITION_FREE)) {
				exitWithError(ERROR_INVALID_EDITION);
			}
		}
	}
	
	/**
	 * Returns true for enterprise or ads, ignoring case; any other edition, or none loaded, ends
	 * the process instead of returning false.
	 */
	public boolean isEnterpriseOrAds()
	{
		boolean isEntOrAds = false;
		if (edition != null && !edition.isEmpty() && (edition.equalsIgnoreCase(EDITION_ENTERPRISE) || edition.equalsIgnoreCase(EDITION_ADS))) {
			isEntOrAds = true;
		}else{
			exitWithError(ERROR_INVALID_EDITION);
		}
		return isEntOrAds;
	}
	
	/**
	 * Only ads passes here, so an enterprise license also ends the process.
	 */
	public boolean isAdsEdition()
	{
		boolean isAds = false;
		if (edition != null && !edition.isEmpty() && edition.equalsIgnoreCase(EDITION_ADS)) {
			isAds = true;
		}else{
			exitWithError(ERROR_INVALID_EDITION);
		}
		return isAds;
	}

	private void exitWithError(String error) {
		Log.e(LICENSE_KEY_META_NAME, error);
		// Ends the whole process, not just the player.
		System.exit(0);
	}
}
