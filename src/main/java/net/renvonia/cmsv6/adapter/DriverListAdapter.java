/*
 * Shows one row per DriverBean with the driver's name and the value of getCardNO, reusing inflated
 * rows through a holder stored in the view tag.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.bean.DriverBean;

public class DriverListAdapter extends BaseAdapter {
    private List<DriverBean> driverBeans;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list is kept by reference, so changes made to it appear after notifyDataSetChanged.
     */
    public DriverListAdapter(Context context, List<DriverBean> driverBeans){
        this.context = context;
        this.driverBeans = driverBeans;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return driverBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return driverBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            // The row is inflated with a null parent, so the layout params set on the layout's
            // root are not applied.
            convertView = inflater.inflate(R.layout.driver_list_item, null);
            holder = new ViewHolder();
            holder.tv_driver_item_name = convertView.findViewById(R.id.tv_driver_item_name);
            holder.tv_driver_item_car_number = convertView.findViewById(R.id.tv_driver_item_car_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DriverBean bean = driverBeans.get(position);
        holder.tv_driver_item_name.setText(bean.getName());
        holder.tv_driver_item_car_number.setText(bean.getCardNO());
        return convertView;
    }

    private static class ViewHolder {
        TextView tv_driver_item_name;
        TextView tv_driver_item_car_number;
    }
}
