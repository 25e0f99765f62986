/*
 * Non-cancelable dialog showing only a message line, set through setTv; since outside taps do not
 * close it, the caller has to dismiss it when the work it reports ends.
 */
package net.renvonia.cmsv6.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

public class ProgressDialog extends Dialog {

    private TextView tv;

    public ProgressDialog(Context context) {
        super(context, R.style.customDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog_layout, null);
        tv = view.findViewById(R.id.tv_progress_msg);
        setCancelable(false);//设置点击dialog以外时,不关闭dialog
        setContentView(view);
    }

    public void setTv(String text) {
        tv.setText(text);
    }

}
