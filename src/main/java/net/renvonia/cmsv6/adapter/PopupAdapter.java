package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.impl.CallBack;
import net.renvonia.cmsv6.model.UserInfo;

/**
 * Rows of the login history popup. Each row is the TextView tv_account showing the account name;
 * its tag is the row position as an Integer and its click goes to CallBack.click(tv_account).
 */
public class PopupAdapter extends AppBaseAdapter<UserInfo> implements View.OnClickListener {

    private CallBack callBack;

    public PopupAdapter(Context context, List<UserInfo> list, CallBack callBack) {
        super(context, list);
        this.callBack = callBack;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_item, parent, false);
        }
        TextView tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
        tvAccount.setText(list.get(position).getName());
        tvAccount.setTag(Integer.valueOf(position));
        tvAccount.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        callBack.click(v);
    }
}
