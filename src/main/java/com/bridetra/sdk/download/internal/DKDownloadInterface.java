/*
 * Declares the operations a download platform offers: stopping or resuming a saved entity,
 * starting a game download from its package, path, icon, id, name, url, version, size and md5, and
 * a patch download that also carries the original url.
 */
package com.bridetra.sdk.download.internal;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;

public interface DKDownloadInterface {
	void stopDownload(Context context, DownloadEntity downloadEntity);

	void startDownload(Context context, DownloadEntity downloadEntity);

	void startDownload(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadurl, String versionCode, String fileSize, String md5);

	void patchDownload(Context context, String packageName, String downloadPath, String iconUrl, String gameID,
			String name, String downloadUrl, String versionCode, String fileSize, String md5, String orignalUrl);
}
