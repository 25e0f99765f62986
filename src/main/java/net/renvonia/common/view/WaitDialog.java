package net.renvonia.common.view;

import android.app.Dialog;
import android.content.Context;

import com.icarvisions.iCarView.R;

/**
 * Wait indicator shown while a request or search runs. The back key asks the WaitCancelListener
 * first; unless it returns true (handled), the dialog closes itself.
 */
public class WaitDialog extends Dialog {

	public interface WaitCancelListener {
		/**
		 * @return true if the listener handled the cancel and the dialog must stay open
		 */
		boolean onWaitCancel();
	}

	private WaitCancelListener mListener;

	public WaitDialog(Context context, WaitCancelListener listener) {
		super(context, R.style.customDialog);
		mListener = listener;
		setContentView(R.layout.wait_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void onBackPressed() {
		if (mListener == null || !mListener.onWaitCancel()) {
			cancel();
		}
	}
}
