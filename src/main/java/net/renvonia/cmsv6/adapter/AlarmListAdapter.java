/*
 * Binds each AlarmBean in the inherited list to one alarm row showing plate, type, level, status,
 * upload time and a handling-state badge. getItemView reuses rows through a ViewHolder kept in the
 * view's tag. It also wires the badge so that a tap hands that row's alarm to the listener set by
 * setOnDialogClickListener. That listener must be set before any badge is tapped, because the
 * click handler calls it directly.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.Date;
import java.util.List;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.cmsv6.util.Constant;
import net.renvonia.common.util.DateUtil;

import org.apache.commons.lang.StringUtils;

public class AlarmListAdapter extends AppBaseAdapter<AlarmBean> {

    /**
     * Holder of the row currently being bound. It is overwritten on every getItemView call, so it
     * only means something during that call.
     */
    private ViewHolder viewHolder;
    /**
     * Receives tapped alarms and stays null until setOnDialogClickListener is called.
     */
    private OnClickHandleAlarm onClickHandleAlarm;

    public AlarmListAdapter(Context context, List<AlarmBean> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated without attaching it to parent, as a list adapter must do. A
        // recycled row brings its holder back through the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_alarm_layout,parent,false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else
            viewHolder = (ViewHolder) convertView.getTag();
        AlarmBean bean = list.get(position);
        //报警车牌号
        viewHolder.itemAlarmPlate.setText(bean.getPlateIDNO());
        //报警类型
        viewHolder.itemAlarmType.setText(bean.getAlarmtype());
        //报警等级
        viewHolder.itemAlarmLevel.setText(bean.getAlarmlevel());
        //报警状态
        viewHolder.itemAlarmStatus.setText(bean.getStatus());
        //报警时间
        String uploadtime = bean.getUploadtime();
        // An empty or null upload time clears the field, so a recycled row does not keep the
        // previous alarm's time. Otherwise the string is read as a millisecond count, since it is
        // passed to new Date(long).
        if (!TextUtils.isEmpty(uploadtime)){
            Long uploadMillis = Long.valueOf(uploadtime);
            //将13位长整形 的时间戳转为字符串
            String timeStamp = DateUtil.dateSwitchString(new Date(uploadMillis));
            viewHolder.itemAlarmTime.setText(timeStamp);
        } else {
            viewHolder.itemAlarmTime.setText("");
        }

        //报警处理标识：1-未处理；2-已处理；3-忽略
        String handleflag = bean.getHandleflag();
        // A missing flag hides the badge. Each of the three known states sets text, background and
        // enabled state together, because a recycled row may still carry an earlier state. Any
        // other value hides the badge, and only the waiting state leaves it clickable.
        if (StringUtils.isEmpty(handleflag)) {
            viewHolder.itemAlarmFlag.setVisibility(View.GONE);
        } else {
            viewHolder.itemAlarmFlag.setVisibility(View.VISIBLE);
            if (handleflag.equals(Constant.STATE_WAIT_HANDLE)){
                viewHolder.itemAlarmFlag.setText(context.getString(R.string.string_no_processed));
                viewHolder.itemAlarmFlag.setBackgroundResource(R.drawable.btn_alarm_handle_shape);
                viewHolder.itemAlarmFlag.setEnabled(true);
                viewHolder.itemAlarmFlag.setClickable(true);
            }else if (handleflag.equals(Constant.STATE_ALREADY_HANDLE)){
                viewHolder.itemAlarmFlag.setText(context.getString(R.string.string_processed));
                viewHolder.itemAlarmFlag.setBackgroundResource(R.drawable.btn_gray_shape);
                viewHolder.itemAlarmFlag.setEnabled(false);
                viewHolder.itemAlarmFlag.setClickable(false);
            }else if (handleflag.equals(Constant.STATE_IGNORE_HANDLE)){
                viewHolder.itemAlarmFlag.setText(context.getString(R.string.Ignore));
                viewHolder.itemAlarmFlag.setBackgroundResource(R.drawable.btn_gray_shape);
                viewHolder.itemAlarmFlag.setEnabled(false);
                viewHolder.itemAlarmFlag.setClickable(false);
            }else
                viewHolder.itemAlarmFlag.setVisibility(View.GONE);
        }
        // A new listener is set on each bind so that it captures this row's position. At click
        // time it reads the list at that position again, so the alarm delivered is whatever sits
        // there when tapped. Items whose id is null or empty are ignored.
        viewHolder.itemAlarmFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击非空位置才响应点击事件
                AlarmBean clickAlarmBean = list.get(position);
                if (clickAlarmBean != null && !TextUtils.isEmpty(clickAlarmBean.getId()))
                    onClickHandleAlarm.handle(clickAlarmBean);
            }
        });
        return convertView;
    }

    /**
     * Replaces any earlier listener; despite its name, it sets the badge-tap callback used by
     * every row.
     */
    public void setOnDialogClickListener(OnClickHandleAlarm  onClickHandleAlarm){
        this.onClickHandleAlarm = onClickHandleAlarm;
    }

    /**
     * Callback for a tapped badge; the argument passed is always an AlarmBean with a non-empty id.
     */
    public interface OnClickHandleAlarm {
        void handle(Object object);
    }

    /**
     * Caches the six row views, looked up once per inflated row, so that rebinding avoids
     * findViewById.
     */
    private class ViewHolder {
        //报警车牌号
        private TextView itemAlarmPlate;
        //报警等级
        private TextView itemAlarmLevel;
        //报警类型
        private TextView itemAlarmType;
        //报警状态
        private TextView itemAlarmStatus;
        //报警处理标识：1-未处理；2-已处理；3-忽略
        private TextView itemAlarmFlag;
        //报警时间
        private TextView itemAlarmTime;
        public ViewHolder(View convertView) {
            itemAlarmPlate = convertView.findViewById(R.id.item_alarm_plate);
            itemAlarmType = convertView.findViewById(R.id.item_alarm_type);
            itemAlarmLevel = convertView.findViewById(R.id.item_alarm_level);
            itemAlarmStatus = convertView.findViewById(R.id.item_alarm_status);
            itemAlarmFlag = convertView.findViewById(R.id.item_alarm_flag);
            itemAlarmTime = convertView.findViewById(R.id.item_alarm_time);
        }
    }
}
