/*
 * Sends one HTTP POST on a background thread and hands the outcome to the caller's listener on the
 * main thread. doInBackground posts the holder's URL and optional entity through the shared client
 * from AsyncHttpClient. It then buffers the body, saves the client's cookies, and wraps either the
 * entity or an exception with the listener in an OutputHolder. onPostExecute then calls the
 * matching onResponseReceived overload. A cancelled task produces no callback.
 */
package net.renvonia.common.http;

import android.os.AsyncTask;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;

public class AsyncHttpSender extends AsyncTask<InputHolder, Void, OutputHolder> {

	private static final Logger logger = LoggerFactory.getLogger(); 

	protected OutputHolder doInBackground(InputHolder... holders) {
		// Only the first holder is sent; any others passed to execute are ignored.
		InputHolder holder=holders[0];
		HttpClient client=null;
		try {
			HttpPost request=new HttpPost(holder.getUrl());
			if(holder.getEntity()!=null) {
				request.setEntity(holder.getEntity());
			}
			client=AsyncHttpClient.getClient();
			HttpResponse httpResponse=client.execute(request);
			StatusLine statusLine=httpResponse.getStatusLine();
			// A task cancelled while the request ran returns null and gets no callback.
			if(this.isCancelled()) {
				return null;
			}
	        // Any status of 300 or more, such as 404, becomes an HttpResponseException carrying
	        // that code and reason phrase. Cookies are not saved on this path.
	        if (statusLine.getStatusCode() >=300) {
	        	return new OutputHolder(new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase()),holder.getResponseListener());
	        }

			HttpEntity entity=httpResponse.getEntity();
			try {
				if (entity!=null) {
					// Reads the whole body into memory so the listener can read it later on the
					// main thread. If this fails, the unbuffered entity is passed on.
					entity=new BufferedHttpEntity(entity);
				}			
			} catch (Exception e) {
				logger.debug(e.getMessage()+e);
			}
			// The cast needs the shared client to be an AbstractHttpClient.
			AsyncHttpClient.saveCookieStore(((AbstractHttpClient)client).getCookieStore());
			return new OutputHolder(entity,holder.getResponseListener());
		} catch (IllegalArgumentException e) {
			logger.debug(e.getMessage()+e);
			if(this.isCancelled()) {
				return null;
			}
        	return new OutputHolder(e,holder.getResponseListener());
		}  catch (ClientProtocolException e) {
			logger.debug(e.getMessage()+e);
			if(this.isCancelled()) {
				return null;
			}
        	return new OutputHolder(e,holder.getResponseListener());
		}  catch (IOException e) {
			logger.debug(e.getMessage()+e);
			if(this.isCancelled()) {
				return null;
			}
        	return new OutputHolder(e,holder.getResponseListener());
		}

	}

	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(OutputHolder result) {
		super.onPostExecute(result);
		// Cancelled tasks return null from doInBackground, so this check comes before result is
		// used.
		if(this.isCancelled()) {
			logger.debug("AsyncHttpSender.onPostExecute(): isCancelled() is true");
			return;
		}
		
		AsyncResponseListener listener=result.getResponseListener();
		HttpEntity entity=result.getResponse();
		Throwable exception=result.getException();
		// A response without an entity goes to the exception overload.
		if(entity!=null) {
			listener.onResponseReceived(entity);
		} else {
			listener.onResponseReceived(exception);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
