/*
 * Shows each alarm type child as a row with its name and a toggle, and writes each toggle change
 * straight back into that bean's check field. The list passed in therefore also holds the
 * selection state that other code reads later. Rows are recycled through a ViewHolder kept in the
 * view's tag.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.icarvisions.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.bean.AlarmTreeChild;

public class AlarmPushItemAdapter extends AppBaseAdapter<AlarmTreeChild> implements CompoundButton.OnCheckedChangeListener {

    public AlarmPushItemAdapter(Context pContext, List<AlarmTreeChild> pList) {
        super(pContext, pList);
    }

    @Override
    public View getItemView(final int position, View pConvertView, ViewGroup pParent) {
        ViewHolder holder = null;
        if (pConvertView == null) {
            pConvertView = inflater.inflate(R.layout.item_alarm_push_list_layout, pParent, false);
            holder = new ViewHolder(pConvertView);
            pConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) pConvertView.getTag();
        }

        AlarmTreeChild mChildBean = list.get(position);
        // The bean goes into the toggle's tag before setChecked. When setChecked fires the change
        // callback on a recycled row, it then writes to this row's bean, not to the bean the row
        // showed before.
        holder.toggleButton.setTag(mChildBean);
        holder.toggleButton.setOnCheckedChangeListener(this);
        holder.itemsTitle.setText(mChildBean.name);
        holder.toggleButton.setChecked(mChildBean.check);
        return pConvertView;
    }

    public class ViewHolder {
        ToggleButton toggleButton;
        TextView itemsTitle;

        public ViewHolder(View view) {
            toggleButton = (ToggleButton) view.findViewById(R.id.cb_alarm_enable);
            itemsTitle = (TextView) view.findViewById(R.id.tv_alarm_name);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AlarmTreeChild mChildBean = (AlarmTreeChild) buttonView.getTag();
        if (mChildBean == null) {
            return;
        }
        mChildBean.check = isChecked;
    }
}
