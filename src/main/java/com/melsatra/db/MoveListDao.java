/*
 * Reads and writes motion-detection records in one camera's SQLite table, opened through
 * MyDBOpenHelper. Each method opens the database, runs its statements and closes it again, so no
 * connection is held between calls. Range queries match records by their time column and deletes
 * match them by onlineid. The local autoincrement id only marks the order of insertion.
 */
package com.melsatra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belvenix.net.common.CameraMoveDetectInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MoveListDao {
	
	private SQLiteOpenHelper helper = null;
	private String tableName;
	private final String TAG = "MoveListDao";
	SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	public MoveListDao(Context context, String cameraid){
		helper = new MyDBOpenHelper(context, cameraid);
		// Copies the static table name right after this helper set it, so a helper made later for
		// another camera does not change which table this object uses.
		tableName = MyDBOpenHelper.tableName;
	}
	
	/**
	 * Inserts all records in one transaction and returns the onlineid of the last record, or 0 for
	 * an empty list. One ContentValues is reused, and each put replaces the previous record's
	 * value. If any insert throws, the exception is printed and the transaction is not marked
	 * successful, so none of the rows are kept.
	 */
	public long save(List<CameraMoveDetectInfo> infoList) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long topid = 0;
		db.beginTransaction();
		
		try{
			ContentValues values = new ContentValues();
			for(CameraMoveDetectInfo info : infoList) {
				values.put("time", info.getTime());
				values.put("onlineid", info.getId());
				Log.e("onlineid", "id: " + info.getId());
				values.put("captureuri", info.getCaptureUri());
				db.insert(tableName, null, values);
				topid = info.getId();
			}
			db.setTransactionSuccessful();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		Log.e(TAG, "" + topid);
		return topid;
	}
	
	public List<CameraMoveDetectInfo> query(long bottomId, int amount){
	
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns at most amount rows whose time is greater than bottomId. There is no ORDER BY,
		// so SQLite decides which rows come back and in what order.
		Cursor c = db.rawQuery("select * from " + tableName + " where time > ? limit " + amount, new String[]{String.valueOf(bottomId)});
		
		List<CameraMoveDetectInfo> infoList = new ArrayList<CameraMoveDetectInfo>();
		
		while(c.moveToNext()){
			
			CameraMoveDetectInfo info = new CameraMoveDetectInfo();
			info.setCaptureUri(c.getString(c.getColumnIndex("captureuri")));
			info.setTime(c.getLong(c.getColumnIndex("time")));
			info.setId(c.getLong(c.getColumnIndex("onlineid")));
			infoList.add(info);
		}
		c.close();
		db.close();
		return infoList;
		
	}
	
	public long getMaxOnlineId(){
		SQLiteDatabase db = helper.getReadableDatabase();
		// Reads the onlineid of the row with the highest local id, which is the row inserted last.
		// Returns 0 when the table is empty.
		Cursor cursor = db.rawQuery("select onlineid from " + tableName +" where id = (select max(id) from " + tableName +")", new String[]{});
		long id = 0;
		if(cursor.moveToFirst()){
			id = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return id;
	}
	
	/**
	 * Logs every column of the matching rows, deletes all rows with that onlineid, then queries
	 * again and logs any rows that still match.
	 */
	public void deleteByOnlineId(Long onlineid){
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// test
		Cursor c = db.query(tableName, null, "onlineid = ?", new String[]{String.valueOf(onlineid)}, null, null, null);
		while(c.moveToNext()){
			String[] columnNames = c.getColumnNames();
			for(String name : columnNames){
				Log.e(TAG, "before del " + name+ ": " + c.getString(c.getColumnIndex(name)));
			}
		}
		
		db.delete(tableName, "onlineid = ?", new String[]{String.valueOf(onlineid)} );
		
		// test
		Cursor c2 = db.query(tableName, null, "onlineid = ?", new String[]{String.valueOf(onlineid)}, null, null, null);
		while(c2.moveToNext()){
			String[] columnNames = c2.getColumnNames();
			for(String name : columnNames){
				Log.e(TAG, "before del " + name+ ": " + c2.getString(c2.getColumnIndex(name)));
			}
		}
		
		c.close();
		c2.close();
		db.close();
		
	}
	
	/**
	 * The range excludes starttime and includes endtime: with 1000 and 2000, a time of 1000 is not
	 * counted but a time of 2000 is.
	 */
	public int count(Long starttime, Long endtime){
		SQLiteDatabase db = helper.getReadableDatabase();
		int rt = 0;
		Cursor c = db.rawQuery("select count(*) from " + tableName + " where time > ? and time <= ?", new String[]{String.valueOf(starttime), String.valueOf(endtime)});
		if(c.moveToFirst()){
			rt = c.getInt(0);
		}
		c.close();
		db.close();
		return rt;
	}
	
	/**
	 * Uses the same range as count, so for the same bounds the list size matches count's result.
	 */
	public List<CameraMoveDetectInfo> getInfosFromLocal(Long starttime, Long endtime) {
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor c = db.rawQuery("select * from " + tableName + " where time > ? and time <= ?", new String[]{String.valueOf(starttime), String.valueOf(endtime)});
		
		List<CameraMoveDetectInfo> infoList = new ArrayList<CameraMoveDetectInfo>();
		
		while(c.moveToNext()){
			CameraMoveDetectInfo info = new CameraMoveDetectInfo();
			info.setTime(c.getLong(c.getColumnIndex("time")));
			info.setId(c.getLong(c.getColumnIndex("onlineid")));
			info.setCaptureUri(c.getString(c.getColumnIndex("captureuri")));
			infoList.add(info);
		}
		
		Log.e(TAG, "infolistSize: "+infoList.size());
		c.close();
		db.close();
		
		return infoList;
	}
}
