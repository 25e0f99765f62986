/*
 * Bridge object exposed to the map page under the name getInterface returns. The page can call it
 * to set the shared ready flag on MapWebView, or to report a menu click, which is shown as a toast
 * joining the menu ID, vehicle ID and info data.
 */
package net.renvonia.cmsv6.map;

import android.webkit.JavascriptInterface;

import net.renvonia.common.util.ToastUtil;

public class MyJavascriptInterface {

    private MapWebView mMapWebView;

    public MyJavascriptInterface(MapWebView mapWebView) {
		mMapWebView = mapWebView;
    }

    @JavascriptInterface
    public void setLoadMapSuc() {
		mMapWebView.mIsLoadMapSuc = true;
    }
	
    @JavascriptInterface
    public void OnClickMenu(String strMenuID, String strVehiID, String strInfoData) {		
		ToastUtil.showToast(mMapWebView.getContext(), strMenuID + " - " + strVehiID + " - " + strInfoData);
    }
	
    @JavascriptInterface
    public String getInterface() {

		return "android";
    }
}
