/*
 * Turns download requests into Aria tasks after checking storage space, network state and the task
 * limit. The string-based entry points check space and network, and then startDown either starts
 * the task or, when the execute pool is full, only adds it. The entity-based entry points go
 * through showNonWIFIAlert first, which on a non-Wi-Fi network moves the start into a confirmation
 * dialog. downloadPatch builds a DownloadEntity and then follows that entity path.
 */
package com.bridetra.sdk.download;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTarget;
import com.arialyy.aria.core.queue.DownloadTaskQueue;
import com.bridetra.sdk.download.utils.NetWorkUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;
import com.bridetra.sdk.download.utils.SDCardUtil;

public class DownloadWapper {

	public static void startDownLoad(Context context, String packageName, String downloadPath, String iconUrl,
			String gameID, String name, String downloadUrl, String versionCode, String fileSize, String md5) {
		// A null listener means there is no onTaskAdd callback when the task is only queued.
		startDownLoad(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl, versionCode, fileSize,
				md5, null);
	}

	public static void downloadPatch(Context context, String packageName, String downloadPath, String iconUrl,
			String gameID, String name, String downloadUrl, String versionCode, String fileSize, String md5,
			String orignalUrl) {
		// Only space is checked here; the network check happens later inside
		// startDownLoad(Context, DownloadEntity). fileSize is used for this check and is not
		// copied into the entity.
		if (!SDCardUtil.spaceIsEnough(context, fileSize)) {
			return;
		}
		DownloadEntity patchEntity = new DownloadEntity();
		patchEntity.setDownloadUrl(downloadUrl);
		patchEntity.setDownloadPath(downloadPath);
		patchEntity.setOrignalUrl(orignalUrl);
		patchEntity.setVersionCode(versionCode);
		patchEntity.setGameName(name);
		patchEntity.setIconUrl(iconUrl);
		patchEntity.setGameID(gameID);
		patchEntity.setPackageName(packageName);
		patchEntity.setMd5(md5);
		startDownLoad(context, patchEntity);
	}

	public static void startDownLoad(Context context, String packageName, String downloadPath, String iconUrl,
			String gameID, String name, String downloadUrl, String versionCode, String fileSize, String md5,
			Aria.DownloadSchedulerListener listener) {
		// Both failures return without starting anything and without calling the listener.
		if (!SDCardUtil.spaceIsEnough(context, fileSize)) {
			return;
		}
		if (!NetWorkUtil.networkValid(context)) {
			return;
		}
		startDown(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl, versionCode, md5, listener);
	}

	public static void startDown(Context context, String packageName, String downloadPath, String iconUrl,
			String gameID, String name, String downloadUrl, String versionCode, String md5,
			Aria.DownloadSchedulerListener listener) {
		// Looks up an existing task by package name so that a task for another version can be
		// dropped first.
		DownloadEntity downloadEntity = Aria.download(context).getEntity(packageName);
		// For example, a stored task with version 3 and a request for version 4 is cancelled
		// before the new one is loaded; an empty versionCode or an unknown package skips the
		// cancel.
		if (!TextUtils.isEmpty(versionCode) && downloadEntity != null
				&& !versionCode.equals(downloadEntity.getVersionCode())) {
			Aria.download(context).loadPackageName(packageName).cancel();
		}
		DownloadTarget downloadTarget = Aria.download(context).load(downloadUrl).setVersionCode(versionCode)
				.setDownloadPath(downloadPath).setIconUrl(iconUrl).setGameID(gameID).setDownloadName(name)
				.setPackageName(packageName).setMd5(md5);

		// With a maximum of 2 tasks and 2 already running, exeSize 2 >= 2 takes the add branch;
		// with 1 running, the task starts at once.
		int exeSize = DownloadTaskQueue.getInstance().getExecutePool().size();
		if (exeSize >= AriaManager.getInstance(AriaManager.APP).getDownloadConfig().getMaxTaskNum()) {
			downloadTarget.add();
			if (listener != null) {
				// the queue is full, so the task was only added to the cache, not started
				listener.onTaskAdd(DownloadTaskQueue.getInstance().getCachePool().getTask(downloadUrl));
			}
		} else {
			// The listener is not called on this branch.
			downloadTarget.start();
		}
	}

	/**
	 * Returns with nothing started when showNonWIFIAlert returns true; on a non-Wi-Fi network the
	 * dialog's right button later starts the task with the same fields set here.
	 */
	public static void startDownLoad(Context context, DownloadEntity entity) {
		if (showNonWIFIAlert(context, entity, false)) {
			return;
		}
		Aria.download(context).load(entity.getDownloadUrl()).setDownloadPath(entity.getDownloadPath())
				.setMd5(entity.getMd5()).setOrignal(entity.getOrignalUrl()).setPackageName(entity.getPackageName())
				.setVersionCode(entity.getVersionCode()).setIconUrl(entity.getIconUrl()).setGameID(entity.getGameID())
				.setDownloadName(entity.getGameName()).start();
	}

	/**
	 * Resumes through reTry with only URL, path and MD5 set, unlike startDownLoad, which also sets
	 * package, version, icon, game ID and name.
	 */
	public static void reStartDownLoad(Context context, DownloadEntity entity) {
		if (showNonWIFIAlert(context, entity, true)) {
			return;
		}
		Aria.download(context).load(entity.getDownloadUrl()).setDownloadPath(entity.getDownloadPath())
				.setMd5(entity.getMd5()).reTry();
	}

	// returns true when the caller must not start the download itself
	private static boolean showNonWIFIAlert(final Context context, final DownloadEntity entity, final boolean retry) {
		// No network returns true with no dialog, and Wi-Fi returns false so the caller starts the
		// task. Any other network shows the dialog and returns true at once, because the dialog's
		// buttons act later.
		if (!NetWorkUtil.networkValid(context)) {
			return true;
		}
		if (!NetWorkUtil.networkIsWifi(context)) {
			final Dialog confirmDialog = new Dialog(context,
					ResourceUtil.getStyleId(context, "dk_dl_style_dialog_style_zoom"));
			confirmDialog.setCancelable(true);
			View contentView = View.inflate(context,
					ResourceUtil.getLayoutId(context, "dk_dl_delete_confirm_dialog_layout"), null);
			TextView progress_message_body = contentView.findViewById(R.id.progress_message_body);
			progress_message_body.setText(ResourceUtil.getStringId(context, "dk_no_network_dialog_hint"));
			TextView buttonLeft = contentView.findViewById(R.id.dialog_button_left);
			TextView buttonRight = contentView.findViewById(R.id.dialog_button_right);

			buttonLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					if (entity != null) {
						// Declining marks the stored entity with state 6 and saves it with
						// update(); nothing is started.
						entity.setState(6);
						entity.update();
					}
				}
			});
			buttonRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadTarget target = Aria.download(context).load(entity.getDownloadUrl())
							.setDownloadPath(entity.getDownloadPath()).setMd5(entity.getMd5());
					// The retry flag picks the same calls the caller would have made: reTry for
					// reStartDownLoad, and a full start for startDownLoad.
					if (retry) {
						target.reTry();
					} else {
						target.setOrignal(entity.getOrignalUrl()).setPackageName(entity.getPackageName())
								.setVersionCode(entity.getVersionCode()).setIconUrl(entity.getIconUrl())
								.setGameID(entity.getGameID()).setDownloadName(entity.getGameName()).start();
					}
					confirmDialog.dismiss();
				}
			});
			confirmDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			confirmDialog.show();
			return true;
		}
		return false;
	}

}
