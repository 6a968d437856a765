/*
 * Records which processes were stopped and by which method in a SQLite table, and reads that
 * history back newest first. Writes are batched: addHistoryData queues items in memory, and a
 * worker thread later inserts the whole queue in one transaction. sSession marks a write
 * connection as in use. Both the flush and clearHistory wait on it through waitForDatabase before
 * opening their own connection.
 */
package com.ralnotro.taskmanager.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.ralnotro.taskmanager.Application;

import java.util.ArrayList;

public final class HistoryData extends SQLiteOpenHelper implements BaseColumns {
	
	/**
	 * Each METHOD_* value indexes a label in METHODS; for example, METHOD_FORCE_STOP 2 maps to
	 * "forced".
	 */
	public final static String[] METHODS = {"common", "shell", "forced"};
	public final static int METHOD_KILL_BACKGROUND = 0;
	public final static int METHOD_CONSOLE_SIGTERM = 1;
	public final static int METHOD_FORCE_STOP = 2;
	
	private HistoryData() {
		super(Application.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public void onCreate(SQLiteDatabase session) {
		session.execSQL(
			"CREATE TABLE " + TABLE_HISTORY + " ("
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ DATE + " LONG,"
			+ PROCESS_NAME + " TEXT,"
			+ METHOD + " INTEGER"
			+ ");");
	}
	
	public void onUpgrade(SQLiteDatabase session, int oldVersion, int newVersion) {
	}
	
	/**
	 * Spins until sSession is null or WAIT_TIMEOUT has elapsed. The result is judged by elapsed
	 * time, so a release right at the limit still returns false.
	 */
	private static boolean waitForDatabase() {
		long start = System.currentTimeMillis();
		while (sSession != null
				&& (System.currentTimeMillis() - start) < WAIT_TIMEOUT) { }
		if ((System.currentTimeMillis() - start) < WAIT_TIMEOUT) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Opens a new helper on each call and returns a cursor over all rows, latest date first. The
	 * caller must close the cursor.
	 */
	public static Cursor getHistory() {
		HistoryData db = new HistoryData();
		SQLiteDatabase session = db.getReadableDatabase();
		
		return session.query(
			TABLE_HISTORY, 
			new String[] {
				_ID, 
				DATE, 
				PROCESS_NAME, 
				METHOD
			}, 
			null, 
			null, 
			null, 
			null, 
			DATE + " DESC");
	}
	
	/**
	 * A worker thread starts only when no other one has yet to take the queue. It waits until the
	 * queue size stays the same across one 500 ms sleep, then flushes the whole queue once and
	 * exits.
	 */
	public static void addHistoryData(long date, String processName, int method) {
		synchronized (sHistoryQueue) {
			sHistoryQueue.add(new HistoryItem(date, processName, method));
		}
		
		if (sHistoryThread == null) {
			sHistoryThread = new Thread("HistoryThread") {
				@Override
				public void run() {
			    	int countItems = 0;
			        
			    	while (true) {
				    	try {
							// Each pass sleeps 500 ms. An interrupt ends the worker without
							// flushing.
							Thread.sleep(500);
						} catch (Exception e) {
							break;
						}
				    	
				    	int newCountItems;
				    	
				    	synchronized (sHistoryQueue) {
				    		newCountItems = sHistoryQueue.size();
				    	}
				    	
				    	// A changed size means entries are still arriving, so the worker keeps
				    	// waiting. With a single entry, the first pass sees 1 against 0 and
				    	// continues, and the second pass sees 1 again and flushes after about one
				    	// second.
				    	if (newCountItems != countItems) {
				    		countItems = newCountItems;
				    		continue;
				    	}
				    	
				    	// The lock keeps clearHistory from taking sSession between the wait and here.
				    	if (waitForDatabase()) synchronized (HistoryData.class) {
				        	sSession = (new HistoryData()).getWritableDatabase();
				        	// All inserts share one transaction, which is marked successful only
				        	// after the queue has been cleared.
				        	sSession.beginTransaction();
				        	ContentValues values = new ContentValues();
				        	synchronized (sHistoryQueue) {
				        		for (int i = 0; i < sHistoryQueue.size(); i ++) {
				        			values.clear();
				        			HistoryItem item = sHistoryQueue.get(i);
				        			values.put(DATE, item.date);
				        			values.put(PROCESS_NAME, item.processName);
				        			values.put(METHOD, item.method);
				                	sSession.insert(TABLE_HISTORY, null, values);
				        		}
				        		sHistoryQueue.clear();
				        		// An entry added from here on starts a new worker.
				        		sHistoryThread = null;
				        	}
				        	sSession.setTransactionSuccessful();
							sSession.endTransaction();
							sSession.close();
							sSession = null;
				    	}
				    	
				    	break;
			    	}
			    	
			    	// Lets the next addHistoryData start a new worker, unless the flush did so and a
			    	// newer worker holds the field. If the wait timed out, queued items stay until then.
			    	if (sHistoryThread == this) {
			    		sHistoryThread = null;
			    	}
				}
			};
			
			sHistoryThread.start();
		}
	}
	
	/**
	 * Deletes every row but keeps the table. If the wait times out, nothing is deleted.
	 */
	public static synchronized void clearHistory() {
		if (waitForDatabase()) {
			sSession = (new HistoryData()).getWritableDatabase();
			sSession.execSQL("DELETE FROM " + TABLE_HISTORY);
			sSession.close();
			sSession = null;
		}
	}
	
	private final static class HistoryItem {
		
		public final long date;
		public final String processName;
		public final int method;
		
		public HistoryItem(long date, String processName, int method) {
			this.date = date;
			this.processName = processName;
			this.method = method;
		}
		
	}
	
	/**
	 * Non-null only while a flush or clear holds a write connection; waitForDatabase treats it as
	 * the busy flag.
	 */
	private static SQLiteDatabase sSession = null;
	
	public static Thread sHistoryThread = null;
	
	public final static ArrayList<HistoryItem> sHistoryQueue = new ArrayList<HistoryItem>();
	
	private final static String DATABASE_NAME = "history.db";
	private final static int DATABASE_VERSION = 1;
	
	private final static String TABLE_HISTORY = "history_table";
	private final static String DATE = "date";
	private final static String PROCESS_NAME = "process_name";
	private final static String METHOD = "method";
	
	/**
	 * Milliseconds waitForDatabase spins before giving up.
	 */
	private final static int WAIT_TIMEOUT = 10000;
	
}
