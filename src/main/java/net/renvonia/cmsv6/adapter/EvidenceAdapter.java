/*
 * Lists evidence file paths and shows only each file's name, reusing rows through a ViewHolder
 * kept in the view tag.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

import java.util.ArrayList;

import net.renvonia.cmsv6.base.AppBaseAdapter;

public class EvidenceAdapter extends AppBaseAdapter<String> {
    public EvidenceAdapter(Context context, ArrayList<String> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_evidence_layout,parent,false);
            holder = new ViewHolder(view);
            convertView = view;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String path = list.get(position);
        // The name is the text after the last '/', so "/sdcard/ev/a.jpg" gives "a.jpg". A path
        // with no slash is shown whole, because lastIndexOf returns -1 and the substring starts at
        // 0. Null or empty paths hide the title, and visibility is set in both branches because
        // rows are recycled.
        if (!TextUtils.isEmpty(path)){
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            holder.fileTitle.setText(fileName);
            holder.fileTitle.setVisibility(View.VISIBLE);
        }else {
            holder.fileTitle.setText(path);
            holder.fileTitle.setVisibility(View.GONE);
        }
        return convertView;
    }



    public class ViewHolder {
        private TextView fileTitle;
        public ViewHolder(View view) {
            fileTitle = view.findViewById(R.id.item_file_title);

        }
    }
}
