/*
 * A Handler that holds its owner only weakly, so queued messages don't keep the owner alive;
 * getOwner returns null once the owner is collected.
 */
package net.renvonia.cmsv6.websocket;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return mOwner.get();
    }
}
