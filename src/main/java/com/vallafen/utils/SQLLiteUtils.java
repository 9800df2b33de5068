/*
 * Keeps a per-user history of viewed commodities in a local SQLite table. Each public method opens
 * its own helper, does one job and closes it. saveCommodityRecord either refreshes the timestamp
 * of an existing (userid, uniqueID) row or inserts a new one. getCommodityRecords reads a user's
 * rows back, newest first, as Commodity objects. The private helper creates the table and, when
 * the version rises, drops and recreates it, discarding all stored history.
 */
package com.vallafen.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallafen.model.Commodity;

import java.util.ArrayList;
import java.util.List;

public class SQLLiteUtils {
	
	private static final String DB_NAME = "gree.db";
	/**
	 * Raising this number makes onUpgrade drop the table, so every saved record is lost on that
	 * upgrade.
	 */
	private static final int DBASE_VERSION = 3;

	/**
	 * ts fills itself with local time on insert. The table has no unique constraint, so the
	 * one-row-per-user-and-item rule is kept only by saveCommodityRecord.
	 */
	private static final String DBASE_CREATE = "create table if not exists HistoryRecords"
			+ "(userid text, name text, xofferprice text, uniqueID text,partNumber text, ts TIMESTAMP default (datetime('now', 'localtime')))";// ts默认为插入时的本地时间

	public static void saveCommodityRecord(Context context, String uid,
			Commodity commodity) {
		DataBaseHelper helper = new DataBaseHelper(context, DB_NAME, null,
				DBASE_VERSION);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The count of matching rows decides between update and insert; a count query returns one
		// row even when nothing matches.
		Cursor cursor = db
				.rawQuery(
						"select count(0) from HistoryRecords where userid=? and uniqueID=?",
						new String[] { uid, commodity.getUniqueId() });
		if (cursor.moveToNext()) {
			int count = cursor.getInt(0);//获取第一列的值
			if (count > 0) {
				// Only the timestamp changes, so a re-viewed item moves to the top of the
				// newest-first list while its stored name and price stay as first saved.
				db.execSQL(
						"UPDATE HistoryRecords SET ts = datetime('now', 'localtime') WHERE userid=? and uniqueID=?",
						new String[] { uid, commodity.getUniqueId() });
			} else {
				db.execSQL(
						"INSERT INTO HistoryRecords(userid,name,xofferprice,uniqueID,partNumber) VALUES(?,?,?,?,?)",
						new Object[] { uid, commodity.getName(),
								commodity.getXofferprice(), commodity.getUniqueId(),commodity.getPartNumber()});
			}
		}
		cursor.close();
		helper.close();
	}

	public static List<Commodity> getCommodityRecords(Context context, String uid) {
		DataBaseHelper helper = new DataBaseHelper(context, DB_NAME, null,
				DBASE_VERSION);
		SQLiteDatabase db = helper.getReadableDatabase();
		List<Commodity> commList = new ArrayList<Commodity>();
		// ts desc puts the most recently saved or refreshed item first. A user with no rows gets
		// an empty list, not null.
		Cursor cursor = db.rawQuery(
				"SELECT * FROM HistoryRecords WHERE userid=? order by ts desc",
				new String[] { uid });
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String xofferprice = cursor.getString(cursor
					.getColumnIndex("xofferprice"));
			String uniqueID = cursor.getString(cursor
					.getColumnIndex("uniqueID"));
			String partNumber = cursor.getString(cursor.getColumnIndex("partNumber"));
			Commodity commodity = new Commodity();
			commodity.setName(name);
			commodity.setXofferprice(xofferprice);
			commodity.setUniqueId(uniqueID);
			commodity.setPartNumber(partNumber);
			commList.add(commodity);
		}
		cursor.close();
		helper.close();
		return commList;
	}

	private static class DataBaseHelper extends SQLiteOpenHelper {

		public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DBASE_CREATE);
		}

		/**
		 * Any version increase discards the old table rather than migrating it, then rebuilds it
		 * through onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS HistoryRecords");
			onCreate(db);
		}

	}
}
