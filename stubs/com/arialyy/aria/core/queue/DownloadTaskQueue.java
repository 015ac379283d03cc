// Stand-in for the modified Aria download library (see the README): the running and the waiting
// tasks of one application, changed on the main thread only.
package com.arialyy.aria.core.queue;

import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;

import java.util.LinkedHashMap;

public class DownloadTaskQueue {
	public final AriaManager manager;
	private final Pool executePool = new Pool();
	private final Pool cachePool = new Pool();

	public DownloadTaskQueue(AriaManager manager) {
		this.manager = manager;
	}

	public static DownloadTaskQueue getInstance() {
		return AriaManager.getInstance(AriaManager.APP).queue;
	}

	public Pool getExecutePool() {
		return executePool;
	}

	public Pool getCachePool() {
		return cachePool;
	}

	/** The queued task of this entity's url, or a new one. */
	public DownloadTask task(DownloadEntity entity) {
		DownloadTask task = executePool.getTask(entity.getDownloadUrl());
		if (task == null) {
			task = cachePool.getTask(entity.getDownloadUrl());
		}
		return task != null ? task : new DownloadTask(this, entity);
	}

	public void start(DownloadEntity entity, boolean wait) {
		String url = entity.getDownloadUrl();
		if (executePool.containsKey(url)) {
			return;
		}
		DownloadTask task = task(entity);
		if (wait || executePool.size() >= manager.getDownloadConfig().getMaxTaskNum()) {
			cachePool.put(url, task);
			task.change(4, l -> l.onTaskAdd(task));
		} else {
			cachePool.remove(url);
			executePool.put(url, task);
			task.start();
		}
	}

	/** Stops this entity's task, takes it out of the queue and starts the first waiting one. */
	public DownloadTask halt(DownloadEntity entity) {
		DownloadTask task = task(entity);
		task.stop();
		end(task);
		return task;
	}

	/** Takes an ended task out of the queue and starts the first waiting one. */
	public void end(DownloadTask task) {
		String url = task.getDownloadEntity().getDownloadUrl();
		executePool.remove(url);
		cachePool.remove(url);
		if (!cachePool.isEmpty() && executePool.size() < manager.getDownloadConfig().getMaxTaskNum()) {
			start(cachePool.values().iterator().next().getDownloadEntity(), false);
		}
	}

	public static class Pool extends LinkedHashMap<String, DownloadTask> {
		public DownloadTask getTask(String url) {
			return get(url);
		}
	}
}
