package com.calnenex.fps;

/**
 *    Tools for Array formatting
 */
public final class ArrayFormatter {
	/**
	 * @param buffer: the bytes collections that stored the data
	 * @param len: the length of the expected bytes that to be format <br/>
	 *        format style like: byte[3]={001,128,255,}, values are unsigned and
	 *        padded to three digits, a line break is inserted before every 255
	 */
	private static String formatBytes(byte[] buffer, int len) {
		String str = null;
		int offset = 0;
		// Returns null when len exceeds the buffer length; a zero or negative len gives an empty
		// list such as "byte[0]={}".
		if (offset + len <= buffer.length) {
			StringBuilder sb = new StringBuilder();
			sb.append("byte[" + len + "]={");		// "byte[16]={"

			int tp = 0;
			for (int i = 0; i < len; i++) {
				// Masking turns the signed byte into 0..255, e.g. (byte)-1 becomes 255.
				tp = buffer[offset + i] & 0x000000ff;
				if (tp == 0xff) {
					sb.append("\n");
				}
				
				// Pads to three digits: 7 prints as "007", 42 as "042", and 200 stays unchanged.
				if(tp>=0 && tp<10){
					sb.append("00");
				}else if(tp>=10 && tp<100){
                    sb.append("0");
                }
				
				// Every value, the last one included, is followed by a comma.
				sb.append(tp + ",");
			}
			sb.append("}");
			str = sb.toString();
		}
		return str;
	}
	
	/**
	 * Builds the same text as formatBytes, under the same length and null rule.
	 */
	private static String formatBytesSecond(byte[] buffer, int len) {
        String str = null;
        int offset = 0;
        if (offset + len <= buffer.length) {
            StringBuilder sb = new StringBuilder();
            sb.append("byte[" + len + "]={");       // "byte[16]={"

            int tp = 0;
            for (int i = 0; i < len; i++) {
                tp = buffer[offset + i] & 0x000000ff;
                if (tp == 0xff) {
                    sb.append("\n");
                }
                
                if(tp>=0 && tp<10){
                    sb.append("00");
                }else if(tp>=10 && tp<100){
                    sb.append("0");
                }
                
                sb.append(tp + ",");
            }
            sb.append("}");
            str = sb.toString();
        }
        return str;
    }
    
	/**
	 * @param buffer: the collection that stored the int data
	 * @param len:    the number of values to be format <br/>
	 *                format style like: int[3]={11,12,13,}
	 */
	private static String formatInts(int[] buffer, int len) {
		String str = null;
		int offset = 0;
		// Returns null when len exceeds the buffer length; values print unpadded and signed, e.g.
		// int[2]={-1,5,}.
		if (offset + len <= buffer.length) {
			StringBuilder sb = new StringBuilder();
			sb.append("int[" + len + "]={");						// "int[16]={"
			int tp = 0;
			for (int i = 0; i < len; i++) {
				tp = buffer[offset + i];
				sb.append(tp + ",");
			}
			sb.append("}");
			str = sb.toString();
		}
		return str;
	}
	
	/**
	 * Same output and null rule as formatInts.
	 */
	private static String formatIntsSecond(int[] buffer, int len) {
        String str = null;
        int offset = 0;
        if (offset + len <= buffer.length) {
            StringBuilder sb = new StringBuilder();
            sb.append("int[" + len + "]={");                        // "int[16]={"
            int tp = 0;
            for (int i = 0; i < len; i++) {
                tp = buffer[offset + i];
                sb.append(tp + ",");
            }
            sb.append("}");
            str = sb.toString();
        }
        return str;
    }
}
