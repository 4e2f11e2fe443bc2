package com.calnenex.osdk.response;

import com.calnenex.http.HttpTransport;

/**
 * 版本号检查响应
 */
public final class VersionResponse extends BaseResponse {
	
	/**
	 * Compared part by part as numbers against the server value; "1.3.2" against "1.4.0" or
	 * "1.10.0" gives a negative result.
	 */
	private final String VERSION_NUMBER = "1.3.2";
	
	/** 服务端返回的版本号 **/
	private String serverVersion = "";

	/**
	 * 版本号比较结果，小于0：当前版本低于服务端版本，等于0：当前版本等于服务端版本，大于0：当前版本高于服务端版本
	 */
	private int versionCompareResult = 0;
	
	public VersionResponse(HttpTransport httpClient) {
		super(httpClient);
	}
	
	@Override
	public boolean checkResult() {
		// False while isValid holds for data or the server version, or while the local version
		// is below the server's.
		if(isValid(data) || isValid(serverVersion)) {
			return false;
		}
		if(versionCompareResult < 0) {
			return false;
		}
		return true;		
	}

	@Override
	public int getResponseCode() {
		if(isValid(data) || isValid(serverVersion)) {
			return 0;
		}
		return super.getResponseCode();
	}

	@Override
	public void process() {
		super.process();
		try {
			serverVersion = request("version", data);
			
			// A null server version throws inside compareTo; the catch then keeps the previous
			// result, initially 0. A part that is no number throws in parseInt, and the plain
			// String order stands.
			versionCompareResult = VERSION_NUMBER.compareTo(serverVersion);
			String[] local = VERSION_NUMBER.split("\\."), server = serverVersion.split("\\.");
			int result = 0;
			for (int i = 0; result == 0 && i < Math.max(local.length, server.length); i++) {
				result = Integer.compare(i < local.length ? Integer.parseInt(local[i]) : 0,
						i < server.length ? Integer.parseInt(server[i]) : 0);
			}
			versionCompareResult = result;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
