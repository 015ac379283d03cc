/*
 * Sits between DKDownloadPlatform and the DKDownloadInterface implementation, forwarding each call
 * unchanged to the instance it gets from DKDownloadInterfaceImpl.getInstance() when it is first
 * created.
 */
package com.bridetra.sdk.download.internal;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;

public class DKDownloadInternal {
	/**
	 * Fixed at construction; every method forwards to it, so changing which implementation is used
	 * only needs this assignment.
	 */
	private DKDownloadInterface mPlatform;
	public static DKDownloadInternal instance;

	private DKDownloadInternal() {
		mPlatform = DKDownloadInterfaceImpl.getInstance();
	}

	public static synchronized DKDownloadInternal getInstance() {
		if (instance == null) {
			instance = new DKDownloadInternal();
		}
		return instance;
	}

	public void stopDownload(Context context, DownloadEntity downloadEntity) {
		mPlatform.stopDownload(context, downloadEntity);
	}

	public void startDownload(Context context, DownloadEntity downloadEntity) {
		mPlatform.startDownload(context, downloadEntity);
	}

	public void startDownload(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadurl, String versionCode, String fileSize, String md5) {
		mPlatform.startDownload(context, packageName, downloadPath, iconUrl, gameID, name, downloadurl, versionCode,
				fileSize, md5);
	}

	public void downloadPatch(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadUrl, String versionCode, String fileSize, String md5, String orignalUrl) {
		// The interface names this operation patchDownload, while this class and
		// DKDownloadPlatform call it downloadPatch.
		mPlatform.patchDownload(context, packageName, downloadPath, iconUrl, gameID, name, downloadUrl, versionCode,
				fileSize, md5, orignalUrl);
	}
}
