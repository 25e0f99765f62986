package net.renvonia.common.http;

import org.apache.http.HttpEntity;

/**
 * What AsyncHttpSender needs for one request: the URL, an optional body and the listener.
 */
public class InputHolder {

	private final String url;
	private final HttpEntity entity;
	private final AsyncResponseListener responseListener;

	public InputHolder(String url, HttpEntity entity, AsyncResponseListener responseListener) {
		this.url = url;
		this.entity = entity;
		this.responseListener = responseListener;
	}

	public String getUrl() {
		return url;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public AsyncResponseListener getResponseListener() {
		return responseListener;
	}
}
