/*
 * Exposes download controls to JavaScript in a WebView. The WebView calls the action methods on a
 * thread of its own, so they only wrap the app_info string in a Message with a code and send it to
 * the supplied Handler, which does the work on its own thread. appCallbackRegister stores
 * JavaScript callback names per package in a map that the constructor shares with the caller.
 * getAppState answers at once from Aria's stored task.
 */
package com.bridetra.sdk.download.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.utils.H5DownloadUtil;

import java.util.HashMap;

public class DKDownloadJSBridge {
	private Handler mHandler;
	private Activity mContext;

	private HashMap<String, CallBackBean> mCallbacks = new HashMap<>();

	/**
	 * These are the what codes placed on each Message; the Handler that receives them has to use
	 * the same numbers.
	 */
	private final int DownloadApp = 1;
	private final int PauseDownload = 2;
	private final int InstallAPP = 3;
	private final int OpenApp = 4;
	private final int ContinueDownloadApp = 5;

	public static class CallBackBean {
		public CallBackBean(String stateChange, String porgressChange) {
			this.stateChange = stateChange;
			this.porgressChange = porgressChange;
		}

		public String stateChange;
		public String porgressChange;
	}

	public DKDownloadJSBridge(Handler handler, Activity context, HashMap<String, CallBackBean> callbacks) {
		mHandler = handler;
		mContext = context;
		// Replaces the empty default map with the caller's, so registrations made from JavaScript
		// are seen by whoever holds that map.
		mCallbacks = callbacks;
	}

	@JavascriptInterface
	public void installApp(String app_info) {
		Message msg = mHandler.obtainMessage();
		msg.what = InstallAPP;
		msg.obj = app_info;
		msg.sendToTarget();
	}

	@JavascriptInterface
	public void launchApp(String app_info) {
		Message msg = mHandler.obtainMessage();
		msg.what = OpenApp;
		msg.obj = app_info;
		msg.sendToTarget();
	}

	@JavascriptInterface
	public synchronized void downloadApp(String app_info) {
		Message msg = mHandler.obtainMessage();
		msg.what = DownloadApp;
		msg.obj = app_info;
		msg.sendToTarget();
	}

	@JavascriptInterface
	public synchronized void continueDownloadApp(String app_info) {
		Message msg = mHandler.obtainMessage();
		msg.what = ContinueDownloadApp;
		msg.obj = app_info;
		msg.sendToTarget();
	}

	@JavascriptInterface
	public void pauseDownloadApp(String app_info) {
		Message msg = mHandler.obtainMessage();
		msg.what = PauseDownload;
		msg.obj = app_info;
		msg.sendToTarget();
	}

	@JavascriptInterface
	public void appCallbackRegister(String packageName, String versionCode, String stateChange, String porgressChange) {
		// versionCode is ignored, and a second registration for the same package replaces the
		// first.
		mCallbacks.put(packageName, new CallBackBean(stateChange, porgressChange));
	}

	@JavascriptInterface
	public int getAppState(String packageName, String versionCode) {
		try {
			int flag = 0;
			DownloadEntity entity = Aria.download(mContext).getEntity(packageName);
			String gameID = "-1";
			if (entity != null) {
				flag = entity.getState();
				Log.e("state:", flag + "");
				gameID = entity.getGameID();
			} else {
				// With no stored task, a placeholder entity is built so that getState still runs,
				// with flag 0 and a null stored version.
				entity = new DownloadEntity();
				entity.setPackageName(packageName);
				entity.setVersionCode(null);
				entity.setDownloadPath("asdf");

				Log.e("TAG", "未找到指定包名:" + packageName + " 的下载任务");
			}
			flag = H5DownloadUtil.getState(mContext, flag, entity.getPackageName(), entity.getDownloadPath(),
					entity.getVersionCode(), versionCode);
			Log.e("TAG", entity.getFileName() + "  " + flag);
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception is logged and reported as 0, the same starting flag used when no task
		// exists.
		return 0;
	}
}
