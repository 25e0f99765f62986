/*
 * Binds SearchFile results to fixed-size gallery cells that show a channel name and begin and end
 * times. The inherited base adapter calls createConvertView to build a cell with its holder, and
 * freshConvertView to fill it; the holder travels between them in the view tag. Text color marks
 * the file being played in blue, files of type 1 in red, and all others in black.
 */
package net.renvonia.cmsv6.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.SearchFile;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.util.DateUtil;

public class PlaybackFileAdapter extends CustomBaseAdapter<SearchFile> {

    /**
     * The Application of this activity is cast to GViewerApp to look up vehicles, so the activity
     * must run inside that application.
     */
    protected Activity mActivity;

    public PlaybackFileAdapter(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    public PlaybackFileAdapter(Activity activity,List<SearchFile> list) {
        super(activity,list);
        this.mActivity = activity;
    }

    private static final class ViewHolder {
        TextView tvChannel;
        TextView tvBeginTime;
        TextView tvEndTime;
    }

    @Override
    protected View createConvertView(int position) {
        View view = getLayoutInflater().inflate(R.layout.playback_gallery_item, null);
        ViewHolder holder = new ViewHolder();
        holder.tvChannel = (TextView) view.findViewById(R.id.lyFileItem_name1);
        holder.tvBeginTime = (TextView) view.findViewById(R.id.lyFileItem_name2);
        holder.tvEndTime = (TextView) view.findViewById(R.id.lyFileItem_name3);

        view.setTag(holder);
        // Cells use Gallery.LayoutParams of 180 by 140 pixels.
        view.setLayoutParams(new Gallery.LayoutParams(180, 140));

        return view;
    }

    @Override
    protected View freshConvertView(View convertView, int position) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        SearchFile item = getItem(position);

        // The vehicle is found by the file's device id and must exist, because its channel name is
        // read without a null check. The channel label is built from the device id together with
        // the channel number.
        VehicleInfo vehicle = ((GViewerApp) mActivity.getApplication()).findVehicleWithDevIdno(item.getDevIdno());
        holder.tvChannel.setText(vehicle.getChannelName(item.getDevIdno(),item.getChn()));
        holder.tvBeginTime.setText(DateUtil.secondSwitchHourString(item.getBeginTime()));
        holder.tvEndTime.setText(DateUtil.secondSwitchHourString(item.getEndTime()));

        // All three texts are recolored on every bind because a recycled cell keeps its last
        // colors. The playing state takes priority over the file type.
        if(item.getIsPlaying() == true) {
            holder.tvChannel.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));
            holder.tvBeginTime.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));
            holder.tvEndTime.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));

        }
        else {
            if(item.getFileType() !=1 ) {
                holder.tvChannel.setTextColor(mContext.getResources().getColor(android.R.color.black));
                holder.tvBeginTime.setTextColor(mContext.getResources().getColor(android.R.color.black));
                holder.tvEndTime.setTextColor(mContext.getResources().getColor(android.R.color.black));
            }
            else {
                holder.tvChannel.setTextColor(mContext.getResources().getColor(R.color.red));
                holder.tvBeginTime.setTextColor(mContext.getResources().getColor(R.color.red));
                holder.tvEndTime.setTextColor(mContext.getResources().getColor(R.color.red));
            }
        }

        return convertView;
    }



}
