/*
 * Binds each task in the shared list to a row, finding the row's views by resource name.
 * updateState puts a changed task into the list and redraws every row. setProgress changes the
 * list entry and rebinds only that task's visible row, so frequent progress events avoid a full
 * redraw. Tasks are matched by download url. Each bind picks the button's action from the task's
 * state at that moment.
 */
package com.bridetra.sdk.download.ui.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.bridetra.sdk.download.DKDownloadPlatform;
import com.bridetra.sdk.download.DownloadWapper;
import com.bridetra.sdk.download.utils.PackageUtil;
import com.bridetra.sdk.download.utils.PicassoUtil;
import com.bridetra.sdk.download.utils.ResourceUtil;

import java.util.List;

/**
 * Rows of the download manager over the activity's own list: icon, name, progress and one button
 * whose word and action follow the task's state.
 */
public class LangyaAdapter extends BaseAdapter {
	private static final String[] BUTTON_WORDS = { "dk_dl_btn_pause", "dk_dl_btn_continue", "dk_dl_btn_retry",
			"dk_dl_btn_install", "dk_dl_btn_open" };
	/**
	 * These are indices into BUTTON_WORDS, so the two must keep the same order.
	 */
	private static final int PAUSE = 0, CONTINUE = 1, RETRY = 2, INSTALL = 3, OPEN = 4;

	private Context mContext;
	/**
	 * The caller's list is held rather than copied, so updateState and setProgress change the list
	 * the activity also holds.
	 */
	private List<DownloadEntity> mDatas;

	public LangyaAdapter(Context context, List<DownloadEntity> datas) {
		mContext = context;
		mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DownloadEntity getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when the list has none to recycle; a recycled row keeps its
			// old values, so bind must set every view of it again.
			convertView = View.inflate(mContext, ResourceUtil.getLayoutId(mContext, "dk_dl_item_download_manager"), null);
		}
		bind(convertView, getItem(position));
		return convertView;
	}

	/** The row of that task takes the entity's state and progress; a task not yet listed is added. */
	public void updateState(DownloadEntity entity) {
		int position = indexOf(entity);
		if (position < 0) {
			// A new task goes at the end, so existing rows keep their positions;
			// notifyDataSetChanged then rebinds every visible row.
			mDatas.add(entity);
		} else {
			mDatas.set(position, entity);
		}
		notifyDataSetChanged();
	}

	/** Sets the progress of that task's row in place while it is on screen. */
	public void setProgress(ListView listView, DownloadEntity entity) {
		int position = indexOf(entity);
		if (position < 0) {
			return;
		}
		mDatas.set(position, entity);
		// Child views exist only for visible rows, so the position is shifted by the first visible
		// one; a row scrolled off gives null and is bound from mDatas when it returns.
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (row != null) {
			bind(row, entity);
		}
	}

	private int indexOf(DownloadEntity entity) {
		for (int i = 0; i < mDatas.size(); i++) {
			// Two entities with the same download url count as one task and share a row.
			if (mDatas.get(i).getDownloadUrl().equals(entity.getDownloadUrl())) {
				return i;
			}
		}
		return -1;
	}

	private void bind(View row, final DownloadEntity entity) {
		PicassoUtil.show(mContext, entity.getIconUrl(), (ImageView) find(row, "dk_dl_item_icon"));
		((TextView) find(row, "dk_dl_item_name")).setText(entity.getGameName());
		// The percentage is whole bytes times 100 over the size: 32768 of 65536 gives 50, and a
		// size of 0 gives 0 instead of dividing by zero.
		long done = entity.getCurrentProgress();
		long total = entity.getFileSize();
		((ProgressBar) find(row, "dk_dl_item_progress")).setProgress(total > 0 ? (int) (done * 100 / total) : 0);
		((TextView) find(row, "dk_dl_item_size")).setText(Formatter.formatFileSize(mContext, done) + "/"
				+ Formatter.formatFileSize(mContext, total));
		// The action is captured when the row is bound, so a click does what the shown word says
		// even if the task's state has moved on since.
		final int action = action(entity);
		TextView button = (TextView) find(row, "dk_dl_item_button");
		button.setText(ResourceUtil.getStringId(mContext, BUTTON_WORDS[action]));
		// Each bind sets a new listener, so a recycled row never acts on the task it showed
		// before.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DKDownloadPlatform platform = DKDownloadPlatform.getInstance(mContext);
				if (action == PAUSE) {
					platform.stopDownload(mContext, entity);
				} else if (action == CONTINUE) {
					platform.startDownload(mContext, entity);
				} else if (action == RETRY) {
					DownloadWapper.reStartDownLoad(mContext, entity);
				} else if (action == INSTALL) {
					PackageUtil.installApk(mContext, entity.getDownloadPath());
				} else {
					platform.startInstalledApp(mContext, entity);
				}
			}
		});
	}

	/**
	 * For example, a finished task in state 3 shows Install while its package is absent, and the
	 * same task shows Open once the package manager knows the package.
	 */
	private int action(DownloadEntity entity) {
		switch (entity.getState()) {
		case 1:
		case 4:
			return PAUSE;
		case 2:
		case 6:
			return CONTINUE;
		case 0:
		case 7:
			return RETRY;
		case 3:
			return PackageUtil.isInstalled(mContext, entity.getPackageName()) ? OPEN : INSTALL;
		default:
			return OPEN;
		}
	}

	private View find(View row, String name) {
		return row.findViewById(ResourceUtil.getId(mContext, name));
	}
}
