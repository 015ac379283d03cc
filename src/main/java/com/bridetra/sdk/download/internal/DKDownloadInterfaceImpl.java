/*
 * Implements DKDownloadInterface by pausing tasks through Aria directly and sending every start
 * and patch request to the static methods of DownloadWapper, so the space, network and Wi-Fi
 * checks there apply to all of them.
 */
package com.bridetra.sdk.download.internal;

import android.content.Context;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DownloadWapper;

public class DKDownloadInterfaceImpl implements DKDownloadInterface {
	public static DKDownloadInterfaceImpl instance;

	/**
	 * Lazily created shared instance; DKDownloadInternal obtains it in its constructor.
	 */
	public static synchronized DKDownloadInterfaceImpl getInstance() {
		if (instance == null) {
			instance = new DKDownloadInterfaceImpl();
		}
		return instance;
	}

	@Override
	public void stopDownload(Context context, DownloadEntity downloadEntity) {
		// The task is found by its download URL, so the entity only needs a URL for the pause.
		Aria.download(context).load(downloadEntity.getDownloadUrl()).pause();
	}

	@Override
	public void startDownload(Context context, DownloadEntity downloadEntity) {
		DownloadWapper.startDownLoad(context, downloadEntity);
	}

	@Override
	public void startDownload(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadurl, String versionCode, String fileSize, String md5) {
		// Goes to the overload without a listener, so onTaskAdd is never reported from here.
		DownloadWapper.startDownLoad(context, packageName, downloadPath, iconUrl, gameID, name, downloadurl,
				versionCode, fileSize, md5);
	}

	@Override
	public void patchDownload(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadUrl, String versionCode, String fileSize, String md5, String orignalUrl) {
		DownloadWapper.downloadPatch(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl,
				versionCode, fileSize, md5, orignalUrl);
	}

}
