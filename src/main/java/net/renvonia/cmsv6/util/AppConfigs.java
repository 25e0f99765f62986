/*
 * Builds the server endpoint addresses and the local image cache path used by the rest of the app.
 * Login, logout and the three vehicle URLs are absolute: the server address held by the app object
 * plus an action name, and the vehicle URLs pick one of two action families by is808Server(). The
 * alarm and upload URLs are relative paths whose query values are joined in as given, so any
 * escaping has to be done first, for example with toURLEncoded.
 */
package net.renvonia.cmsv6.util;

import android.util.Log;

import java.net.URLEncoder;

import net.renvonia.cmsv6.app.GViewerApp;

/**
 * 应用程序配置类：用于保存和访问应用程序配置
 */
public class AppConfigs{

    public static long useid; //上传图片的useId

    /**
     * 登录接口
     */
    public static String getLoginUrl(){

        // The server address is read again on every call, so a server change shows up in the next
        // URL; the action name is appended with no separator added.
        return GViewerApp.app().getServerAddress() + "LoginAction_loginMobile.action";
    }

    /**
     * 注销接口
     */
    public static String getLoginOutUrl(){
        return GViewerApp.app().getServerAddress() + "LoginAction_logout.action";
    }

    /**
     * 获取车辆列表的接口
     */
    public static  String getVehicleListUrl(){
        // The same is808Server() test chooses the action family here, in getVehicleStatuesUrl and
        // in getVehicleTrackUrl, and the flag is re-read each time.
        if (GViewerApp.app().is808Server()) {
            return GViewerApp.app().getServerAddress() + "StandardLoginAction_getUserVehicleEx.action";
        } else {
            return GViewerApp.app().getServerAddress() + "PriviAction_vehicle.action";
        }
    }

    /**
     * 获取车辆状态的接口
     */
    public static  String getVehicleStatuesUrl(){
        if ( GViewerApp.app().is808Server()){
            return GViewerApp.app().getServerAddress() + "StandardPositionAction_statusEx.action";
        }else{
            return GViewerApp.app().getServerAddress() + "PositionAction_status.action";
        }
    }

    /**
     * 车辆轨迹信息
     */
    public static  String getVehicleTrackUrl(){
        if (GViewerApp.app().is808Server()) {
            return GViewerApp.app().getServerAddress() + "StandardTrackAction_queryEx.action";
        } else {
            return GViewerApp.app().getServerAddress() + "MobileAction_track.action";
        }
    }
    public static String getImgPath(){
        // Both CameraUtils and CompressImageUtil write their image files under this cache
        // directory.
        return StorgeUtils.getCacheDirectory(GViewerApp.app()).toString();
    }

    /**
     * 查询报警列表
     */
    public static  String getAlarmListUrl(String devIdnos, String beginTime, String endTime, int pageIndex){
        // Values go in unescaped; for example ("D1", "t0", "t1", 2) gives
        // mobile/alarmList.do?devIdnos=D1&beginTime=t0&endTime=t1&pageIndex=2&pageSize=15, with
        // the page size fixed at 15.
        return "mobile/alarmList.do?"
                +"devIdnos="+devIdnos
                +"&beginTime="+beginTime
                +"&endTime="+endTime
                +"&pageIndex="+pageIndex
                +"&pageSize="+ "15";
    }

    /**
     * 报警处理
     */
    public static  String doAlarmHandleUrl(String id ,String userId ,int handleFlag){
        // handleflag is the int written in decimal; id and userId are appended as given.
        return "mobile/alarmHandle.do?"
                +"id="+id
                +"&userId="+userId
                +"&handleway="+"handleway"
                +"&handleflag="+handleFlag;
    }

    /**
     * 报警处理返回的附件
     */
    public static  String doWatchEviUrl(String attachFileDir){
        return "mobile/fileDownload.do?"
                +"attachfiledir="+attachFileDir;
    }

    /**
     * 格式化为URL协议规定的HTTP传输字符串
     */
    public static String toURLEncoded(String value, String charset) {
        // Null or empty input logs and returns "", the same result as an encoding failure, so
        // callers cannot tell the two cases apart.
        if (value == null || value.equals("")) {
            Log.d("", "toURLEncoded error:" + value);
            return "";
        }
        try {
            // charset names the encoding used for the percent escapes; an unknown name throws
            // UnsupportedEncodingException, which the catch turns into "".
            return URLEncoder
                    .encode(new String(value.getBytes(), "UTF-8"), charset);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 上传图片时候的信息
     */
    public static String getUploadImgInfoUrl() {
        return "moblie/driverUploadImg.do";
    }

    /**
     * 上传图片地址
     */
    public static String getUploadImgUrl() {
        // Relative like the alarm paths, so the caller must join it to a base address.
        return "driver/portrait.do";
    }
}
