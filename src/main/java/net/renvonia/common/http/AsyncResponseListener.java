package net.renvonia.common.http;

import org.apache.http.HttpEntity;

/**
 * Receives the result of a request sent by AsyncHttpSender, on the UI thread.
 */
public interface AsyncResponseListener {

	/** The response body of a request answered with a status below 300. */
	void onResponseReceived(HttpEntity response);

	/** The error of a failed request; null for a successful response without body. */
	void onResponseReceived(Throwable error);
}
