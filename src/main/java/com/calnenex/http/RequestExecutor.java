package com.calnenex.http;

public final class RequestExecutor {
	UploadClient client;

	public RequestExecutor(UploadClient uploadClient) {
		this.client = uploadClient;
	}

	/**
	 * A null response does nothing. process runs only when both a task and a response are
	 * present.
	 */
	public final void execute(String url, HttpRequest request, RequestTask task) throws Exception {
		HttpResponse response = client.upload(url, request.getParams(), request.cacheFile);
		if (response != null) {
			if (task != null) {
				if (response != null) {
					task.response = response;
					task.process();
				}
				return;
			}
			response.toString();
		}
	}
}
