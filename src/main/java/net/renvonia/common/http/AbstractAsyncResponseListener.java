package net.renvonia.common.http;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Turns the response body into a JSONObject. onSuccess and onFailure run on the UI thread; the
 * listener keeps no state of its own, so one instance can serve many requests.
 */
public abstract class AbstractAsyncResponseListener implements AsyncResponseListener {

	@Override
	public void onResponseReceived(HttpEntity response) {
		JSONObject json;
		try {
			// The body is read as UTF-8 unless the response names its own charset.
			json = new JSONObject(EntityUtils.toString(response, "UTF-8"));
		} catch (Exception e) {
			// A body that cannot be read or is not a JSON object is a failure.
			onFailure(e);
			return;
		}
		onSuccess(json);
	}

	@Override
	public void onResponseReceived(Throwable error) {
		// A successful response without body arrives with a null error; subclasses always get
		// a non-null one.
		onFailure(error != null ? error : new Exception("empty response"));
	}

	protected void onSuccess(JSONObject response) {
	}

	protected void onFailure(Throwable error) {
	}
}
