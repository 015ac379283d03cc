package com.bridetra.sdk.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A file server on 127.0.0.1 and the Android settings that the tests change. */
public class TestSupport {
	/** What every GET serves. */
	public volatile byte[] body = new byte[65536];
	/** Files under /slow/ stop after half of the body until this opens. */
	public final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Every Range header received, in arrival order. The list is copy-on-write because server
	 * threads add to it while the test thread reads it.
	 */
	public final List<String> ranges = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public TestSupport() throws IOException {
		// Fixed seed 7, so the body bytes are the same on every run.
		new Random(7).nextBytes(body);
		// Port 0 lets the system pick a free port; port() reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// A cached pool lets other requests be served while a /slow handler is blocked on gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public void stop() {
		// Opens the gate first so that blocked /slow handlers finish instead of waiting out their
		// 20 seconds.
		gate.countDown();
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (range != null) {
				ranges.add(range);
				// Expects the form "bytes=N-": dropping the six-character prefix and the trailing
				// dash gives N. For example, "bytes=32768-" gives 32768, so 32768 bytes are sent.
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				exchange.sendResponseHeaders(206, body.length - from);
				out.write(body, from, body.length - from);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				// Copies the array into a local so that both halves come from one body, even if a
				// test swaps body mid-response.
				byte[] body = this.body;
				out.write(body, 0, body.length / 2);
				// Flushing lets the client receive and record the first half before the pause.
				out.flush();
				if (path.startsWith("/slow")) {
					// The await result is ignored, so after 20 seconds the rest is sent anyway.
					gate.await(20, TimeUnit.SECONDS);
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	public String md5() throws Exception {
		// Signum 1 keeps the number positive, and %032x keeps leading zeros; this is the same hex
		// form DownloadTask.md5 produces.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 15 seconds. Idling the looper first runs main-thread posts,
		// such as listener calls, before each check.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("condition not reached");
	}

	/** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; -1 for no network. */
	public static void network(Context context, int type) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info stands for no connection.
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	/** Installs a package with a launcher activity, as the system would. */
	public static ComponentName install(Context context, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering the activity with a MAIN/LAUNCHER filter makes launcher-intent queries for
		// the package resolve to it.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		return launcher;
	}
}
