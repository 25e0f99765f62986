/*
 * Shows the URL held by GViewerApp in an embedded WebView and keeps link navigation inside it. The
 * back key steps through the page history before leaving. The return button closes the activity
 * with RESULT_OK.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.icarvisions.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;

public class UserUrlActivity extends Activity {

	private GViewerApp gViewerApp;
	private WebView mWebView;
	private Button mBtnReturn;//返回
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_url);
		/* 获取全局变量 */
		gViewerApp = (GViewerApp) getApplication();
		mWebView = (WebView) findViewById(R.id.webview);
		if(gViewerApp.getUserUrl() != null) {
			String url = gViewerApp.getUserUrl();
			if(!url.toUpperCase().startsWith("HTTP://") && !url.toUpperCase().startsWith("HTTPS://")) {
				url = "HTTP://" + url;
			}
			mWebView.loadUrl(url);
			//覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loads the link in the same view and returns true to mark it as handled.
					view.loadUrl(url);
				    return true;
				}
				
	        }); 
		}
		
		mBtnReturn = (Button)findViewById(R.id.user_url_btn_return);
		mBtnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				UserUrlActivity.this.setResult(RESULT_OK, intent);
				UserUrlActivity.this.finish();
			}
		});
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	 //设置回退
    //覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back only leaves the activity once the WebView has no earlier page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {  
        	mWebView.goBack(); //goBack()表示返回WebView的上一页面  
            return true;  
        }  
        return super.onKeyDown(keyCode, event);  
    }  

}
