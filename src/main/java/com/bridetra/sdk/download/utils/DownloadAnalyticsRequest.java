/*
 * Builds one analytics event for a download or install step and posts it off the calling thread. A
 * static doAnalytics overload creates a request. Its constructor gathers device and network
 * details through DeviceUtil into a JSON object, Base64-encodes it and stores it. ThreadHelper
 * then runs the request, and run posts the action and the encoded data as a form through
 * OkHttpHelper. The values set by init are static and shared by every later request, so init must
 * run first for the first event to carry them instead of the defaults.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class DownloadAnalyticsRequest implements Runnable{

    public static String TAG = "DownloadAnalytics";

    private static final String url = "https://stats.example/bilog";

    /**
     * 开始下载
     */
    public static final String begindownload = "begindownload";

    /**
     * 暂停下载
     */
    public static final String pausedownload = "pausedownload";

    /**
     * 继续下载
     */
    public static final String continuedownload = "continuedownload";

    /**
     * 取消下载
     */
    public static final String canceldownload = "canceldownload";

    /**
     * 下载完成
     */
    public static final String finishdownload = "finishdownload";

    /**
     * 下载失败
     */
    public static final String faildownload = "faildownload";

    /**
     * 开始安装
     */
    public static final String begininstall = "begininstall";

    /**
     * 完成安装
     */
    public static final String finishinstall = "finishinstall";

    /**
     * 安装失败
     */
    public static final String failinstall = "failinstall";

    // 错误码
    /**
     * 客户端网络异常
     */
    public static final int errCode_clientNet = 101;
    /**
     * 服务器异常，无资源可下载 失败的时候的错误码
     */
    public static final int errCode_ServerNoSource = 102;
    /**
     * 其他
     */
    public static final int errCode_other = 103;

    /**
     * 安装失败
     */
    public static final int errCode_failInstall = 204;

    /**
     * These are shared by all requests and keep these defaults, an empty appid included, until
     * init is called.
     */
    private static String appid = "";
    private static String channelid = "download_demo";
    private static String sdkver = "1.0.0";

    /**
     * Overwrites all three values without a null check. Requests built afterwards read the new
     * values, while requests already built keep the JSON they captured.
     */
    public static void init(String appid, String channelid, String sdkver) {
        DownloadAnalyticsRequest.appid = appid;
        DownloadAnalyticsRequest.channelid = channelid;
        DownloadAnalyticsRequest.sdkver = sdkver;
    }

    private String myUrl = "";
    private String action = "";
    private String data = "";

    /**
     * @param action      use a DownloadAnalyticsRequest action value, e.g. begininstall
     * @param errCode     error code, 0 for none
     */
    public DownloadAnalyticsRequest(Context context, String action, String packageName, int errCode, String fileSize) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("action", action);

            jsonObj.put("appid", appid);
            jsonObj.put("deviceid", DeviceUtil.getIMEI(context));
            jsonObj.put("sdkver", "danji_" + sdkver);
            jsonObj.put("channelid", channelid);
            jsonObj.put("net_status", DeviceUtil.getNetworkState(context));

            jsonObj.put("mac_wifi", DeviceUtil.getMAC(context));
            jsonObj.put("mac_3g", DeviceUtil.getMAC(context));

            jsonObj.put("baiduid", "");
            jsonObj.put("duokuid", "");

            jsonObj.put("platform", "android");

            jsonObj.put("carrierinfo", DeviceUtil.getProvidersName(context));

            jsonObj.put("ua", android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL + "|android|" + Build.VERSION.SDK_INT);

            // The codes field is always present as a string: an errCode of 102 becomes "102", and
            // 0 becomes "".
            if (0 != errCode) {
                jsonObj.put("codes", errCode + "");
            } else {
                jsonObj.put("codes", "");
            }

            jsonObj.put("packagename", packageName);

            // Unlike codes, packagesize is left out entirely when fileSize is null or empty.
            if (!TextUtils.isEmpty(fileSize)) {
                jsonObj.put("packagesize", fileSize);
            }

            myUrl = DownloadAnalyticsRequest.url;
            this.action = action;
            // Base64.DEFAULT wraps its output with line breaks every 76 characters and adds a
            // trailing newline. This encoded form is what run sends.
            data = Base64.encodeToString(jsonObj.toString().getBytes("utf-8"), Base64.DEFAULT);
            // Logs the readable JSON at error level, while run logs only the encoded data.
            Log.e(TAG, "url = " + myUrl + "\n action = " + this.action + "\n data = " + jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes no error code (0) and no size (null).
     */
    public static void doAnalytics(Context context, String action, String packageName) {
        DownloadAnalyticsRequest.doAnalytics(context, action, packageName, 0, null);
    }

    public static void doAnalytics(Context context, String action, String packageName, int errCode) {
        DownloadAnalyticsRequest.doAnalytics(context, action, packageName, errCode, null);
    }

    public static void doAnalytics(Context context, String action, String packageName, String fileSize) {
        DownloadAnalyticsRequest.doAnalytics(context, action, packageName, 0, fileSize);
    }

    /**
     * Every overload ends here. Device data is read on the calling thread inside the constructor,
     * and only the network post runs through ThreadHelper.
     */
    public static void doAnalytics(Context context, String action, String packageName, int errCode, String fileSize) {
        DownloadAnalyticsRequest request = new DownloadAnalyticsRequest(context, action, packageName, errCode, fileSize);
        ThreadHelper.execute(request);
    }

    @Override
    public void run() {
        try {
            // Any exception, including a network failure, is printed and dropped, so a lost event
            // is not retried. The returned Response is not read.
            RequestBody postBody = new FormBody.Builder().add("action", action).add("data", data).build();
            Request postRequest = OkHttpHelper.getHttpPostBuilder(myUrl).post(postBody).build();
            Log.d(TAG, "url = " + myUrl + "\n action = " + this.action + "\n data = " + data);
            OkHttpHelper.execute(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
