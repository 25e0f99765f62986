package net.renvonia.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtil {

	/**
	 * Shows a message with an OK button. With finishActivity, closing the dialog (OK or back)
	 * finishes the activity.
	 */
	public static AlertDialog showDialog(final Activity activity, int titleResId, int messageResId,
			final boolean finishActivity) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (finishActivity) {
					activity.finish();
				}
			}
		});
		dialog.show();
		return dialog;
	}
}
