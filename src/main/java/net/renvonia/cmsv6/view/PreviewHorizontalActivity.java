/*
 * Inflates the activity_preview_horizontal layout as this activity's screen and adds no other
 * behaviour of its own.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.os.Bundle;

import com.icarvisions.iCarView.R;

/**
 * 预览
 *
 */
public class PreviewHorizontalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_horizontal);
    }
}
