/*
 * Keeps recordings and their markers in a SQLite database with two tables, rec and markers, whose
 * rows are linked by markers.idRec. The constructor opens one writable connection in a static
 * field that every instance shares. Each query method calls ensureOpen first, so it works again
 * after close. Methods that return a Cursor leave it open for the caller to close; the count and
 * check helpers close their own.
 */
package it.Ale.eventsRecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EventsDatabase extends SQLiteOpenHelper {
	
	public static String databaseName = "events";
	private static int version = 1;
	
	/**
	 * Static, so closing through any instance closes it for all instances until the next
	 * ensureOpen reopens it.
	 */
	private static SQLiteDatabase database;
	
	private final String createRecTableSql =    "CREATE TABLE IF NOT EXISTS rec (_id integer primary key autoincrement, " +
    	"nome varchar(100) not null, " +
    	"durata varchar(50), " +
    	"data date, " +
    	"luogo varchar(50));" + 
    	" ";
    
    private final String createMarkersTableSql =     "CREATE TABLE IF NOT EXISTS markers (_id integer primary key autoincrement, " +
	"idRec integer not null, " +
	"nome varchar(200) , " +
	"msec bigint not null);" + 
	" ";
    
    public final String recTable = "rec";
    public String tableToDrop;
    public final String markersTable = "markers";
	
	public EventsDatabase(Context context) {
		super(context, databaseName, null, version);
		database = getWritableDatabase();
	}
	
	public void ensureOpen(){
	    if(!database.isOpen())
	    {
			database = getWritableDatabase();
	    }
	}
	
	public int countRecordings(){
		Cursor cursor = getAllRecordings();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public int countMarkers(String recId){
		Cursor cursor = getMarkers(recId);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public Cursor getRecordingNames(){
    	ensureOpen();
		String[] columns = {"_id", "nome"};
        return database.query(recTable, columns, null, null, null, null, null);
	}
	
	/**
	 * Uses the default pattern of the default locale, so the same moment is formatted differently
	 * on devices with different locales.
	 */
	public String currentDate(){
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		String date = dateFormat.format(calendar.getTime());
		return date;
	}
	
	@Override
	public void close(){
		if(database != null){
			if(database.isOpen()){
				database.close();
			}
		}
	}
	
    @Override
	public void onCreate(SQLiteDatabase db) {
			try{
		    	
		    	db.execSQL(createRecTableSql);
		    	db.execSQL(createMarkersTableSql);
		
	        }
		    catch (SQLException e) {
		    	
		    }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {		
				// Drops the table named in tableToDrop and then runs onCreate, which recreates any
				// missing table; rows in a dropped table are lost.
				db.execSQL("DROP TABLE IF EXISTS " + tableToDrop);		
			} catch (SQLException e) {
				
			}
			
			onCreate(db);
	}
	
	public long insertRow(String table, ContentValues values){
		ensureOpen();
		return database.insert(table, null, values);	
	}
	
	public int deleteRows(String table, String whereClause){
		ensureOpen();
        return database.delete(table, whereClause, null);
	}
	
	public Cursor getAllRecordings(){
		ensureOpen();
		return database.query(recTable, null, null, null, null, null, null);
	}
	
	public Cursor getRecordingsNewestFirst(){
		ensureOpen();
		return database.query(recTable, null, null, null, null, null, "_id DESC");
	}
	
	public boolean recordingExists(String recName){
		ensureOpen();
		Cursor cursor = database.query(recTable, null, "nome = ?", new String[]{recName}, null, null, null);
		boolean exists = false;
		// True only for exactly one match: a name stored twice gives false, just as a missing name
		// does.
		if(cursor.getCount() == 1)exists = true;
		cursor.close();
    	return exists;
    }
	
	public Cursor getRecordingsExceptLast(){
		ensureOpen();
		// On an empty table the subquery yields NULL and the != test is never true, so no rows
		// come back.
		return database.rawQuery("SELECT * FROM rec WHERE _id != (SELECT max(_id) from rec) ORDER BY _id DESC", null);
	}
	
	public Cursor getMarkers(String recId){
		ensureOpen();
		// recId is joined into the clause as text, and markers come back ordered by their time
		// offset msec.
		return database.query(markersTable, null, "idRec=" + recId, null, null, null, "msec");
	}

	public int updateRow(String table, long id, ContentValues values){
		ensureOpen();
        return  database.update(table, values, "_id=" + id, null);
	}
	
	public int clearTable(String table){
		ensureOpen();
		return database.delete(table, null, null);	
	}
	
	public int nextRecordingId(){
		ensureOpen();
		Cursor cursor = database.rawQuery("SELECT _id FROM rec ORDER BY _id DESC LIMIT 1", null);
		
		int id = 0;
		while (cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
    	cursor.close();
    	
		// Newest _id plus one: ids 3 and 7 give 8, and an empty rec table leaves id at 0 and gives
		// 1.
		return ++id;	
	}
	
	public boolean hasMoreThanNineRecords(){
		Cursor cursor = getAllRecordings();
		int lastId = 0;
		
		// Uses the _id of the last row the unordered query returns, not the row count. If that row
		// has _id 12 the answer is true even with only two rows, while nine rows numbered 1 to 9
		// give false.
		if (cursor.moveToLast()){
			lastId = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		
		if (lastId > 9){
			return true;
		}else {
			return false;
		}
	}
	

}
