/*
 * Offers the app one shared entry point for download actions and, the first time it is created,
 * runs a background check that may show a reminder toast. The constructor queries Aria off the
 * main thread and counts finished entries whose file still exists or whose package is installed.
 * Back on the main thread it shows a long toast with that count, limited by a timestamp kept in
 * the dk_download preferences. Every download call is handed to the DKDownloadInternal singleton,
 * which passes it to DKDownloadInterfaceImpl and from there to DownloadWapper.
 */
package com.bridetra.sdk.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.internal.DKDownloadInternal;
import com.bridetra.sdk.download.utils.PackageUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;

import java.io.File;
import java.util.List;

public class DKDownloadPlatform {
	/**
	 * Created lazily by getInstance; the constructor's background task keeps the Context from that
	 * first call.
	 */
	public static DKDownloadPlatform instance;
	private long lastTime = 0;
	/**
	 * Set to true only by startDownload(Context, DownloadEntity); nothing in this class resets it.
	 */
	public static boolean mDownloadFlag = false;

	private DKDownloadPlatform(final Context activity) {
		mPlatformInternal = DKDownloadInternal.getInstance();
		new AsyncTask<String, String, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				int count = 0;
				int count2 = 0;
				List<DownloadEntity> mQueueList = Aria.download(activity).getTaskList();
				if (mQueueList != null && mQueueList.size() > 0) {
					for (DownloadEntity entity : mQueueList) {
						if (PackageUtil.isInstalled(activity, entity.getPackageName())) {
							count++;
						}
					}
				}

				// completed downloads whose file is still there or whose app is installed
				List<DownloadEntity> mList = Aria.download(activity).getEntityByState(3);
				if (mList != null) {
					for (int i = 0; i < mList.size(); i++) {
						File file = new File(mList.get(i).getDownloadPath());
						if (file.isFile() && file.exists()
								|| PackageUtil.isInstalled(activity, mList.get(i).getPackageName())) {
							count2++;
						}
					}
				}

				// Only this second count decides whether the toast appears, and it is the number
				// formatted into the toast text.
				return count2;
			}

			@Override
			protected void onPostExecute(Integer res) {

				if (res > 0) {
					SharedPreferences sp = activity.getSharedPreferences("dk_download", Context.MODE_PRIVATE);
					lastTime = sp.getLong("lastTime", 0);
					// show the reminder at most once a day
					if (lastTime + 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
						lastTime = System.currentTimeMillis();
						SharedPreferences.Editor editor = sp.edit();
						editor.putLong("lastTime", lastTime);
						// The new time is stored before the toast is built, so the next reminder
						// waits a full day from this point.
						editor.commit();

						Toast.makeText(activity.getApplicationContext(),
								String.format(ResourceUtil.getString(activity, "dk_dl_label_uninstall"), res),
								Toast.LENGTH_LONG).show();
					}
				}
			};
		}.execute();

	}

	/**
	 * Later calls return the existing instance and ignore their Context, so the startup check runs
	 * only once while the static instance lives.
	 */
	public static synchronized DKDownloadPlatform getInstance(Context act) {
		if (instance == null) {
			instance = new DKDownloadPlatform(act);
		}
		return instance;
	}

	private DKDownloadInternal mPlatformInternal;

	public void stopDownload(Context context, DownloadEntity downloadEntity) {
		mPlatformInternal.stopDownload(context, downloadEntity);
	}

	public void startDownload(Context context, DownloadEntity downloadEntity) {
		mPlatformInternal.startDownload(context, downloadEntity);
		mDownloadFlag = true;
	}

	public void startDownload(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadurl, String versionCode, String fileSize, String md5) {
		mPlatformInternal.startDownload(context, packageName, downloadPath, iconUrl, gameID, name, downloadurl,
				versionCode, fileSize, md5);
	}

	public void downloadPatch(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadUrl, String versionCode, String fileSize, String md5, String orignalUrl) {
		mPlatformInternal.downloadPatch(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl,
				versionCode, fileSize, md5, orignalUrl);
	}

	/**
	 * Opens the app if its package is installed; otherwise shows a short toast and starts the
	 * download again through startDownload, which also sets mDownloadFlag.
	 */
	public void startInstalledApp(Context context, DownloadEntity downloadEntity) {
		if (PackageUtil.isInstalled(context, downloadEntity.getPackageName())) {
			PackageUtil.openApp(context, downloadEntity.getPackageName());
		} else {
			Toast.makeText(context, ResourceUtil.getStringId(context, "dk_dl_label_redownload"),
					Toast.LENGTH_SHORT).show();
			startDownload(context, downloadEntity);
		}
	}
}
