/*
 * Turns strings into numbers, returning 0 for an empty string or unparseable text instead of
 * throwing. The short, int and long parsers print the NumberFormatException trace. The double,
 * float and boolean parsers catch any Exception silently. buildPath joins a root directory with
 * the record's formatted folder date.
 */
package com.calnenex.osdk;

import com.calnenex.data.DataUtil;
import com.calnenex.data.Record;

public final class ValueParser {
	/**
	 * No separator is added after rootDir, so rootDir must end with one. Only a trailing "/" is
	 * appended.
	 */
	private static String buildPath(Record record, String rootDir)
	{	
		return rootDir + DataUtil.formatDate(record.folder, 3) + "/";
	}
	
	public static short parseShort(String str) {
		short value=0;
		// The literal comes first, so a null str skips this test. It then reaches
		// Short.parseShort, throws NumberFormatException, and yields 0.
		if("".equals(str)) return 0;
		else
		try {
			// Text out of short range, such as "40000", throws NumberFormatException and returns
			// 0.
			value = Short.parseShort(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}		
		return value;
	}
	
	public static int parseInt(String str){
		int value=0;
		if("".equals(str)) return 0;
		else
		try {
			value = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}		
		return value;
	}
	
	public static long parseLong(String str) {
		long value=0;
		if("".equals(str)) return 0;
		else
		try {
			value = Long.parseLong(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}		
		return value;
	}
	
	private static  double parseDouble(String str){
		double value=0;
		if("".equals(str)) return 0;
		else
		try {
			// A null str makes Double.parseDouble throw NullPointerException, which the catch of
			// Exception turns into 0.
			value = Double.parseDouble(str);
		} catch (Exception e) {
			value = 0;
		}	
		return value;
	}
	
	private static float parseFloat(String str){
		float value=0;
		if("".equals(str)) return 0;
		else
		try {
			value = Float.parseFloat(str);
		} catch (Exception e) {
			value = 0;
		}		
		return value;
	}
	
	private static boolean parseBoolean(String str){
		boolean value=false;
		if("".equals(str)) return false;
		else
		try {
			// Boolean.parseBoolean does not throw. Anything other than "true", in any letter case,
			// gives false.
			value = Boolean.parseBoolean(str);
		} catch (Exception e) {
			value = false;
		}		
		return value;
	}
	
}
