/*
 * Shows a swipeable pager of evidence images and videos fetched from the server, with left and
 * right arrows and a label for the data type. onCreate looks up the views, creates the empty URL
 * list, wires the pager and arrow listeners and starts the request. The response listener parses
 * the "image" and "video" strings into evidenceUrls and signals the handler, which builds the
 * pager adapter on the UI thread. onPageSelected keeps the arrows and the label in step with the
 * current page and stops neighbouring videos so only the current one plays. viewPagerAdapter stays
 * null until LOAD_SUCCESS is handled, and onPageSelected dereferences it.
 */
package net.renvonia.cmsv6.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.icarvisions.iCarView.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.adapter.EvidenceReviewViewPagerAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.ui.IVideoView;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.ToastUtil;

import org.json.JSONObject;

public class EvidenceReviewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "EvidenceReviewActivity";

    /**
     * Message codes sent by the response listener to handler.
     */
    private static final int LOAD_SUCCESS = 101;
    private static final int LOAD_FAIL = 102;

    private EvidenceReviewViewPagerAdapter viewPagerAdapter;
    /**
     * Image URLs first, then video URLs, in response order; a page's index in the pager is its
     * index here.
     */
    private List<String> evidenceUrls;
    private ViewPager vp_evidence_review;
    private ImageView iv_evidence_go_left;
    private ImageView iv_evidence_go_right;
    /**
     * Last index reported by onPageSelected; the arrows step one page from it.
     */
    private int currentPosition = 0;

    private ProgressDialog progressDialog;

    private TextView tv_evidence_car_number;

    private TextView tv_evidence_organization_name;

    private TextView tv_evidence_car_team_name;

    private TextView tv_evidence_data_type;

    private TextView tv_evidence_data_source;

    private TextView tv_evidence_type;

    private TextView tv_evidence_create_time;

    private TextView tv_evidence_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidence_review);

        initView();
        initData();
        // initListenner uses the views found by initView, and initData must run before the request
        // so the response has evidenceUrls to append to.
        initListenner();
        getEvidenceList();
    }

    private void initView() {
        vp_evidence_review = (ViewPager) findViewById(R.id.vp_evidence_review);
        tv_evidence_car_number = (TextView) findViewById(R.id.tv_evidence_car_number);
        tv_evidence_organization_name = (TextView) findViewById(R.id.tv_evidence_organization_name);
        tv_evidence_car_team_name = (TextView) findViewById(R.id.tv_evidence_car_team_name);
        tv_evidence_data_type = (TextView) findViewById(R.id.tv_evidence_data_type);
        tv_evidence_data_source = (TextView) findViewById(R.id.tv_evidence_data_source);
        tv_evidence_type = (TextView) findViewById(R.id.tv_evidence_type);
        tv_evidence_create_time = (TextView) findViewById(R.id.tv_evidence_create_time);
        tv_evidence_address = (TextView) findViewById(R.id.tv_evidence_address);
        iv_evidence_go_left = (ImageView) findViewById(R.id.iv_evidence_go_left);
        iv_evidence_go_right = (ImageView) findViewById(R.id.iv_evidence_go_right);
        progressDialog = new ProgressDialog(this);
    }

    private void showProgressDialog(String msg) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setTv(msg);
            progressDialog.show();
        }

    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initListenner() {
        vp_evidence_review.addOnPageChangeListener(this);
        iv_evidence_go_left.setOnClickListener(this);
        iv_evidence_go_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_evidence_go_left:
                // onPageSelected and LOAD_SUCCESS hide the arrows on the first and last pages, so
                // in normal use these steps stay within 0 to size - 1.
                vp_evidence_review.setCurrentItem(currentPosition - 1);
                break;
            case R.id.iv_evidence_go_right:
                vp_evidence_review.setCurrentItem(currentPosition + 1);
                break;
        }
    }

    private void getEvidenceList() {
        showProgressDialog("数据加载中...");
        // The JSON reply is read by abstractAsyncResponseListener for its result, image and video
        // fields.
        String url = GViewerApp.app().getServerAddress() + "mobile/fileDownload.do?attachfiledir=E:/gStorage/PERIPHERAL_FILE/0x65/013900001111/2019-09-24/13900001111-20190924180025-0/13900001111-20190924180025-0.zip";
        Log.e(TAG, "getDriverList: url = " + url);
        AsyncHttpClient.sendRequest(this, url, null, abstractAsyncResponseListener);
    }

    private void initData() {
        evidenceUrls = new ArrayList<String>();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i(TAG, "onPageScrolled: position = " + position);
        Log.i(TAG, "onPageScrolled: positionOffsetPixels = " + positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected:  position = " + position);
        currentPosition = position;

        // With three URLs, position 0 hides left and shows right, position 1 shows both, and
        // position 2 shows left and hides right; with one URL both arrows are hidden.
        if (currentPosition == 0){
            iv_evidence_go_left.setVisibility(View.GONE);
        }else {
            iv_evidence_go_left.setVisibility(View.VISIBLE);
        }

        if (currentPosition == evidenceUrls.size() - 1) {
            iv_evidence_go_right.setVisibility(View.GONE);
        }else {
            iv_evidence_go_right.setVisibility(View.VISIBLE);
        }

        // A page restored before the pager has laid out its pages has no view yet; it is
        // selected again once they exist (see LOAD_SUCCESS).
        if (viewPagerAdapter.getItemView(position) == null) {
            return;
        }
        // The neighbouring pages are stopped and hidden so a video swiped away does not keep
        // playing. Only position - 1 and position + 1 are touched, because a page change here
        // moves one step at a time.
        if (position > 0) {
            IVideoView iVideoView = (IVideoView) viewPagerAdapter.getItemView(position - 1).findViewById(R.id.vv_evidence_item);
            iVideoView.pause();
            iVideoView.stopPlayback();
            iVideoView.setVisibility(View.GONE);
        }
        if (position < evidenceUrls.size() - 1) {
            IVideoView iVideoView = (IVideoView) viewPagerAdapter.getItemView(position + 1).findViewById(R.id.vv_evidence_item);
            iVideoView.pause();
            iVideoView.stopPlayback();
            iVideoView.setVisibility(View.GONE);
        }
        // The page type is chosen by extension only: a URL ending in ".mp4" is played, and
        // anything else is labelled as an image.
        if (evidenceUrls.get(position).endsWith(".mp4")) {
            IVideoView iVideoView = (IVideoView) viewPagerAdapter.getItemView(position).findViewById(R.id.vv_evidence_item);
            iVideoView.setVisibility(View.VISIBLE);
            // seekTo(0), resume and start restart the video from the beginning each time its page
            // is selected, including after it was stopped as a neighbour.
            iVideoView.seekTo(0);
            iVideoView.resume();
            iVideoView.start();

            tv_evidence_data_type.setText("视频");
        }else {
            tv_evidence_data_type.setText("图片");
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.i(TAG, "onPageScrollStateChanged: state = " + state);
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_SUCCESS:
                    dismissProgressDialog();
                    // Created only here, after parsing has finished, so the pager is built over
                    // the complete URL list.
                    viewPagerAdapter = new EvidenceReviewViewPagerAdapter(EvidenceReviewActivity.this, evidenceUrls);
                    vp_evidence_review.setAdapter(viewPagerAdapter);


                    if (evidenceUrls.size() > 0) {
                        iv_evidence_go_left.setVisibility(View.GONE);
                        // With a single URL there is nowhere to move, so the right arrow stays
                        // hidden as well.
                        iv_evidence_go_right.setVisibility(evidenceUrls.size() > 1 ? View.VISIBLE : View.GONE);
                        // The pager fires no page event for its first page, and a restored page's
                        // event comes before its view exists, so once the pages are laid out the
                        // current page is shown as selected (its label set, a video started).
                        vp_evidence_review.post(new Runnable() {
                            @Override
                            public void run() {
                                onPageSelected(vp_evidence_review.getCurrentItem());
                            }
                        });
                    }else {
                        iv_evidence_go_left.setVisibility(View.GONE);
                        iv_evidence_go_right.setVisibility(View.GONE);
                    }

                    break;
                case LOAD_FAIL:
                    dismissProgressDialog();
                    ToastUtil.show(EvidenceReviewActivity.this,"加载失败");
                    break;
            }
        }
    };

    private AbstractAsyncResponseListener abstractAsyncResponseListener
            = new AbstractAsyncResponseListener() {

        @Override
        protected void onSuccess(JSONObject jsonObject) {
            super.onSuccess(jsonObject);
            try {
                Log.e(TAG, "onSuccess: " + jsonObject.toString());
                // Only result "0" counts as success; a missing result or any other value leads to
                // LOAD_FAIL.
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    if (result.equals("0")) {
                        if (jsonObject.has("image")) {
                            String image = jsonObject.getString("image");
                            // The field holds an array written as a string: the first and last
                            // characters are cut, then backslashes and quotes are removed and the
                            // rest is split on commas. For example, ["a/1.jpg","a/2.jpg"] becomes
                            // a/1.jpg,a/2.jpg and then two entries. A value shorter than two
                            // characters makes substring throw, and the catch turns that into
                            // LOAD_FAIL.
                            image = image.substring(0, image.length() - 1);
                            image = image.substring(1, image.length());
                            String[] images = image.replace("\\", "").replace("\"", "").split(",");
                            for (int j = 0; j < images.length; j++) {
                                String imgUrl = images[j];
                                if (imgUrl.isEmpty()) {
                                    continue; // an empty list splits into one empty entry
                                }
                                if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
                                    imgUrl = "http://" + imgUrl;
                                }
                                Log.i(TAG, "onSuccess: " + imgUrl);
                                evidenceUrls.add(imgUrl);
                            }
                        }

                        // Parsed the same way as images and appended after all of them, so video
                        // pages come last in the pager.
                        if (jsonObject.has("video")) {
                            String video = jsonObject.getString("video");
                            video = video.substring(0, video.length() - 1);
                            video = video.substring(1, video.length());
                            String[] videos = video.replace("\\", "").replace("\"", "").split(",");
                            for (int j = 0; j < videos.length; j++) {
                                String videoUrl = videos[j];
                                if (videoUrl.isEmpty()) {
                                    continue; // an empty list splits into one empty entry
                                }
                                if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://")) {
                                    videoUrl = "http://" + videoUrl;
                                }
                                Log.i(TAG, "onSuccess: " + videoUrl);
                                evidenceUrls.add(videoUrl);
                            }
                        }

                        // Sent even when both fields are missing or empty; LOAD_SUCCESS then finds
                        // an empty list and hides both arrows.
                        handler.sendEmptyMessage(LOAD_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(LOAD_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(LOAD_FAIL);
                }

            } catch (Exception e) {
                // Any exception while parsing ends in the failure toast. evidenceUrls may
                // already hold the entries added before the error.
                handler.sendEmptyMessage(LOAD_FAIL);
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable throwable) {
            super.onFailure(throwable);
            // A request failure ends the same way as a parse failure: the dialog is dismissed and
            // the failure toast is shown.
            handler.sendEmptyMessage(LOAD_FAIL);
        }
    };
}
