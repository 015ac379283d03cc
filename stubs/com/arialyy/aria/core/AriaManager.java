// Stand-in for the modified Aria download library (see the README): keeps the download records of
// one application in its SharedPreferences, the scheduler listeners and the task queue.
package com.arialyy.aria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.queue.DownloadTaskQueue;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AriaManager {
	public static Context APP;
	private static AriaManager instance;
	private final Map<String, DownloadEntity> records = new LinkedHashMap<>();
	private final SharedPreferences store;
	public final List<Aria.DownloadSchedulerListener> listeners = new ArrayList<>();
	public final DownloadTaskQueue queue = new DownloadTaskQueue(this);

	public static synchronized AriaManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || APP != app) {
			APP = app;
			instance = new AriaManager(app);
		}
		return instance;
	}

	private AriaManager(Context app) {
		store = app.getSharedPreferences("aria_download_records", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> record : store.getAll().entrySet()) {
			try {
				records.put(record.getKey(), new DownloadEntity((String) record.getValue()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String packageName = intent.getData().getSchemeSpecificPart();
				for (DownloadEntity entity : entities()) {
					if (entity.getState() == 3 && packageName.equals(entity.getPackageName())) {
						DownloadTask task = queue.task(entity);
						task.change(5, l -> l.onTaskInstalled(task));
					}
				}
			}
		}, filter);
	}

	public DownloadConfig getDownloadConfig() {
		return new DownloadConfig();
	}

	public static class DownloadConfig {
		public int getMaxTaskNum() {
			return 2;
		}
	}

	public synchronized DownloadEntity record(String url) {
		return records.get(url);
	}

	public synchronized List<DownloadEntity> entities() {
		return new ArrayList<>(records.values());
	}

	public synchronized void save(DownloadEntity entity) {
		records.put(entity.getDownloadUrl(), entity);
		store.edit().putString(entity.getDownloadUrl(), entity.toJson()).apply();
	}

	public synchronized void remove(DownloadEntity entity) {
		records.remove(entity.getDownloadUrl());
		store.edit().remove(entity.getDownloadUrl()).apply();
	}
}
