/*
 * Non-cancelable dialog holding one text field for a stop time and two buttons that both report to
 * the caller's listener. The caller reads or fills the field and dismisses the dialog itself.
 */
package net.renvonia.cmsv6.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.icarvisions.iCarView.R;

public class SettingStopTimeDialog extends Dialog {
    private Button btn_setting_stop_time_cancel;
    private Button btn_setting_stop_time_confirm;
    private EditText et_setting_stop_time_value;

    public SettingStopTimeDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.customDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_setting_stop_time, null);
        et_setting_stop_time_value = view.findViewById(R.id.et_setting_stop_time_value);
        btn_setting_stop_time_cancel = view.findViewById(R.id.btn_setting_stop_time_cancel);
        btn_setting_stop_time_confirm = view.findViewById(R.id.btn_setting_stop_time_confirm);
        btn_setting_stop_time_cancel.setOnClickListener(listener);
        btn_setting_stop_time_confirm.setOnClickListener(listener);
        setCancelable(false);
        setContentView(view);
    }

    /**
     * Returns the field text with surrounding whitespace removed, so blank input becomes an empty
     * string; no number check is made.
     */
    public String getSettingTime(){
        return et_setting_stop_time_value.getText().toString().trim();
    }

    public void setSettingTime(String strSettingTime){
        et_setting_stop_time_value.setText(strSettingTime);
    }

    /**
     * The int goes to the text view's resource overload, so it must be a string resource id; it is
     * not shown as a number.
     */
    public void setSettingTime(int resTime){
        et_setting_stop_time_value.setText(resTime);
    }
}
