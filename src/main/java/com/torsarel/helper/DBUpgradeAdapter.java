/*
 * Runs a given list of SQL statements against "database.db" by opening it with a raised version
 * number, which makes SQLiteOpenHelper call onUpgrade.
 */
package com.torsarel.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBUpgradeAdapter extends SQLiteOpenHelper {
	
	private ArrayList<String> createqueries = new ArrayList<String>();
	public DBUpgradeAdapter(Context context, int version, ArrayList<String> queries) {
		super(context, "database.db" , null, version);
		// Copied, so later changes to the caller's list do not alter the statements that run.
		this.createqueries = new ArrayList<String>(queries);
		// opening the database runs onUpgrade when the version was raised
		getWritableDatabase();
	}
	/**
	 * A database created fresh through this helper gets no tables from it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Runs each stored statement in list order, whatever the old and new version numbers are. All
	 * of them run inside one transaction that is marked successful only after the last statement.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		for(int j=0;j<createqueries.size();j++){
			db.execSQL(createqueries.get(j));
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

}
