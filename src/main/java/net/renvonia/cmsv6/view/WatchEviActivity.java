package net.renvonia.cmsv6.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.util.Constant;
import net.renvonia.cmsv6.view.ui.IVideoView;

/**
 * Shows one evidence file of an alarm, given by AlarmInfoActivity in the "evidence_url" extra:
 * an .mp4 is played in IVideoView, anything else is loaded as an image with Glide. A URL without
 * a scheme gets "http://" in front, as in EvidenceReviewActivity.
 */
public class WatchEviActivity extends AppBaseActivity implements View.OnClickListener {

    private Button btnBack;
    private IVideoView videoView;

    @Override
    protected int getViewResId() {
        return R.layout.watch_evi;
    }

    @Override
    protected void init() {
        btnBack = (Button) findViewById(R.id.watch_evi_back);
        TextView tvTitle = (TextView) findViewById(R.id.watch_evi_title);
        videoView = (IVideoView) findViewById(R.id.vv_evidence_item);
        ImageView imageView = (ImageView) findViewById(R.id.iv_evidence_item);

        String url = getIntent().getStringExtra(Constant.INTENT_EVIDENCE_URL_KEY);
        if (url == null) {
            url = "";
        }
        // The title is the file name, as in the evidence list.
        tvTitle.setText(url.substring(url.lastIndexOf("/") + 1));
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        if (url.endsWith(".mp4")) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoPath(url);
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(url)
                    .apply(new RequestOptions()
                            .error(R.drawable.img_fail)
                            .placeholder(R.drawable.img_loading))
                    .into(imageView);
        }
    }

    @Override
    protected void widgetListener() {
        super.widgetListener();
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.watch_evi_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
