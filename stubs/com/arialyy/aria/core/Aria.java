// Stand-in for the modified Aria download library that the SDK was built against: a small working
// replacement written from the SDK's calls (see the README). The receiver that Aria.download gives.
package com.arialyy.aria.core;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTarget;
import com.arialyy.aria.core.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class Aria {
	private final AriaManager manager;

	private Aria(AriaManager manager) {
		this.manager = manager;
	}

	public static Aria download(Context context) {
		return new Aria(AriaManager.getInstance(context));
	}

	public DownloadTarget load(String url) {
		DownloadEntity entity = manager.record(url);
		if (entity == null) {
			entity = new DownloadEntity();
			entity.setDownloadUrl(url);
		}
		return new DownloadTarget(entity);
	}

	public DownloadTarget loadPackageName(String packageName) {
		return new DownloadTarget(getEntity(packageName));
	}

	public DownloadEntity getEntity(String packageName) {
		for (DownloadEntity entity : manager.entities()) {
			if (entity.getPackageName() != null && entity.getPackageName().equals(packageName)) {
				return entity;
			}
		}
		return null;
	}

	public List<DownloadEntity> getTaskList() {
		return manager.entities();
	}

	public List<DownloadEntity> getEntityByState(int state) {
		List<DownloadEntity> list = new ArrayList<>();
		for (DownloadEntity entity : manager.entities()) {
			if (entity.getState() == state) {
				list.add(entity);
			}
		}
		return list;
	}

	public List<DownloadEntity> getEntityUncompleteAndInstalled() {
		List<DownloadEntity> list = getTaskList();
		list.removeAll(getEntityByState(3));
		return list;
	}

	public List<DownloadEntity> getCompleteAndInstalled() {
		List<DownloadEntity> list = getEntityByState(3);
		list.addAll(getEntityByState(5));
		return list;
	}

	public void addSchedulerListener(DownloadSchedulerListener listener) {
		manager.listeners.add(listener);
	}

	/** Called on the main thread; each method is empty, so a listener overrides what it needs. */
	public static class DownloadSchedulerListener {
		public void onPre(DownloadTask task) {
		}

		public void onTaskPre(DownloadTask task) {
		}

		public void onTaskAdd(DownloadTask task) {
		}

		public void onTaskStart(DownloadTask task) {
		}

		public void onTaskResume(DownloadTask task) {
		}

		public void onTaskStop(DownloadTask task) {
		}

		public void onTaskCancel(DownloadTask task) {
		}

		public void onTaskFail(DownloadTask task) {
		}

		public void onTaskComplete(DownloadTask task) {
		}

		public void onTaskRunning(DownloadTask task) {
		}

		public void onTaskInstalled(DownloadTask task) {
		}

		public void onTaskChecking(DownloadTask task) {
		}
	}
}
