/*
 * Reads and writes parking spots in the "spots" SQLite table through DatabaseHelper and is shared
 * as a process-wide singleton. Methods that return values get a database, query or update, then
 * close it before returning. The exception is getSpotsListViewCursor, whose open cursor is left
 * for the list adapter to read. Rows map to Spot objects using the column names in mAllColumns,
 * and every single-row call selects by a numeric _id.
 */
package com.bravefen.peekapark.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;

import com.bravefen.peekapark.db.DatabaseHelper;

public class SpotsProvider {
	
	private Context mContext;
	private DatabaseHelper mDbHelper;
	
	
	/* Columns array for result items */
	String[] mAllColumns = {
            "_id", "spot_name",
            "pic_uri", "longitude",
            "latitude", "accuracy" };
	
	/* Singelton instance */
	public static SpotsProvider sInstace = null;
	
	/**
	 * The Context passed on the first call is kept for the life of the process; later calls ignore
	 * theirs.
	 */
	public static SpotsProvider getInstace(Context context) {

        if (sInstace == null) {
            sInstace = new SpotsProvider(context);
        }
        return sInstace;

    }
	
	private SpotsProvider(Context context){
		mContext = context;
		mDbHelper = DatabaseHelper.getInstance(mContext);
	}
	
	


	public void close(){
	    mDbHelper.close();
	}

	public void insertNewSpot(String spotName, String picUriString, double longitude, double latitude, float accuracy) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("spot_name", spotName);
        cv.put("pic_uri", picUriString);
        cv.put("longitude", longitude);
        cv.put("latitude", latitude);
        cv.put("accuracy", accuracy);
        db.insert("spots", null, cv);
        db.close();
    }
	
	public Spot getSpot(int id){
	    SQLiteDatabase db = mDbHelper.getReadableDatabase();
	    Cursor cursor = db.query("spots", mAllColumns, "_id" + "=" + String.valueOf(id), null, null, null, null);
	    
	    Spot spot = null;
	    // Returns null when no row has this id, which NavigationActivity stores as the active
	    // spot.
	    if (cursor.moveToFirst()){
	        String spotName = cursor.getString(cursor.getColumnIndex("spot_name"));
	        Uri imgUri = Uri.parse(cursor.getString(cursor.getColumnIndex("pic_uri")));
	        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
	        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
	        float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
	        
	        spot = new Spot(id, spotName, imgUri, longitude, latitude, accuracy);
	    }
	    cursor.close();
	    db.close();
	    
	    return spot;
	}
	
	
	public boolean changeSpotLocation(int id, Location location){

        boolean reslt = false;
        if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            float accuracy = location.getAccuracy();
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("longitude", longitude);
            cv.put("latitude", latitude);
            cv.put("accuracy", accuracy);
            // Reports true whenever a location was given, even if no row has the id.
            db.update("spots", cv, "_id" + "="
                    + String.valueOf(id), null);
            db.close();
            
            reslt = true;
        }
        return reslt;
    }
	
	public int getLastSpotID(){
	    SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] columns = {"_id"};
        Cursor cursor = db.query("spots", columns, null, null, null, null, null);
        // Takes the _id of the last row in the query's result order; the query has no ORDER BY
        // clause.
        cursor.moveToLast();
        int lastRowId = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        db.close();
        
        return lastRowId;
	}
	
	public Cursor getSpotsListViewCursor(){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Lists only rows whose _id is greater than 1. The database stays open because the
        // returned cursor reads from it, and the caller must close the cursor.
        Cursor cursor = db.query("spots", mAllColumns, "_id> 1", null, null, null, null);
        // Writes every row of the cursor to the log.
        DatabaseUtils.dumpCursor(cursor);
        return cursor;
    }
	
    public void updateParkingSpot(int id, Spot newSpot){
        // Stores the name with its " (address)" suffix, so getAddress can recover the address
        // after reload.
        String name = newSpot.getNameWithAddress();
        Uri imgUri = newSpot.getImgUri();
        double longitude = newSpot.getLongitude();
        double latitude = newSpot.getLatitude();
        float accuracy = newSpot.getAccuracy();
        
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("spot_name", name);
        
        // An empty image URI leaves the stored pic_uri unchanged instead of clearing it.
        if (!imgUri.toString().isEmpty())
            cv.put("pic_uri", imgUri.toString());
        
        cv.put("longitude", longitude );
        cv.put("latitude", latitude);
        cv.put("accuracy", accuracy);
        db.update("spots", cv, "_id" + "=" + String.valueOf(id), null);
        db.close();
        
    }
    
    public void deleteParkingSpot(long rowId){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete("spots", "_id" + "=" + String.valueOf(rowId), null);
        db.close();

    }
		
}
