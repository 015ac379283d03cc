/*
 * Shows a list of download entries kept by the Aria downloader, with a close button and a back
 * button. onCreate registers a scheduler listener and two broadcast receivers. onResume rebuilds
 * the entry list and attaches a fresh adapter. Listener callbacks then push each task's entity
 * into the static adapter. A pause-change broadcast rebuilds the list in place. Back navigation
 * reads a stored flag and may relaunch this package's launcher activity before finishing;
 * onDestroy unregisters both receivers.
 */
package com.bridetra.sdk.download.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.bridetra.sdk.download.receiver.HomeReciever;
import com.bridetra.sdk.download.ui.adapter.LangyaAdapter;
import com.bridetra.sdk.download.ui.widget.StickyListHeadersListView;
import com.bridetra.sdk.download.utils.PackageUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;
import com.bridetra.sdk.download.utils.SharePreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DKDownloadManagerActivity extends Activity {
	private HomeReciever homeReciever;
	private DataChangeReciever dataChangeReciever;
	public String TAG = "DKDownloadManagerAct";
	/**
	 * The adapter is handed this same list instance, so initData clears and refills it in place
	 * and notifyDataSetChanged is enough to show the new rows.
	 */
	private List<DownloadEntity> mLangyaDatas = new ArrayList<DownloadEntity>();
	StickyListHeadersListView listView;
	/**
	 * Static, so it outlives this activity instance; onResume replaces it each time the screen
	 * comes back to the foreground.
	 */
	public static LangyaAdapter langyaAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this,
				"dk_dl_activity_download_manager"));
		initView();
		// Every callback of MySchedulerListener forwards the task's entity to langyaAdapter, which
		// onResume creates.
		Aria.download(this).addSchedulerListener(new MySchedulerListener());
		// 注册广播接收者
		homeReciever = new HomeReciever();
		IntentFilter filter = new IntentFilter();
		// The system sends ACTION_CLOSE_SYSTEM_DIALOGS when the home or recent-apps key closes
		// system dialogs.
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeReciever, filter);

		// 状态改变广播
		dataChangeReciever = new DataChangeReciever();
		IntentFilter filter1 = new IntentFilter();
		// This action string must match the one DataChangeReciever compares against, or the
		// receiver ignores the broadcast.
		filter1.addAction("com.arialyy.simple.baiduui.pauseChange");
		registerReceiver(dataChangeReciever, filter1);
	}

	private void initView() {
		findViewById(ResourceUtil.getId(this, "dk_payment_iv_close"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();					
					}
				});
		findViewById(ResourceUtil.getId(this, "dk_iv_payment_back"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

					    // Reads the boolean "isOnDestroy" from the "onDestroy" preferences. When
					    // it is true, the launcher activity of this app's own package is started
					    // before this screen finishes.
					    Boolean isOnDestroy = SharePreUtil.getBoolean("onDestroy",DKDownloadManagerActivity.this, "isOnDestroy");

					    if (isOnDestroy) {
                            doStartApplicationWithPackageName(getPackageName());
                            finish();
                        }else {
                            //关闭当前界面
                            finish();
                        }
					}
				});
		listView = this.findViewById(ResourceUtil.getId(this, "manager_activity_download_list"));
		// The view "download_null" is shown in place of the list whenever the adapter reports no
		// rows.
		listView.setEmptyView(this.findViewById(ResourceUtil.getId(this,
				"download_null")));
	}

	private void updateData() {
		// Skips the refresh until onResume has created an adapter.
		if (langyaAdapter != null && mLangyaDatas != null) {
			langyaAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds mLangyaDatas from two Aria queries, unfinished entries first and finished ones
	 * after. For example, unfinished entries in states 2 and 5 keep only the state-2 entry. A
	 * finished entry is kept only if its download path is still an existing regular file or its
	 * package is installed.
	 */
	public void initData() {
		mLangyaDatas.clear();
		List<DownloadEntity> nocompleteds = Aria.download(this).getEntityUncompleteAndInstalled();
		if (nocompleteds != null) {
			for (DownloadEntity de : nocompleteds) {
				if (de.getState() != 5) {
					mLangyaDatas.add(de);
				}
			}
		}
		List<DownloadEntity> completeds = Aria.download(this).getCompleteAndInstalled();
		if (completeds != null) {
			for (int i = 0; i < completeds.size(); i++) {
				File file = new File(completeds.get(i).getDownloadPath());
				if ((file.isFile() && file.exists())
						|| PackageUtil.isInstalled(this, completeds.get(i)
								.getPackageName())) {
					mLangyaDatas.add(completeds.get(i));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
		// initData must run first so the new adapter starts from the current entries.
		langyaAdapter = new LangyaAdapter(DKDownloadManagerActivity.this,
				mLangyaDatas);
		listView.setAdapter(langyaAdapter);
		langyaAdapter.notifyDataSetChanged();
	}

	/**
	 * Most callbacks pass the task's entity to updateState; onTaskRunning and onTaskInstalled use
	 * setProgress with the list view instead.
	 */
	private class MySchedulerListener extends Aria.DownloadSchedulerListener {
		@Override
		public void onPre(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskPre(DownloadTask task) {
            super.onTaskPre(task);
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskAdd(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskStart(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskResume(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskStop(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskCancel(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskFail(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskComplete(DownloadTask task) {
			// After a download finishes, a file that isApkValid rejects gets state 7, persisted
			// through update() before the adapter is told, so the row shows the stored state.
			if (!(PackageUtil.isApkValid(DKDownloadManagerActivity.this,
					task.getDownloadPath()))) {
				task.getDownloadEntity().setState(7);
				task.getDownloadEntity().update();
			}
			langyaAdapter.updateState(task.getDownloadEntity());
		}

		@Override
		public void onTaskRunning(DownloadTask task) {
			// 实时更新进度
			langyaAdapter.setProgress(listView, task.getDownloadEntity());
		}

		@Override
		public void onTaskInstalled(DownloadTask task) {
			// 更新安装状态
			langyaAdapter.setProgress(listView, task.getDownloadEntity());
		}

		@Override
		public void onTaskChecking(DownloadTask task) {
			langyaAdapter.updateState(task.getDownloadEntity());
		}
	}

	@Override
	public void onBackPressed() {

        // Uses the same flag check as the back button in initView.
        Boolean isOnDestroy = SharePreUtil.getBoolean("onDestroy",DKDownloadManagerActivity.this, "isOnDestroy");

        if (isOnDestroy) {
            doStartApplicationWithPackageName(getPackageName());
            finish();
        }else {
            //关闭当前界面
            finish();
        }

		super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling each receiver after unregistering ensures it is unregistered only once.
		if (homeReciever != null) {
			unregisterReceiver(homeReciever);
			homeReciever = null;
		}
		if (dataChangeReciever != null) {
			unregisterReceiver(dataChangeReciever);
			dataChangeReciever = null;
		}
	}

	public class DataChangeReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.arialyy.simple.baiduui.pauseChange")) {
				// Rebuilds the shared list in place and then redraws the existing adapter.
				initData();
				langyaAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks up the package and returns quietly if it is not installed. It then queries activities
	 * answering ACTION_MAIN with CATEGORY_LAUNCHER in that package and starts the first one
	 * through an explicit ComponentName.
	 */
	private void doStartApplicationWithPackageName(String packagename) {

		// 通过包名获取此APP详细信息
		PackageInfo packageinfo = null;
		try {
			packageinfo = getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageinfo == null) {
			return;
		}
		// 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);

		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageinfo.packageName);
		// 通过getPackageManager()的queryIntentActivities方法遍历
		List<ResolveInfo> resolveinfoList = getPackageManager()
				.queryIntentActivities(resolveIntent, 0);
		// Only the first launcher activity returned by the query is used.
		ResolveInfo resolveinfo = resolveinfoList.iterator().next();
		if (resolveinfo != null) {
			// packagename = 参数packname
			String packageName = resolveinfo.activityInfo.packageName;
			// 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
			String className = resolveinfo.activityInfo.name;
			// LAUNCHER Intent
			Intent intent2 = new Intent(Intent.ACTION_MAIN);
			intent2.addCategory(Intent.CATEGORY_LAUNCHER);
			// 设置ComponentName参数1:packagename参数2:MainActivity路径
			ComponentName cn = new ComponentName(packageName, className);
			intent2.setComponent(cn);
			startActivity(intent2);
		}

	}
}
