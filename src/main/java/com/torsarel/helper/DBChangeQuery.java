/*
 * Collects schema changes for each app version and, given the version the app last ran as, applies
 * every change newer than that. The constructor registers each version's SQL. applyChanges turns
 * version strings into comparable numbers with getVersionNumber and gathers the matching
 * statements in registration order. It then hands them to DBUpgradeAdapter under a database
 * version one higher than the one kept in the "Brightstorm" preferences, and stores that new
 * version afterwards.
 */
package com.torsarel.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torsarel.subject.MainApplication;

import java.util.ArrayList;

public class DBChangeQuery {
	private MainApplication app = null;
	/**
	 * Pairs a dotted version string with the SQL statements that bring the schema up to that
	 * version.
	 */
	class QueryInfo {
		public String version;
		public ArrayList<String> queries;
	}
	private ArrayList<QueryInfo> queryInfos;
	public DBChangeQuery(MainApplication app) {
		this.app = app;
		queryInfos = new ArrayList<QueryInfo>();
		// Statements run in registration order, so entries must be added oldest first.
		add_1_0_1();
		add_1_0_6();

	}
	
	private void add_1_0_1() {
		QueryInfo queryinfo = new QueryInfo();
		queryinfo.version = "1.0.1";
		queryinfo.queries = new ArrayList<String>();
		queryinfo.queries.add( "ALTER TABLE EpisodeT ADD COLUMN IsLocked integer default 0");
		queryInfos.add(queryinfo);
	}
	
	private void add_1_0_6() {
		QueryInfo queryinfo = new QueryInfo();
		queryinfo.version = "1.0.6";
		queryinfo.queries = new ArrayList<String>();
		queryinfo.queries.add( "ALTER TABLE AppsT ADD COLUMN TabGroup INTEGER default 0");
		queryInfos.add(queryinfo);
	}
	
	/**
	 * Returns true on every path. An unchanged version string, or no registered entries, skips all
	 * work. For example, prevVersion "1.0.1" gives 100000001, so only the 1.0.6 entry (100000006)
	 * is applied.
	 */
	public boolean applyChanges(String prevVersion) {
		if (MainApplication.appversion.compareTo(prevVersion) == 0 ||
			queryInfos.isEmpty())
			return true;
				
		long prevversion = getVersionNumber(prevVersion);
		Log.d("PREV VER",prevversion +"");
		ArrayList<String> queries = new ArrayList<String>();
		for(int i=0;i<queryInfos.size();i++) {
			QueryInfo queryinfo = queryInfos.get(i);
			if (queryinfo.queries==null || queryinfo.queries.isEmpty())
				continue;
			long version = getVersionNumber(queryinfo.version);
			Log.d("QUERY VER",version +"");
			if (version > prevversion) {
				for(int j=0;j<queryinfo.queries.size();j++) {
					queries.add(queryinfo.queries.get(j));
				}
			}
		}
		if (!queries.isEmpty()) {
			SharedPreferences pref = app.getSharedPreferences("Brightstorm", Context.MODE_PRIVATE);
			// The preference defaults to 1, so the first migration opens the database as version
			// 2, and each applied batch raises it by one.
			int dbversion = pref.getInt("db_version", 1) + 1;
			new DBUpgradeAdapter(app, dbversion, queries);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("db_version", dbversion);
			editor.commit();
		}
		return true;
	}

    /**
     * Weighs the first three dot-separated parts as major*100000000 + minor*10000 + patch, so
     * "1.0.6" becomes 100000006. Parts after the third are ignored, and a non-numeric part throws
     * NumberFormatException.
     */
    public static long getVersionNumber(String version){
        String[] versions = version.split("\\.");
        long num = 0;
        if (versions==null || versions.length < 1)
            return 0;
        else if (versions.length > 0)
            num = Long.parseLong(versions[0])  * 100000000;
        if (versions.length > 1)
            num = num + Long.parseLong(versions[1]) * 10000;
        if (versions.length > 2)
            num = num + Long.parseLong(versions[2]);
        return num;
    }
	
}
