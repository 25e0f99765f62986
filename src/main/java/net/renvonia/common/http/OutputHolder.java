package net.renvonia.common.http;

import org.apache.http.HttpEntity;

/**
 * The result of one request: either the (buffered) response body or the exception, plus the
 * listener that receives it.
 */
public class OutputHolder {

	private HttpEntity response;
	private Throwable exception;
	private final AsyncResponseListener responseListener;

	public OutputHolder(HttpEntity response, AsyncResponseListener responseListener) {
		this.response = response;
		this.responseListener = responseListener;
	}

	public OutputHolder(Throwable exception, AsyncResponseListener responseListener) {
		this.exception = exception;
		this.responseListener = responseListener;
	}

	public HttpEntity getResponse() {
		return response;
	}

	public Throwable getException() {
		return exception;
	}

	public AsyncResponseListener getResponseListener() {
		return responseListener;
	}
}
