/*
 * Stores the app's data in SQLite using three tables: a sensor event log, the list of registered
 * sensors, and a one-row tutorial flag. The base helper builds the schema on first open through
 * onCreate, and onUpgrade wipes and rebuilds it. Writers use the writable database and readers use
 * the readable one. Sensors in the list are matched by address. The flag always lives in the row
 * with id_ 1, so mInsertTutorialSkip must run before mUpdateTutorialSkip can change anything.
 */
package com.talvovex.carebell;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SensorDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_TUTORIAL_SKIP = "tutorial_skip";
	private static final String TUTORIAL_COLUMN_ST = "st_";
	
	/**
	 * Table and column names are shared by the schema and by every query below. Changing one
	 * affects only databases created or rebuilt afterwards.
	 */
	private static final String DATABASE_SENSOR_LOG_NAME = "sensor_log";
	private static final String DATABASE_SENSOR_LIST_NAME = "sensor_list";
	private static final String KEY_SENSOR_NAME = "name";
	private static final String KEY_SENSOR_ADDRESS = "address";
	private static final String KEY_SENSOR_SENSITIVITY = "sensitivity";
	private static final String KEY_SENSOR_TIME = "time";

	public SensorDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuilder query = new StringBuilder();
		// sensor_log keeps name, address, an integer state, and text date and time columns.
		query.append("create table ").append(DATABASE_SENSOR_LOG_NAME)
		.append(" (_id").append(" integer primary key autoincrement")
		.append(",").append(KEY_SENSOR_NAME).append(" text")
		.append(",").append(KEY_SENSOR_ADDRESS).append(" text")
		.append(",").append("state").append(" integer")
		.append(",").append("date").append(" text")
		.append(",").append(KEY_SENSOR_TIME).append(" text")
		.append(" );");
		//table 생성
		db.execSQL(query.toString());

		query = new StringBuilder();
		// Address has no unique constraint. insertSensor can therefore add the same address twice,
		// and updateSensor or deleteSensor then hit every matching row.
		query.append("create table ").append(DATABASE_SENSOR_LIST_NAME)
		.append(" (_id").append(" integer primary key autoincrement")
		.append(",").append(KEY_SENSOR_NAME).append(" text")
		.append(",").append(KEY_SENSOR_ADDRESS).append(" text")
		.append(",").append(KEY_SENSOR_SENSITIVITY).append(" integer")
		.append(",").append(KEY_SENSOR_TIME).append(" text")
		.append(" );");
		//table 생성
		db.execSQL(query.toString());

		query = new StringBuilder();
		// st_ is declared boolean, but SQLite has no boolean type and keeps a number, so
		// mGetTutorialSkip reads it back with getInt.
		query.append("create table ").append(DATABASE_TUTORIAL_SKIP)
		.append(" (id_ integer, ")
		.append(TUTORIAL_COLUMN_ST).append(" boolean);");
		//table 생성
		db.execSQL(query.toString());
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table, including a sensor table that onCreate here never creates, then
		// rebuilds. All events, sensors and the flag are lost on a version increase.
		db.execSQL("DROP TABLE IF EXISTS sensor");
		db.execSQL("DROP TABLE IF EXISTS sensor_log");
		db.execSQL("DROP TABLE IF EXISTS sensor_list");
		db.execSQL("DROP TABLE IF EXISTS tutorial_skip");
		onCreate(db);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// for tutorial_skip
	////////////////////////////////////////////////////////////////////////////////
	public void mInsertTutorialSkip() {
		SQLiteDatabase db = getWritableDatabase();
		
		if(db != null )
		{
			StringBuilder query = new StringBuilder();
			query.append("SELECT ").append(TUTORIAL_COLUMN_ST).append(" FROM ").append(DATABASE_TUTORIAL_SKIP)
			.append(" where id_=1");
			
			// Seeds the id_ 1 row with false only when none exists. Repeated calls leave one row
			// and keep any value already set.
			Cursor cursor = db.rawQuery(query.toString(), null);
			if(cursor.getCount() > 0 ){
				// exist
			}else{
				
				ContentValues contentValuesSkip = new ContentValues();
				contentValuesSkip.put("id_", 1);
				contentValuesSkip.put(TUTORIAL_COLUMN_ST, false);
				db.insert(DATABASE_TUTORIAL_SKIP, null, contentValuesSkip);				
			}
			cursor.close();
			
		}
	}
	
	public void mUpdateTutorialSkip(boolean skip) {
		SQLiteDatabase db = getWritableDatabase();
		if (db != null) {
			ContentValues contentValuesSkip = new ContentValues();
			contentValuesSkip.put(TUTORIAL_COLUMN_ST, skip);
			// Changes only an existing id_ 1 row. Without one, zero rows match and nothing is
			// stored.
			db.update(DATABASE_TUTORIAL_SKIP, contentValuesSkip, "id_=1", null);
		}
	}
	
	public boolean mGetTutorialSkip() {
		boolean skip = false;
		SQLiteDatabase db = getReadableDatabase();
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append(TUTORIAL_COLUMN_ST).append(" FROM ").append(DATABASE_TUTORIAL_SKIP)
		.append(" where id_=1");
		
		Cursor cursor = db.rawQuery(query.toString(), null);

		// If no id_ 1 row exists, the method returns false. Otherwise any stored value above 0,
		// such as 1 for true, yields true.
		if (cursor.moveToFirst()) {
			int result = cursor.getInt(cursor
					.getColumnIndex(TUTORIAL_COLUMN_ST));
			if (result > 0)
				skip = true;
			else
				skip = false;
		}
		cursor.close();
		
		return skip;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// for sensor_list
	////////////////////////////////////////////////////////////////////////////////
	public void insertSensor(Sensor sensor) {
		SQLiteDatabase db = getWritableDatabase();
		if( db != null )
		{
			ContentValues addSensorLog = new ContentValues();
			addSensorLog.put(KEY_SENSOR_NAME, sensor.getName());
			addSensorLog.put(KEY_SENSOR_ADDRESS, sensor.getAddress());
			// The time column takes the registration date. SQLite assigns _id, and it is not
			// written back to the Sensor.
			addSensorLog.put(KEY_SENSOR_SENSITIVITY, sensor.getSensitivity());
			addSensorLog.put(KEY_SENSOR_TIME, sensor.getRegDate());
			db.insert(DATABASE_SENSOR_LIST_NAME, null, addSensorLog);
		}
		
	}

	public void updateSensor(Sensor sensor) {
		SQLiteDatabase db = getWritableDatabase();
		if( db != null )
		{
			ContentValues addSensor = new ContentValues();
			addSensor.put(KEY_SENSOR_NAME, sensor.getName());
			addSensor.put(KEY_SENSOR_SENSITIVITY, sensor.getSensitivity());
			// Address is only the lookup key. Name and sensitivity change, while the stored time
			// stays as inserted.
			db.update(DATABASE_SENSOR_LIST_NAME, addSensor, KEY_SENSOR_ADDRESS+"= ?", new String[]{sensor.getAddress()});
		}
	}
	
	public void deleteSensor(Sensor sensor)
	{
		SQLiteDatabase db = getWritableDatabase();
		if( db != null )
		{
			db.delete(DATABASE_SENSOR_LIST_NAME, KEY_SENSOR_ADDRESS+"= ?", new String[]{sensor.getAddress()});
		}
	}

	public ArrayList<Sensor> getAllSensors() {
		ArrayList<Sensor> sensors = new ArrayList<Sensor>();
		// Select All Query
		SQLiteDatabase db = getReadableDatabase();
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM ").append(DATABASE_SENSOR_LIST_NAME);
		
		// There is no ORDER BY, so rows come back in SQLite's default order. An empty table gives
		// an empty list.
		Cursor cursor = db.rawQuery(query.toString(), null);

		if (cursor.moveToFirst()) {
			do {
				Sensor sensor = new Sensor();
				sensor.setName(cursor.getString(cursor.getColumnIndex(KEY_SENSOR_NAME)));
				sensor.setAddress(cursor.getString(cursor.getColumnIndex(KEY_SENSOR_ADDRESS)));
				sensor.setSensitivity(cursor.getInt(cursor.getColumnIndex(KEY_SENSOR_SENSITIVITY)));
				sensor.setRegDate(cursor.getString(cursor.getColumnIndex(KEY_SENSOR_TIME)));
				// Adding sensor to list
				sensors.add(sensor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return sensors;
	}
}
