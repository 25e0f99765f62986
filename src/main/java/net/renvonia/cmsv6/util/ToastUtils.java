/*
 * Forwards the context and text unchanged to the common ToastUtil.show.
 */
package net.renvonia.cmsv6.util;

import android.content.Context;

import net.renvonia.common.util.ToastUtil;

public class ToastUtils {

    public static void show(Context context, String text) {
        ToastUtil.show(context, text);
    }
}
