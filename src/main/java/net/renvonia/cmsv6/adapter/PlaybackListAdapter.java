/*
 * Fills the rows of the playback search list from SearchFile items. CustomBaseAdapter.getView
 * calls createConvertView only when there is no recycled row, and calls freshConvertView for every
 * row. The view holder and the single play-button listener are therefore built once in
 * createConvertView, while the per-row text, tag and colours are set in freshConvertView. The play
 * button's tag carries the row position from the bind step to the click listener.
 */
package net.renvonia.cmsv6.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.SearchFile;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.util.DateUtil;

/**
 * Rows of the playback search result: channel name, begin - end time and file type. The play
 * button of a row calls PlaybackItemClick.onPlaybackItemClick with the row position.
 */
public class PlaybackListAdapter extends CustomBaseAdapter<SearchFile> {

    public interface PlaybackItemClick {
        void onPlaybackItemClick(int position);
    }

    protected Activity mActivity;
    private PlaybackItemClick mItemClick;

    public PlaybackListAdapter(Activity activity, PlaybackItemClick itemClick) {
        super(activity);
        this.mActivity = activity;
        this.mItemClick = itemClick;
    }

    private static final class ViewHolder {
        TextView tvChannel;
        TextView tvTime;
        TextView tvType;
        ImageView ivPlay;
    }

    @Override
    protected View createConvertView(int position) {
        View view = getLayoutInflater().inflate(R.layout.playback_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.tvChannel = (TextView) view.findViewById(R.id.playback_item_channel);
        holder.tvTime = (TextView) view.findViewById(R.id.playback_item_time);
        holder.tvType = (TextView) view.findViewById(R.id.playback_item_type);
        holder.ivPlay = (ImageView) view.findViewById(R.id.playback_item_play);
        holder.ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is rewritten on every bind, so a recycled row reports the position it
                // shows now, not the one it was inflated for.
                mItemClick.onPlaybackItemClick((Integer) v.getTag());
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    protected View freshConvertView(View convertView, int position) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        SearchFile item = getItem(position);

        // The channel name belongs to the vehicle that owns the file's device, which is found
        // through the application's vehicle list.
        VehicleInfo vehicle = ((GViewerApp) mActivity.getApplication()).findVehicleWithDevIdno(item.getDevIdno());
        holder.tvChannel.setText(vehicle.getChannelName(item.getDevIdno(), item.getChn()));
        holder.tvTime.setText(DateUtil.secondSwitchHourString(item.getBeginTime())
                + " - " + DateUtil.secondSwitchHourString(item.getEndTime()));
        // sGetFileTypeRsID returns a string resource id, and intValue selects the setText(int)
        // overload that loads that string; for example fileType 1 shows playback_file_alarm, and
        // any type other than 0 or 1 shows playback_file_all.
        holder.tvType.setText(SearchFile.sGetFileTypeRsID(item.getFileType()).intValue());
        holder.ivPlay.setTag(Integer.valueOf(position));

        // Same colours as the gallery of the playback screen: alarm files red, others black.
        int color = item.getFileType() == 1 ? R.color.red : android.R.color.black;
        // The colour is set on every bind and in both cases, because a recycled row keeps the
        // colour of the item it showed before.
        holder.tvChannel.setTextColor(mContext.getResources().getColor(color));
        holder.tvTime.setTextColor(mContext.getResources().getColor(color));
        holder.tvType.setTextColor(mContext.getResources().getColor(color));
        return convertView;
    }
}
