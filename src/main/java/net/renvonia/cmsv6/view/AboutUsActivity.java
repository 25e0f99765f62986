/*
 * Shows a static information screen whose back arrow closes it and whose text carries one tappable
 * web link built from an HTML anchor.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.icarvisions.iCarView.R;

public class AboutUsActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_about_us_tip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initView();
		addListener();
	}
	
	private void addListener() {
		// The back arrow is the only view wired to onClick, so the default branch there is never
		// reached through this setup.
		iv_back.setOnClickListener(this);
	}
	
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_about_us_tip = (TextView) findViewById(R.id.tv_about_us_tip);
		// The anchor tag is assembled by concatenation so that Html.fromHtml can turn it into a
		// clickable span inside the plain sentence.
		String msgLink = "Please refer to our website for a copy of the " + "<a href=" + "'" + "https://www.examplecorp.example/privacy-policy/" + "'" + ">Example Corp Privacy Policy" + "</a>" + " which describes how Example Corp collects and uses your personal information, with whom we share it, and your choices and rights in relation to your personal information.";
		tv_about_us_tip.setText(Html.fromHtml(msgLink));
		// Without LinkMovementMethod the link would show as styled text but taps on it would do
		// nothing.
		tv_about_us_tip.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

}
