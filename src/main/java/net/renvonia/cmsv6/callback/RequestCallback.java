package net.renvonia.cmsv6.callback;

/**
 * Receives the response text on success, or an error message otherwise.
 */
public interface RequestCallback {
    void onSuccess(String str);

    void onError(String errorMsg);
}
