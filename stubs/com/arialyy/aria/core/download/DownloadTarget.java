// Stand-in for the modified Aria download library (see the README): what Aria.download(context).load
// gives; its setters fill the record and its verbs hand it to the task queue.
package com.arialyy.aria.core.download;

import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.queue.DownloadTaskQueue;

public class DownloadTarget {
	private final DownloadEntity entity;
	private final DownloadTaskQueue queue = DownloadTaskQueue.getInstance();

	public DownloadTarget(DownloadEntity entity) {
		this.entity = entity;
	}

	public DownloadTarget setVersionCode(String versionCode) {
		entity.setVersionCode(versionCode);
		return this;
	}

	public DownloadTarget setDownloadPath(String downloadPath) {
		entity.setDownloadPath(downloadPath);
		return this;
	}

	public DownloadTarget setIconUrl(String iconUrl) {
		entity.setIconUrl(iconUrl);
		return this;
	}

	public DownloadTarget setGameID(String gameID) {
		entity.setGameID(gameID);
		return this;
	}

	public DownloadTarget setDownloadName(String name) {
		entity.setGameName(name);
		return this;
	}

	public DownloadTarget setPackageName(String packageName) {
		entity.setPackageName(packageName);
		return this;
	}

	public DownloadTarget setMd5(String md5) {
		entity.setMd5(md5);
		return this;
	}

	public DownloadTarget setOrignal(String orignalUrl) {
		entity.setOrignalUrl(orignalUrl);
		return this;
	}

	/** Puts the task among the waiting ones. */
	public void add() {
		queue.start(entity, true);
	}

	/** Runs the task now while fewer than the maximum run, else it waits. */
	public void start() {
		queue.start(entity, false);
	}

	public void pause() {
		DownloadTask task = queue.halt(entity);
		task.change(2, l -> l.onTaskStop(task));
	}

	/** Stops the task and deletes its file and its record. */
	public void cancel() {
		DownloadTask task = queue.halt(entity);
		task.deleteFile();
		AriaManager.getInstance(AriaManager.APP).remove(entity);
		task.post(l -> l.onTaskCancel(task));
	}

	/** Deletes the partial file and downloads afresh. */
	public void reTry() {
		queue.halt(entity).deleteFile();
		start();
	}
}
