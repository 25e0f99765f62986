/*
 * Single-method listener that is handed the Android View that was clicked.
 */
package net.renvonia.cmsv6.impl;

import android.view.View;

public interface CallBack {
    void click(View view);
}
