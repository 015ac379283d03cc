/*
 * Runs the download SDK end to end under Robolectric against TestSupport's local server. It covers
 * downloads, pause and resume by range, md5 and HTTP failures, the limit on running tasks, version
 * replacement, the network and space checks, the mobile-data dialog, patches, the web bridge,
 * analytics posts and the manager screen. setUp builds a fresh activity and platform for each
 * test, and tearDown stops the server. Tests start tasks through the platform, then poll Aria's
 * saved entity with waitFor until its state reaches the expected value.
 */
package com.bridetra.sdk.download;

import static com.bridetra.sdk.download.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.internal.DKDownloadJSBridge;
import com.bridetra.sdk.download.ui.DKDownloadManagerActivity;
import com.bridetra.sdk.download.utils.DownloadAnalyticsRequest;
import com.bridetra.sdk.download.utils.OkHttpHelper;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The tests read or change the server's body, md5, gate and ranges directly.
	 */
	private TestSupport server;
	private Activity activity;
	private DKDownloadPlatform platform;

	@Before
	public void setUp() throws Exception {
		server = new TestSupport();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Some tests clear DKDownloadPlatform.instance so the next getInstance builds a new
		// platform.
		platform = DKDownloadPlatform.getInstance(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String path(String name) {
		return new File(Environment.getExternalStorageDirectory(), name).getPath();
	}

	/**
	 * Downloads "pkg." plus the name into name.apk with a declared size of 65536. It returns the
	 * saved entity, or null when the platform refused to create a task.
	 */
	private DownloadEntity start(String name, String md5) {
		platform.startDownload(activity, "pkg." + name, path(name + ".apk"), null, "1", name, server.url("/" + name),
				"1", "65536", md5);
		return Aria.download(activity).getEntity("pkg." + name);
	}

	/**
	 * Reads the saved entity on each call, so polling sees the latest state.
	 */
	private int state(String name) {
		return Aria.download(activity).getEntity("pkg." + name).getState();
	}

	@Test
	public void downloadCompletesIntoItsPath() throws Exception {
		// server.md5() is the checksum of the served body, so the md5 check passes.
		start("game", server.md5());
		waitFor(() -> state("game") == 3);
		assertArrayEquals(server.body, Files.readAllBytes(new File(path("game.apk")).toPath()));
		assertEquals("game", Aria.download(activity).getEntity("pkg.game").getGameName());
	}

	@Test
	public void pauseThenContinueEndsWithTheWholeFile() throws Exception {
		// The test waits for the file to hold exactly half the body; the slow path holds there
		// until gate is counted down.
		DownloadEntity entity = start("slow", null);
		File file = new File(path("slow.apk"));
		waitFor(() -> file.length() == server.body.length / 2);
		platform.stopDownload(activity, entity);
		waitFor(() -> state("slow") == 2);
		server.gate.countDown();
		// Continuing a saved task off wifi shows the mobile-data dialog instead, as
		// mobileNetworkAsksBeforeDownloading checks, so wifi is set first.
		TestSupport.network(activity, ConnectivityManager.TYPE_WIFI);
		platform.startDownload(activity, entity);
		waitFor(() -> state("slow") == 3);
		// ranges records only requests that sent a Range header. Its single entry shows the first
		// request fetched from the start and the resume asked from byte 32768, half the body.
		assertEquals("[bytes=32768-]", server.ranges.toString());
		assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void wrongMd5OrHttpErrorFails() throws Exception {
		// A wrong md5 and a path the server answers with an error both end in state 0.
		start("game", "0123456789abcdef0123456789abcdef");
		start("missing", null);
		waitFor(() -> state("game") == 0 && state("missing") == 0);
	}

	@Test
	public void thirdDownloadWaitsWhileTwoRun() throws Exception {
		// Of three slow downloads started together, the first two run in state 1 and the third
		// waits in state 4. Once the gate opens, all three complete.
		start("slow1", null);
		start("slow2", null);
		start("slow3", null);
		waitFor(() -> state("slow1") == 1 && state("slow2") == 1 && state("slow3") == 4);
		server.gate.countDown();
		waitFor(() -> state("slow1") == 3 && state("slow2") == 3 && state("slow3") == 3);
	}

	@Test
	public void platformToastCountsFinishedDownloadsOnceADay() throws Exception {
		// Any AsyncTask now runs its background work inline on the thread that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start("game", null);
		waitFor(() -> state("game") == 3);
		// Clearing the singleton makes getInstance build a new platform, which shows a toast
		// counting the one finished download.
		DKDownloadPlatform.instance = null;
		DKDownloadPlatform.getInstance(activity);
		waitFor(() -> "1 downloaded games are waiting to be installed".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// A second platform built right after the first shows no toast.
		DKDownloadPlatform.instance = null;
		DKDownloadPlatform.getInstance(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void startDownloadNeedsNetworkAndSpace() throws Exception {
		// TestSupport.network with -1 makes the start fail with the no-network toast, and no task
		// is saved.
		TestSupport.network(activity, -1);
		assertNull(start("game", null));
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		TestSupport.network(activity, ConnectivityManager.TYPE_MOBILE);
		// On mobile data a fresh start reaches the space check, and a size of 999999999999999999
		// bytes fails it, so again no task is saved.
		platform.startDownload(activity, "pkg.game", path("game.apk"), null, "1", "game", server.url("/game"), "1",
				"999999999999999999", null);
		assertNull(Aria.download(activity).getEntity("pkg.game"));
		assertEquals("Not enough storage space for this download", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newVersionReplacesTheSavedTask() throws Exception {
		// The first task has no version code and an empty size; it is left running in state 1
		// before the second start.
		platform.startDownload(activity, "pkg.slow", path("slow.apk"), null, "1", "slow", server.url("/slow"), null, "",
				null);
		waitFor(() -> state("slow") == 1);
		// The same package and path with version "2" and another url replace the saved task rather
		// than adding a second one, and the new url downloads to completion.
		platform.startDownload(activity, "pkg.slow", path("slow.apk"), null, "1", "slow", server.url("/v2"), "2", "",
				null);
		waitFor(() -> state("slow") == 3);
		assertEquals(1, Aria.download(activity).getTaskList().size());
		assertEquals("2", Aria.download(activity).getEntity("pkg.slow").getVersionCode());
	}

	@Test
	public void startInstalledAppOpensTheGameOrDownloadsItAgain() throws Exception {
		// The entity has only a url, a path and a package, and is never saved through the
		// platform.
		DownloadEntity entity = entity("game");
		ComponentName launcher = TestSupport.install(activity, "pkg.game");
		// With the package installed, the call starts that package's launcher activity.
		platform.startInstalledApp(activity, entity);
		assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
		shadowOf(activity.getPackageManager()).removePackage("pkg.game");
		TestSupport.network(activity, ConnectivityManager.TYPE_WIFI);
		// Once the package is removed, the same call shows a toast and downloads the game again to
		// completion.
		platform.startInstalledApp(activity, entity);
		assertEquals("The game is not installed, so it is downloading again", ShadowToast.getTextOfLatestToast());
		waitFor(() -> state("game") == 3);
	}

	private DownloadEntity entity(String name) {
		DownloadEntity entity = new DownloadEntity();
		entity.setDownloadUrl(server.url("/" + name));
		entity.setDownloadPath(path(name + ".apk"));
		entity.setPackageName("pkg." + name);
		return entity;
	}

	@Test
	public void mobileNetworkAsksBeforeDownloading() throws Exception {
		// On the default test network, starting this unsaved entity first shows a dialog and saves
		// no task.
		DownloadEntity entity = entity("game");
		platform.startDownload(activity, entity);
		assertNull(Aria.download(activity).getEntity("pkg.game"));
		// The dialog's left button saves the task in state 6; with wifi set, the same call then
		// downloads it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_left).performClick();
		assertEquals(6, state("game"));
		TestSupport.network(activity, ConnectivityManager.TYPE_WIFI);
		platform.startDownload(activity, entity);
		waitFor(() -> state("game") == 3);
	}

	@Test
	public void patchDownloadsToItsPathKeepingTheOriginalUrl() throws Exception {
		// downloadPatch first shows a dialog whose right button starts the download. The saved
		// entity keeps the original url, and its name and version code come from the call.
		platform.downloadPatch(activity, "pkg.patch", path("patch.apk"), null, "1", "patch", server.url("/patch"), "2",
				"65536", server.md5(), "http://games.example/game.apk");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right).performClick();
		waitFor(() -> state("patch") == 3);
		assertArrayEquals(server.body, Files.readAllBytes(new File(path("patch.apk")).toPath()));
		DownloadEntity patch = Aria.download(activity).getEntity("pkg.patch");
		assertEquals("http://games.example/game.apk", patch.getOrignalUrl());
		assertEquals("patch 2", patch.getGameName() + " " + patch.getVersionCode());
	}

	@Test
	public void jsBridgeHandsMessagesOnAndAnswersStates() throws Exception {
		// The handler stores copies because the Looper recycles each Message after handleMessage
		// returns.
		List<Message> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
		HashMap<String, DKDownloadJSBridge.CallBackBean> callbacks = new HashMap<>();
		DKDownloadJSBridge bridge = new DKDownloadJSBridge(handler, activity, callbacks);
		// The five calls post messages numbered 1 to 5 in this order, each carrying its argument
		// as obj.
		bridge.downloadApp("a1");
		bridge.pauseDownloadApp("a2");
		bridge.installApp("a3");
		bridge.launchApp("a4");
		bridge.continueDownloadApp("a5");
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 5; i++) {
			assertEquals(i + 1, messages.get(i).what);
			assertEquals("a" + (i + 1), messages.get(i).obj);
		}
		// Registration keys the callbacks by package and stores the progress function's name in
		// porgressChange.
		bridge.appCallbackRegister("pkg.game", "1", "onState", "onProgress");
		assertEquals("onProgress", callbacks.get("pkg.game").porgressChange);

		// The answers follow H5DownloadUtil.getState. The state is 0 before any task and 3 once
		// done. Another version or a deleted file gives 0, and an installed package gives 5.
		assertEquals(0, bridge.getAppState("pkg.game", "1"));
		start("game", null);
		waitFor(() -> state("game") == 3);
		assertEquals(3, bridge.getAppState("pkg.game", "1"));
		assertEquals(0, bridge.getAppState("pkg.game", "2"));
		new File(path("game.apk")).delete();
		assertEquals(0, bridge.getAppState("pkg.game", "1"));
		TestSupport.install(activity, "pkg.game");
		assertEquals(5, bridge.getAppState("pkg.game", "1"));
	}

	@Test
	public void analyticsPostsTheEventToItsUrl() throws Exception {
		List<Request> posts = new CopyOnWriteArrayList<>();
		// Reflection swaps OkHttpHelper's static client for one whose interceptor records each
		// request and answers 200 with an empty body, so nothing reaches the network; finally sets
		// it back to null.
		Field client = OkHttpHelper.class.getDeclaredField("okHttpClient");
		client.setAccessible(true);
		client.set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
			posts.add(chain.request());
			return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
					.body(ResponseBody.create(null, "")).build();
		}).build());
		try {
			// init sets the app id, channel and SDK version that each later event carries; the
			// version is sent with "danji_" in front.
			DownloadAnalyticsRequest.init("app1", "channel1", "2.0");
			DownloadAnalyticsRequest.doAnalytics(activity, DownloadAnalyticsRequest.faildownload, "pkg.game", 102, "65536");
			waitFor(() -> posts.size() == 1);
			DownloadAnalyticsRequest.doAnalytics(activity, DownloadAnalyticsRequest.begindownload, "pkg.game");
			waitFor(() -> posts.size() == 2);
		} finally {
			client.set(null, null);
		}
		// Both events are posted as forms to the same url. The failure carries its code and size,
		// while begindownload sends an empty code and no size field.
		assertEquals("https://stats.example/bilog", posts.get(0).url().toString());
		JSONObject failed = event(posts.get(0), "faildownload");
		assertEquals("app1", failed.getString("appid"));
		assertEquals("channel1", failed.getString("channelid"));
		assertEquals("danji_2.0", failed.getString("sdkver"));
		assertEquals("pkg.game", failed.getString("packagename"));
		assertEquals("102", failed.getString("codes"));
		assertEquals("65536", failed.getString("packagesize"));
		JSONObject begun = event(posts.get(1), "begindownload");
		assertEquals("", begun.getString("codes"));
		assertFalse(begun.has("packagesize"));
	}

	/**
	 * The form's first field names the action and the second holds the event as Base64 JSON; the
	 * MIME decoder also accepts line breaks inside the encoded text.
	 */
	private JSONObject event(Request post, String action) throws Exception {
		FormBody form = (FormBody) post.body();
		assertEquals("action=" + action, form.name(0) + "=" + form.value(0));
		return new JSONObject(new String(Base64.getMimeDecoder().decode(form.value(1)), "UTF-8"));
	}

	// The download manager screen

	private DKDownloadManagerActivity manager() {
		// Each call builds a new manager activity, which lists the saved tasks as it is created.
		return Robolectric.buildActivity(DKDownloadManagerActivity.class).setup().get();
	}

	/**
	 * Runs pending main-thread work, then lays the list out 5000 tall so every row is created.
	 * Each row is given as its name, percent and button word.
	 */
	private List<String> rows(DKDownloadManagerActivity manager) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = manager.findViewById(R.id.manager_activity_download_list);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.dk_dl_item_name)).getText() + " "
					+ ((ProgressBar) row.findViewById(R.id.dk_dl_item_progress)).getProgress() + " "
					+ ((TextView) row.findViewById(R.id.dk_dl_item_button)).getText());
		}
		return rows;
	}

	/**
	 * Child indexes match list positions only while the list is unscrolled, as it is in these
	 * tests.
	 */
	private void click(DKDownloadManagerActivity manager, int row) {
		ListView list = manager.findViewById(R.id.manager_activity_download_list);
		list.getChildAt(row).findViewById(R.id.dk_dl_item_button).performClick();
	}

	@Test
	public void managerListsUnfinishedAndKeptDownloads() throws Exception {
		// Both manager tests serve the build's target/resources.ap_ file as the download body
		// instead of the default one.
		server.body = Files.readAllBytes(new File("target/resources.ap_").toPath());
		assertEquals(View.VISIBLE, manager().findViewById(R.id.download_null).getVisibility());
		start("kept", null);
		start("gone", null);
		waitFor(() -> state("kept") == 3 && state("gone") == 3);
		start("installed", null);
		start("missing", null);
		// The test deletes gone's and installed's files and installs pkg.installed. The manager
		// then lists missing (failed), kept and installed, but leaves out gone, which is finished
		// with its file deleted and its package not installed.
		waitFor(() -> state("installed") == 3 && state("missing") == 0);
		new File(path("gone.apk")).delete();
		new File(path("installed.apk")).delete();
		TestSupport.install(activity, "pkg.installed");
		DKDownloadManagerActivity manager = manager();
		assertEquals("[missing 0 Retry, kept 100 Install, installed 100 Open]", rows(manager).toString());
		assertEquals(View.GONE, manager.findViewById(R.id.download_null).getVisibility());
	}

	@Test
	public void managerRowsFollowTheirDownloadsAndButtons() throws Exception {
		server.body = Files.readAllBytes(new File("target/resources.ap_").toPath());
		DKDownloadManagerActivity manager = manager();
		start("slow", null);
		// The slow path holds at half, so the row reads 50 with Pause. Clicking it stops the task,
		// and the row turns to Continue.
		waitFor(() -> rows(manager).toString().equals("[slow 50 Pause]"));
		click(manager, 0);
		waitFor(() -> rows(manager).toString().equals("[slow 50 Continue]"));
		server.gate.countDown();
		TestSupport.network(activity, ConnectivityManager.TYPE_WIFI);
		// After the gate opens and wifi is set, Continue resumes the task, and the row reaches 100
		// with Install.
		click(manager, 0);
		waitFor(() -> rows(manager).toString().equals("[slow 100 Install]"));
		// After a package-added broadcast for pkg.slow the row reads Open, even before the package
		// is installed at the next step.
		manager.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:pkg.slow")));
		waitFor(() -> rows(manager).toString().equals("[slow 100 Open]"));
		// With the package now installed, Open starts its launcher activity.
		ComponentName launcher = TestSupport.install(activity, "pkg.slow");
		click(manager, 0);
		assertEquals(launcher, shadowOf(manager).getNextStartedActivity().getComponent());
		// A 100-byte body makes game end in state 7 at 100 percent, which shows Retry.
		server.body = new byte[100];
		start("game", null);
		waitFor(() -> rows(manager).toString().equals("[slow 100 Open, game 100 Retry]"));
		assertEquals(7, state("game"));
		// On mobile data Retry asks by dialog first. The dialog's right button restarts the task,
		// which again ends in state 7.
		TestSupport.network(activity, ConnectivityManager.TYPE_MOBILE);
		click(manager, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right).performClick();
		waitFor(() -> state("game") == 7);
		// ranges still holds only the earlier ranged resume, so the retry asked for the file from
		// the start.
		assertEquals("retried from the start", 1, server.ranges.size());
	}

	@Test
	public void managerClosesByCloseBackAndHomeKeys() throws Exception {
		DKDownloadManagerActivity manager = manager();
		// The close button finishes the manager.
		manager.findViewById(R.id.dk_payment_iv_close).performClick();
		assertTrue(manager.isFinishing());
		manager = manager();
		// Android hands a receiver the activity that registered it; Robolectric hands it its base context.
		for (ShadowApplication.Wrapper wrapper : shadowOf(manager.getApplication()).getRegisteredReceivers()) {
			if (wrapper.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				wrapper.broadcastReceiver.onReceive(manager,
						new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
			}
		}
		assertTrue(manager.isFinishing());
		manager = manager();
		// With the isOnDestroy flag unset, Back finishes the manager without starting another
		// activity.
		manager.onBackPressed();
		assertTrue(manager.isFinishing());
		assertNull(shadowOf(manager).getNextStartedActivity());
		// With isOnDestroy set and the host's own package launchable, the title's back button also
		// starts the host's launcher.
		activity.getSharedPreferences("onDestroy", 0).edit().putBoolean("isOnDestroy", true).commit();
		ComponentName launcher = TestSupport.install(activity, activity.getPackageName());
		manager = manager();
		manager.findViewById(R.id.dk_iv_payment_back).performClick();
		assertTrue(manager.isFinishing());
		assertEquals(launcher, shadowOf(manager).getNextStartedActivity().getComponent());
	}

	@Test
	public void managerReloadsOnPauseChange() throws Exception {
		DKDownloadManagerActivity manager = manager();
		// The entity is saved directly through update, bypassing the platform, so the open manager
		// does not show it yet.
		DownloadEntity entity = entity("game");
		entity.setGameName("game");
		entity.update();
		assertEquals("[]", rows(manager).toString());
		// This pauseChange broadcast makes the manager reload from storage, and the new task shows
		// at 0 percent with Retry.
		manager.sendBroadcast(new Intent("com.arialyy.simple.baiduui.pauseChange"));
		assertEquals("[game 0 Retry]", rows(manager).toString());
	}
}
