/*
 * Drives the SDK the way a host app would under Robolectric. It starts one download from system
 * properties, opens the manager screen and prints that screen's rows. It keeps printing until the
 * task leaves the running and waiting states.
 */
package com.bridetra.sdk.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.arialyy.aria.core.Aria;
import com.bridetra.sdk.download.ui.DKDownloadManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The README's example, not one of the tests: a host app's start of the SDK under Robolectric. It
 * downloads -Durl as the game -Dpackage (optionally -Dname and -Dmd5) and prints the manager's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	@Test
	public void run() throws Exception {
		String packageName = System.getProperty("package");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The APK is saved under external storage and named after the package.
		String path = new File(Environment.getExternalStorageDirectory(), packageName + ".apk").getPath();
		// The size is empty, so the storage check compares against 0 and always passes. The game
		// id and version code are both "1".
		DKDownloadPlatform.getInstance(host).startDownload(host, packageName, path, null, "1",
				System.getProperty("name", packageName), System.getProperty("url"), "1", "", System.getProperty("md5"));
		DKDownloadManagerActivity manager = Robolectric.buildActivity(DKDownloadManagerActivity.class).setup().get();
		ListView list = manager.findViewById(R.id.manager_activity_download_list);
		String shown = "";
		// state starts at 1 so the loop runs at least once. It goes on while the saved task reads
		// 1 or 4, sleeping 50 ms after each pass.
		for (int state = 1; Arrays.asList(1, 4).contains(state); Thread.sleep(50)) {
			// Runs the main thread's queued work, such as callbacks that update the manager's
			// rows.
			shadowOf(Looper.getMainLooper()).idle();
			state = Aria.download(host).getEntity(packageName).getState();
			// Robolectric does no layout by itself, so the list is measured and laid out in a 1080
			// by 1920 area to create its child rows.
			list.measure(0, 0);
			list.layout(0, 0, 1080, 1920);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				String text = ((TextView) row.findViewById(R.id.dk_dl_item_name)).getText() + "  "
						+ ((TextView) row.findViewById(R.id.dk_dl_item_size)).getText() + "  ["
						+ ((TextView) row.findViewById(R.id.dk_dl_item_button)).getText() + "]";
				// A line is printed only when it differs from the last one printed, so unchanged
				// progress is not repeated.
				if (!text.equals(shown)) {
					System.out.println(text);
					shown = text;
				}
			}
		}
	}
}
