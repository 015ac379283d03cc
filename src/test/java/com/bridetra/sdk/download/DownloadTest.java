package com.bridetra.sdk.download;

import static com.bridetra.sdk.download.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private TestSupport server;
	private Activity activity;
	private DKDownloadPlatform platform;

	@Before
	public void setUp() throws Exception {
		server = new TestSupport();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		platform = DKDownloadPlatform.getInstance(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String path(String name) {
		return new File(Environment.getExternalStorageDirectory(), name).getPath();
	}

	private DownloadEntity start(String name, String md5) {
		platform.startDownload(activity, "pkg." + name, path(name + ".apk"), null, "1", name, server.url("/" + name),
				"1", "65536", md5);
		return Aria.download(activity).getEntity("pkg." + name);
	}

	private int state(String name) {
		return Aria.download(activity).getEntity("pkg." + name).getState();
	}

	@Test
	public void downloadCompletesIntoItsPath() throws Exception {
		start("game", server.md5());
		waitFor(() -> state("game") == 3);
		assertArrayEquals(server.body, Files.readAllBytes(new File(path("game.apk")).toPath()));
		assertEquals("game", Aria.download(activity).getEntity("pkg.game").getGameName());
	}

	@Test
	public void pauseThenContinueEndsWithTheWholeFile() throws Exception {
		DownloadEntity entity = start("slow", null);
		File file = new File(path("slow.apk"));
		waitFor(() -> file.length() == server.body.length / 2);
		platform.stopDownload(activity, entity);
		waitFor(() -> state("slow") == 2);
		server.gate.countDown();
		TestSupport.network(activity, ConnectivityManager.TYPE_WIFI);
		platform.startDownload(activity, entity);
		waitFor(() -> state("slow") == 3);
		assertEquals("[bytes=32768-]", server.ranges.toString());
		assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void wrongMd5OrHttpErrorFails() throws Exception {
		start("game", "0123456789abcdef0123456789abcdef");
		start("missing", null);
		waitFor(() -> state("game") == 0 && state("missing") == 0);
	}

	@Test
	public void thirdDownloadWaitsWhileTwoRun() throws Exception {
		start("slow1", null);
		start("slow2", null);
		start("slow3", null);
		waitFor(() -> state("slow1") == 1 && state("slow2") == 1 && state("slow3") == 4);
		server.gate.countDown();
		waitFor(() -> state("slow1") == 3 && state("slow2") == 3 && state("slow3") == 3);
	}
}
