/*
 * Receives a request's outcome: either the response text or an error message.
 */
package net.renvonia.cmsv6.callback;

public interface RequestCallback {
    void onSuccess(String response);

    void onError(String errorMsg);
}
