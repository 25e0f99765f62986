/*
 * Supplies ViewPager pages for a list of evidence URLs, showing each one either as an image loaded
 * with Glide or as a video with playback controls, chosen by file extension. instantiateItem
 * inflates a page, adds it to the container and records it by position in views. getItemView
 * exposes those recorded views so a caller can reach a page's video or image view. destroyItem
 * only detaches a page from the container, so views keeps the last view created for each position.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.view.ui.IVideoView;

public class EvidenceReviewViewPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<String> sourceLists;
    private List<View> views;
    /**
     * The first container passed to instantiateItem; later calls do not replace it.
     */
    private ViewGroup container;

    public EvidenceReviewViewPagerAdapter(Context context, List<String> sourceLists) {
        this.context = context;
        this.sourceLists = sourceLists;
        layoutInflater = LayoutInflater.from(context);
        views = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return sourceLists.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are matched by the view itself, since instantiateItem returns the page view as its
        // key.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (this.container == null)
            this.container = container;
        View view = layoutInflater.inflate(R.layout.evidence_review_item, null);
        IVideoView videoView = view.findViewById(R.id.vv_evidence_item);
        ImageView imageView = view.findViewById(R.id.iv_evidence_item);
        // The extension checks are case-sensitive. A URL ending in none of ".jpg", ".png" or
        // ".mp4" leaves both views as the layout defines them.
        String url = sourceLists.get(position);
        //如果加载的是图片
        if (url.endsWith(".jpg") || url.endsWith(".png")){

            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            // Glide shows the loading image while fetching and the failure image if loading fails.
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions()
                            .error(R.drawable.img_fail)
                            .placeholder(R.drawable.img_loading))
                    .into(imageView);
        }
        //如果加载的是视频
        if (url.endsWith(".mp4")){
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // Each video page gets its own MediaController. The path is set here, but playback is
            // not started.
            videoView.setMediaController(new MediaController(context));
            videoView.setVideoPath(url);
        }
        Log.e("TAG", "instantiateItem: position = " + position);
        container.addView(view);
        // An existing slot is replaced; otherwise the list is padded with empty slots up to
        // position, so the view lands at index position whatever order pages are created in.
        if (views.size() > position ){
            views.set(position,view);
        }else {
            while (views.size() < position) {
                views.add(null);
            }
            views.add(view);
        }

        return view;
    }

    /**
     * A position whose page has not been created yet returns null.
     */
    public View getItemView(int position){
        if (position > views.size() - 1)
            return null;
        else
            return views.get(position);
    }

}
