/*
 * show checks the calling looper and either makes the toast at once or posts the same code to the
 * main looper. Both showToast overloads go through show, and the resource form looks up its string
 * on the calling thread.
 */
package net.renvonia.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts, callable from any thread (off the UI thread they are posted to it).
 */
public class ToastUtil {

	public static void show(final Context context, final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void showToast(Context context, String text) {
		show(context, text);
	}

	public static void showToast(Context context, int resId) {
		show(context, context.getString(resId));
	}
}
