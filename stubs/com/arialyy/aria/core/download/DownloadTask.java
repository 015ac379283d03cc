// Stand-in for the modified Aria download library (see the README): one download, fetched with
// OkHttp on its own thread; its listeners are called on the main thread.
package com.arialyy.aria.core.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.queue.DownloadTaskQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask implements Runnable {
	private static final OkHttpClient CLIENT = new OkHttpClient();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final DownloadTaskQueue queue;
	private final DownloadEntity entity;
	private volatile boolean stopped;
	private volatile Call call;
	private boolean resume;

	public DownloadTask(DownloadTaskQueue queue, DownloadEntity entity) {
		this.queue = queue;
		this.entity = entity;
	}

	public DownloadEntity getDownloadEntity() {
		return entity;
	}

	public String getDownloadPath() {
		return entity.getDownloadPath();
	}

	/** Calls each scheduler listener on the main thread. */
	public void post(Consumer<Aria.DownloadSchedulerListener> event) {
		main.post(() -> {
			for (Aria.DownloadSchedulerListener listener : new ArrayList<>(queue.manager.listeners)) {
				event.accept(listener);
			}
		});
	}

	/** Saves the new state and tells the listeners. */
	public void change(int state, Consumer<Aria.DownloadSchedulerListener> event) {
		entity.setState(state);
		entity.update();
		post(event);
	}

	public void deleteFile() {
		new File(getDownloadPath()).delete();
		entity.setCurrentProgress(0);
	}

	/** Continues from the bytes on disk when an unfinished download wrote some. */
	public void start() {
		resume = entity.getState() != 3 && entity.getCurrentProgress() > 0;
		change(1, l -> l.onTaskPre(this));
		post(l -> l.onPre(this));
		post(l -> {
			if (resume) {
				l.onTaskResume(this);
			} else {
				l.onTaskStart(this);
			}
		});
		new Thread(this).start();
	}

	public void stop() {
		stopped = true;
		if (call != null) {
			call.cancel();
		}
	}

	@Override
	public void run() {
		File file = new File(getDownloadPath());
		long done = resume ? file.length() : 0;
		Request.Builder request = new Request.Builder().url(entity.getDownloadUrl());
		if (done > 0) {
			request.header("Range", "bytes=" + done + "-");
		}
		try {
			call = CLIENT.newCall(request.build());
			try (Response response = call.execute()) {
				if (!response.isSuccessful()) {
					throw new IOException("HTTP " + response.code());
				}
				if (response.code() != 206) {
					done = 0;
				}
				long length = response.body().contentLength();
				entity.setFileSize(length < 0 ? 0 : done + length);
				file.getParentFile().mkdirs();
				try (InputStream in = response.body().byteStream();
						OutputStream out = new FileOutputStream(file, done > 0)) {
					byte[] buffer = new byte[8192];
					long shown = 0;
					for (int n; !stopped && (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						done += n;
						entity.setCurrentProgress(done);
						if (SystemClock.uptimeMillis() - shown > 200) {
							shown = SystemClock.uptimeMillis();
							main.post(() -> {
								if (!stopped) {
									entity.update();
									post(l -> l.onTaskRunning(this));
								}
							});
						}
					}
				}
			}
			String md5 = entity.getMd5();
			if (!TextUtils.isEmpty(md5) && !stopped) {
				post(l -> l.onTaskChecking(this));
				if (!md5.equalsIgnoreCase(md5(file))) {
					throw new IOException("MD5 mismatch");
				}
			}
			end(3, l -> l.onTaskComplete(this));
		} catch (IOException e) {
			end(0, l -> l.onTaskFail(this));
		}
	}

	private void end(int state, Consumer<Aria.DownloadSchedulerListener> event) {
		main.post(() -> {
			if (!stopped) {
				change(state, event);
				queue.end(this);
			}
		});
	}

	private static String md5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				digest.update(buffer, 0, n);
			}
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
