/*
 * Holds the session token and a current record in memory, backed by a RecordStore built from the
 * Context. The constructor loads both from the store. setToken and saveRecord update memory first
 * and then persist. The public methods are synchronized on the instance, so token and record
 * access from different threads is serialized.
 */
package com.calnenex.osdk;

import android.content.Context;

import com.calnenex.data.EcgFileReader;
import com.calnenex.data.RecordStore;

import test.com.TestCallEcgActivity;

/**
 * Manages the authentication token and the current record.
 */
public final class SessionManager {
    public static final String STATUS_ZERO = "0";
    public static final String TYPE_0100	 = "0100";	
    public static final String TYPE_0902 = "0902";
    public static final String TYPE_0903 = "0903";
    public static final String TYPE_0200 = "0200";
    
    public static final String FLAG_ONE = "1";
    public static final String FLAG_TWO	 = "2";
    
	String token;
	RecordStore store;
	/**
	 * This is a single final instance filled by copyFrom. getRecord returns the same object each
	 * time, and callers see later saves through it.
	 */
	private final EcgFileReader currentRecord = new EcgFileReader();
        
	/**
	 * Creates a session manager
	 * 
	 * @param context 
	 *            the current Context
	 */
		public SessionManager(Context context) {
		store = new RecordStore(context);
		token = store.loadToken();
		
		EcgFileReader record = store.loadRecord();
		currentRecord.copyFrom(record);
	}

	private void reload() {
		token = store.loadToken();
		
		EcgFileReader record = store.loadRecord();
		currentRecord.copyFrom(record);
	}

	public synchronized void setToken(String token) {
		this.token = token;
		// The in-memory token changes before the stored one.
		store.saveToken(token);
	}

	public synchronized String getToken() {
		return token;
	}

	/**
	 * Clears the token only when a non-empty current token equals the argument. With "abc" stored,
	 * clearTokenIf("abc") sets it to "", while "xyz" or null leaves it alone. The nested setToken
	 * call works because synchronized locks are reentrant.
	 */
	private synchronized void clearTokenIf( String token ) {
		if ( token == null ) {
			return;
		}
		String oldToken = getToken();
		if ( ! oldToken.equals("") && oldToken.equals(token)) {
			setToken("");
		}
	}

	
	
	/**
	 * Clears the store and the current record.
	 */
	public synchronized void reset() {
		// Clears the persistent store first, then the in-memory record.
		store.clear();
		currentRecord.clear();
	}

	/**
	 * Saves the given values as the current record and persists them.
	 */
	public synchronized void saveRecord( String recordId, String createTime, String duration, String userId, String size, String heartRate,
			String state, String deviceId) {
		
		EcgFileReader record = new EcgFileReader();
		record.heartRate = heartRate;
		record.size = size;
		record.recordId = recordId;
		record.userId = userId;
		record.duration = duration;
		record.createTime = createTime;
		record.deviceId = deviceId;
		record.state = state;
		
		currentRecord.copyFrom(record);
		// The arguments are passed on in the same order as this method's parameters.
		store.saveRecord(recordId, createTime, duration, userId, size, heartRate, state, deviceId);
	}
	
	/**
	 * Returns the record.
	 */
	public synchronized EcgFileReader getRecord() {		
		return currentRecord;
	}
	
	public synchronized void removeRecord( String fileUniqueId ) {
		store.removeRecord(fileUniqueId);
	}
	
	public synchronized String getStoredValue(){
		return store.loadValue("");
	}

	public synchronized void setNotchMode( TestCallEcgActivity.NotchMode mode){
		store.saveNotchMode(mode);
	}
	
	public synchronized TestCallEcgActivity.NotchMode getNotchMode(){
		return store.loadNotchMode();
	}
}
