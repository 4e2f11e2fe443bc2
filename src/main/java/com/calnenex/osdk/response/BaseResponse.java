/*
 * Parses the server reply held in getResponse().responseString into the data, code, msg and mark
 * fields, each fetched by request(key, json). statusCode comes from the numeric form of code.
 * checkResult passes only for 200. Subclasses call super.process() first and then read more keys
 * from the stored data field.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.HttpTransport;
import com.calnenex.http.RequestTask;
import com.calnenex.net.util.StringConverter;

/**
 *  信息响应基类
 */
@SuppressWarnings("UnusedDeclaration")
public class BaseResponse extends RequestTask {

	/** code键 **/
	public static final String CODE_KEY = "code";
	/** 返回信息键 **/
	public static final String MSG_KEY = "msg";
	/** mark键 **/
	public static final String MARK_KEY = "mark";
	/** data键 **/
	public static final String DATA_KEY = "data";

	/** 服务端返回的代码 **/
	protected String code;
	/** 服务端返回的数据信息 **/
	protected String data;
	/** 服务端返回的简单描述 **/
	protected String msg;
	/**返回 code 标准*/
	protected String mark;



	/** 响应编码 **/
	public int statusCode = 0;

	private String getCode() {
		return code;
	}

	private String getData() {
		return data;
	}

	private String getMsg() {
		return msg;
	}

	private String getMark() {
		return mark;
	}

	public BaseResponse(HttpTransport httpClient) {
		super(httpClient);
	}
	
	@Override
	public boolean checkResult() {
		// Passes only for 200 from the parse in process or a subclass mapping; the initial 0, or
		// any code that never parsed, fails.
		return (statusCode == 200) ;
	}

	@Override
	public void process() {
		// This local holds the whole reply and hides the data field, which gets only the value
		// under the "data" key.
		String data = getResponse().responseString;

		// 请求根数据
		try {
			// Each key is read in its own try block, so a missing or malformed key leaves only
			// that field unset and the later keys are still read.
			String data_str = request(DATA_KEY, data);
			if (!isValid(data_str)) {
				this.data = data_str;
			}
		} catch (Exception e) {
		}

		// 返回响应编码
		try {
			String code = request(CODE_KEY, data);
			if (!isValid(code)) {
				this.code = code;
				// code is stored before parsing, so a text code such as "SDK_6" stays in this.code
				// while parseInt throws, the catch swallows it, and statusCode keeps its earlier
				// value, 0 at first.
				statusCode = Integer.parseInt(this.code);
			}
		} catch (Exception e) {
		}

		// 返回数据信息
		try {
			String msg = request(MSG_KEY, data);
			if(!isValid(msg)) {
				this.msg = StringConverter.convert(msg);
			}
		} catch (Exception e) {
		}
		//返回 code 标准
		try {
			String mark = request(MARK_KEY, data);
			if(!isValid(mark)) {
				this.mark = mark;

			}
		} catch (Exception e) {
		}


	}




	@Override
	public String toString() {
		String className = getClass().getSimpleName();
		StringBuilder builder = new StringBuilder();

		builder.append("[ ");
		builder.append(className + "::");

		builder.append(" code:" + code + ",");
		builder.append(" data:" + data + ",");
		builder.append(" msg:" + msg + ",");
		builder.append(" mark:" + mark);

		builder.append(" ]");
		return builder.toString();
	}

}
