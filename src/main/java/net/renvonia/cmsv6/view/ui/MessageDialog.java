/*
 * Two-button confirmation dialog that routes its own button clicks to an optional callback and
 * then always dismisses itself. The int given at construction is stored untouched and handed back
 * through onConfirm, letting one callback tell apart several dialog purposes.
 */
package net.renvonia.cmsv6.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
    private OnDialogClick onDialogClick;
    /**
     * Values callers pass as dialogType; the constructor accepts any int.
     */
    public static final int DIALOG_RESTART = 1;
    public static final int DIALOG_UPDATE = 2;

    private Button btn_message_cancel;
    private Button btn_message_confirm;
    private TextView tv;
    private int type;

    public MessageDialog(Context context, int dialogType) {
        super(context, R.style.customDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.message_dialog_layout, null);
        tv = view.findViewById(R.id.tv_dialog_msg);
        type = dialogType;
        btn_message_cancel = (Button)view.findViewById(R.id.btn_message_cancel);
        btn_message_confirm = (Button)view.findViewById(R.id.btn_message_confirm);
        btn_message_cancel.setOnClickListener(this);
        btn_message_confirm.setOnClickListener(this);
        setContentView(view);
    }

    public void setTv(String text) {
        tv.setText(text);
    }

    public void setCancelTv(String text) {
        btn_message_cancel.setText(text);
    }

    public void setConfirmTv(String text) {
        btn_message_confirm.setText(text);
    }

    /**
     * Cancel calls onCancel and confirm calls onConfirm with the stored type; in both cases the
     * callback runs before dismiss, and clicks from any other view id are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_message_cancel:
                if (onDialogClick != null) {
                    onDialogClick.onCancel();
                }
                dismiss();
                return;
            case R.id.btn_message_confirm:
                if (onDialogClick != null) {
                    onDialogClick.onConfirm(type);
                }
                dismiss();
                return;
            default:
                return;
        }
    }

    /**
     * May be left unset or set to null, and clicks then only dismiss. The dialog stays cancelable,
     * so closing it with the back key skips onClick and neither callback fires.
     */
    public void setOnDialogClickListener(OnDialogClick listener) {
        onDialogClick = listener;
    }

    public interface OnDialogClick {
        void onCancel();

        void onConfirm(int type);
    }
}
