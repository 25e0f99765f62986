/*
 * Turns alarm text frames from the push socket into WsAlarmPushInfo items, resolves an address for
 * each and hands the result to WebSocketUtil to raise a notification. WebSocketService calls
 * getLoginParam when the socket opens, then parseMsg and requestAddress for each text frame. The
 * address step either sends an asynchronous Baidu geocoder request, whose AlarmHandle listener
 * carries the alarm, or does a blocking Android Geocoder lookup for map type 3. Both routes end in
 * createNotification, which shows raw coordinates when no address came back. getCurrentAddress and
 * getAddress are a separate blocking lookup that return the address text instead of notifying.
 */
package net.renvonia.cmsv6.websocket;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketHttp {

    private static final String TAG = "WebSocketHttp";

    /**
     * Builds the login command from the account, id and admin values held by the app object. Any
     * exception gives an empty string, which the socket's onOpen treats as nothing to send. The
     * TAG argument, not the class constant, names the log line.
     */
    public static String getLoginParam(String TAG) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("cmd", "webLogin");
            jsonParam.put("account", GViewerApp.app().getWsAccount());
            jsonParam.put("aid", GViewerApp.app().getWsAid());
            jsonParam.put("clientid", GViewerApp.app().getWsUserId());
            jsonParam.put("isAdmin", GViewerApp.app().getIsAdmin());
            jsonParam.put("auth", "");
            jsonParam.put("frontEndType", "4");
            jsonParam.put("unsubscribeItem", "0");
            Log.e(TAG, "sendLogin" + jsonParam.toString());
            return jsonParam.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null for anything that is not a recognised alarm: empty text, an empty orginalCmd,
     * no event key, an event outside the five accepted names, an empty alarms array, a code with
     * no name in the local alarm tree, or malformed JSON. Only JSONException is caught; other
     * runtime errors reach the caller.
     */
    public static WsAlarmPushInfo parseMsg(String message) {
        try {
            if (TextUtils.isEmpty(message)) {
                return null;
            }
            JSONObject object = new JSONObject(message);
            // orginalCmd is checked only when present. An empty value drops the message, while a
            // missing key lets parsing go on.
            if (object.has("orginalCmd")) {
                String orginalCmd = object.getString("orginalCmd");
                if (TextUtils.isEmpty(orginalCmd)) {
                    return null;
                }
            }
            Log.e(TAG, "message:" + message);
            if (object.has("event")) {
                String event = object.getString("event");
                if (TextUtils.isEmpty(event)) {
                    Log.e(TAG, "event is null");
                    return null;
                }

                if (!event.equals("peripheralAdasAlarm") && !event.equals("peripheralDsmAlarm") && !event.equals("peripheralBsdAlarm") && !event.equals("peripheralAggressiveDriving") && !event.equals("platalarms")) {
                    return null;
                }
                String plateIdNo = "";//车辆
                String dateTime = ""; //time
                int alarmType = 0; //报警类型
                double lat = 0;//纬度
                double lng = 0;//经度

                // Peripheral events carry the plate at the top level and the time, code and
                // position inside a nested data object. The position is read as integers under the
                // keys lat and lnt and widened to double.
                if (event.equals("peripheralAdasAlarm") || event.equals("peripheralDsmAlarm")
                        || event.equals("peripheralBsdAlarm") || event.equals("peripheralAggressiveDriving")) {//高级驾驶平台报警
                    plateIdNo = object.getString("plateIdNo");
                    JSONObject data = object.getJSONObject("data");
                    dateTime = data.getString("dateTime");
                    alarmType = data.getInt("alarmType");
                    lat = data.getInt("lat") * 1.0;
                    lng = data.getInt("lnt") * 1.0;

                } else if (event.equals("platalarms")) {//一般平台报警
                    Log.e(TAG, "------------1------------");

                    // Platform alarms keep plate, time and a loc object with decimal coordinates
                    // at the top level, and list their codes in an alarms array. Only the first
                    // entry of that array is used.
                    plateIdNo = object.getString("plateIdNo");
                    dateTime = object.getString("dateTime");
                    JSONObject loc = object.getJSONObject("loc");
                    lat = loc.getDouble("lat");//纬度
                    lng = loc.getDouble("lng");//经度

                    JSONArray alarms = object.getJSONArray("alarms");
                    if (alarms == null || alarms.length() == 0) {
                        return null;
                    }
                    JSONObject al = alarms.getJSONObject(0);
                    alarmType = al.getInt("alarmType");
                    Log.e(TAG, "------------2------------");
                }

                // The name lookup also filters codes: a code that matches no child in the stored
                // alarm tree gives an empty name and no alarm, so an empty tree suppresses every
                // push.
                String alarmTypeName = WebSocketUtil.getAlarmTypeName(event, alarmType);
                if (TextUtils.isEmpty(alarmTypeName)) {
                    Log.e(TAG, "------------3------------");
                    return null;
                }

                WsAlarmPushInfo mItem = new WsAlarmPushInfo();
                mItem.alarmTypeName = alarmTypeName;
                mItem.dateTime = dateTime;
                mItem.plateIdNo = plateIdNo;
                mItem.lat = lat * 1.0;
                mItem.lng = lng * 1.0;
                if (event.equals("platalarms")) {
                    mItem.lat = lat;
                    mItem.lng = lng;
                }
                return mItem;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "err:" + e.toString());
        }
        return null;
    }


    /**
     * Holds the most recently requested alarm. requestAddress sets it and requestCurAddress reads
     * it, so the two must run back to back.
     */
    public static WsAlarmPushInfo mAlarmPushInfo;

    public static void requestAddress(WsAlarmPushInfo pAlarmPushInfo) {
        mAlarmPushInfo = pAlarmPushInfo;
        requestCurAddress(mAlarmPushInfo.lat, mAlarmPushInfo.lng);
    }

    /**
     * Arguments are latitude, then longitude. With the Baidu map the lookup goes out
     * asynchronously and this returns at once. Otherwise only map type 3 resolves an address,
     * synchronously on the calling thread, and any other type raises no notification.
     */
    public static void requestCurAddress(double pWeiDu, double pJingDu) {
        Log.i(TAG, "requestAddress: mWeiDu = " + pWeiDu + "   mJingDu = " + pJingDu);
        if (GViewerApp.app().isMapBaidu()) {
            String url = "http://api.map.baidu.com/geocoder?output=json&location=" + pWeiDu + "," + pJingDu + "&ak=YOUR_BAIDU_AK";
            Log.i(TAG, "requestAddress: url = " + url);
            AsyncHttpClient.sendRequest(GViewerApp.app(), url, null, new AlarmHandle(mAlarmPushInfo));
        } else {
            if (GViewerApp.app().getMapType() == 3) {
                String googleAddress = getGoogleAddress(pWeiDu, pJingDu);
                createNotification(mAlarmPushInfo, googleAddress);
            }
        }
    }

    // One listener per request, holding its own alarm: the shared field may name a later alarm by
    // the time the address arrives.
    private static class AlarmHandle extends AbstractAsyncResponseListener {
        private final WsAlarmPushInfo info;

        AlarmHandle(WsAlarmPushInfo info) {
            this.info = info;
        }

        /**
         * A status other than OK, or any error while reading the reply, leaves the address empty,
         * and createNotification then shows coordinates instead. The alarm is raised either way.
         */
        @Override
        protected void onSuccess(JSONObject jsonObject) {
            Log.i(TAG, "onSuccess: jsonObject = " + jsonObject.toString());
            String addresss = "";
            try {
                String status = jsonObject.getString("status");
                if (status.equalsIgnoreCase("OK")) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    Log.e(TAG, "onSuccess: addresss = " + result);
                    addresss = result.getString("formatted_address");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            createNotification(info, addresss);
        }


        /**
         * A failed request still raises the alarm, with coordinates in place of an address.
         */
        @Override
        protected void onFailure(Throwable throwable) {
            createNotification(info, "");
        }
    }

    /**
     * Asks the device Geocoder for at most one result at the given latitude and longitude,
     * blocking on I/O. The returned text joins country, admin area, locality, sub-locality,
     * thoroughfare and feature name with no separators, and each null part becomes empty; for
     * example, country A, admin area null and locality C give AC. No result or an IOException
     * gives an empty string.
     */
    public static String getGoogleAddress(double WeiDu, double JingDu) {

        String address = "";
        Geocoder geocoder = new Geocoder(GViewerApp.app(), Locale.getDefault());
        try {
            //解析经度、纬度
            //参数： 纬度，经度，返回的记录数
            List<Address> addresslist = geocoder.getFromLocation(WeiDu, JingDu, 1);
            StringBuilder address_str = new StringBuilder();
            if (addresslist.size() > 0) {    //若解析正确，那么记录下相关信息
                Address address_temp = addresslist.get(0);
                for (int j = 0; j < address_temp.getMaxAddressLineIndex(); j++) {
                    address_str.append(address_temp.getAddressLine(j)).append("\n");
                }
                address_str.append(address_temp.getCountryName()).append("_").append(address_temp.getLocality()).append("_").append(address_temp.getAdminArea())
                        .append("_").append(address_temp.getFeatureName()).append("_").append(address_temp.getThoroughfare()).append("_")
                        .append(address_temp.getSubAdminArea()).append("_").append(address_temp.getSubLocality())
                        .append("_").append(address_temp.getSubThoroughfare()).append("_").append(address_temp.getPostalCode()).append("_")
                        .append(address_temp.getCountryCode()).append("_");

                String countryName = address_temp.getCountryName() == null ? "" : address_temp.getCountryName();
                String adminArea = address_temp.getAdminArea() == null ? "" : address_temp.getAdminArea();
                String locality = address_temp.getLocality() == null ? "" : address_temp.getLocality();
                String subLocality = address_temp.getSubLocality() == null ? "" : address_temp.getSubLocality();
                String thoroughfare = address_temp.getThoroughfare() == null ? "" : address_temp.getThoroughfare();
                String featureName = address_temp.getFeatureName() == null ? "" : address_temp.getFeatureName();
                address = countryName + adminArea + locality + subLocality + thoroughfare + featureName;
                System.out.println("" + address);
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("err:" + e.toString());
        }
        return address;
    }

    /**
     * Null info drops the alarm. The title is type name,time and the text is plate,address. An
     * empty address is replaced by the bracketed coordinates, so lat 22.5 and lng 113.9 give
     * (22.5,113.9).
     */
    public static void createNotification(WsAlarmPushInfo info, String address) {
        if (info == null) {
            Log.e(TAG, " createNotification mAlarmPushInfo == null");
            return;
        }
        if (TextUtils.isEmpty(address)) {
            address = "(" + info.lat + "," + info.lng + ")";
        }

        String title = info.alarmTypeName+ "," + info.dateTime + "";
        String content = info.plateIdNo + "," +address;
        WebSocketUtil.createNotification(GViewerApp.app(),title,content);
    }


    /**
     * The argument order is longitude first, while both URL builders put latitude first in the
     * query. The fetch runs on a new thread so network I/O stays off the calling thread, which
     * Android forbids on the main thread. join still makes this call wait until the fetch ends.
     * The result can be null as well as empty.
     */
    public static String getCurrentAddress(String longitude, String latitude) {
        String url;
        if (GViewerApp.app().isMapBaidu()) {
            url = getBaiduUrl(longitude, latitude);
        } else {
            boolean isCn = GViewerApp.app().isCn();
            url = getGoogleUrl(isCn, longitude, latitude);
        }

        if (TextUtils.isEmpty(url)) {
            Log.e("ddd", "url is null");
            return "";
        }
        final String finalUrl = url;
        final String[] address = new String[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                address[0] = getAddress(finalUrl);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the interrupt flag; address[0] may
            // still be null at that point.
            Thread.currentThread().interrupt();
        }
        return address[0];
    }

    /**
     * When isCn is false the maps.google.com host is used, otherwise ditu.google.cn. The language
     * parameter joins language and country from app settings, so en and US give en-US.
     */
    public static String getGoogleUrl(boolean isCn, String longitude, String latitude) {
        String url;
        if (!isCn) {
            url = "http://maps.google.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=" + GViewerApp.app().getLanguage() + "-" + GViewerApp.app().getCountry();
        } else {
            url = "http://ditu.google.cn/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=" + GViewerApp.app().getLanguage() + "-" + GViewerApp.app().getCountry();
        }
        return url;
    }

    public static String getBaiduUrl(String longitude, String latitude) {
        return "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&output=json&location=" + latitude + "," + longitude;
    }


    /**
     * Performs a blocking GET, reads the whole body as UTF-8 and parses it as JSON. isMapBaidu is
     * read again here to pick the reply format, so it must match the setting used to build the
     * URL. Returns null when results is empty or its first entry lacks formatted_address, and an
     * empty string when expected keys are missing or on a network or JSON error. The connection
     * manager is shut down on every path.
     */
    public static String getAddress(String url) {
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        StringBuilder builder = new StringBuilder();
        String address_name = "";
        try {
            HttpEntity entity = client.execute(get).getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                reader.close();
            }
            // A missing entity leaves the builder empty, so this parse throws and the result is an
            // empty string.
            JSONObject data = new JSONObject(builder.toString());
            Log.e("ddd", "----------0------" + builder.toString());
            if (GViewerApp.app().isMapBaidu()) {
                if (data.has("result")) {
                    JSONObject result = data.getJSONObject("result");
                    if (result.has("formatted_address")) {
                        Log.e("ddd", "----------3------");
                        address_name = result.getString("formatted_address");
                    } else {
                        Log.e("ddd", "----------2------");
                    }
                } else {
                    Log.e("ddd", "----------1------");
                }
            } else {
                if (data.has("results")) {
                    JSONArray results = data.getJSONArray("results");
                    int length = results.length();
                    if (length == 0) {
                        return null;
                    }
                    JSONObject result = results.getJSONObject(0);
                    if (result.has("formatted_address")) {
                        address_name = result.getString("formatted_address");
                    } else {
                        return null;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return address_name;
    }
}
