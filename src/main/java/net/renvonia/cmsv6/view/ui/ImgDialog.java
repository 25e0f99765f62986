/*
 * Non-cancelable dialog with a title, a picture and two buttons, built from one inflated layout
 * whose views are looked up once in the constructor and kept in fields for the setters. Both
 * buttons report to the single listener the caller supplies, so the caller tells them apart by
 * view id and must dismiss the dialog itself, since nothing here does.
 */
package net.renvonia.cmsv6.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

public class ImgDialog extends Dialog {
    private Button btn_img_cancel;
    private Button btn_img_confirm;
    private ImageView iv_img_picture;
    private TextView tv;

    public ImgDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.customDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.img_dialog, null);
        tv = view.findViewById(R.id.tv_img_title);
        iv_img_picture = view.findViewById(R.id.iv_img_picture);
        btn_img_cancel = view.findViewById(R.id.btn_img_cancel);
        btn_img_confirm = view.findViewById(R.id.btn_img_confirm);
        btn_img_cancel.setOnClickListener(listener);
        btn_img_confirm.setOnClickListener(listener);
        setCancelable(false);//设置点击dialog以外时,不关闭dialog
        setContentView(view);
    }

    public void setTv(String text) {
        tv.setText(text);
    }

    /**
     * Exposes the picture view so callers can load images by means other than a resource id.
     */
    public ImageView getImageView() {
        return iv_img_picture;
    }

    public void setImage(int id) {
        iv_img_picture.setImageResource(id);
    }

    public void setButtonCancleText(String text) {
        btn_img_cancel.setText(text);
    }

    public void setButtonConfirmText(String text) {
        btn_img_confirm.setText(text);
    }

}
