// Stand-in for the modified Aria download library (see the README): one download's record, kept as
// JSON so that AriaManager can save it.
package com.arialyy.aria.core.download;

import com.arialyy.aria.core.AriaManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class DownloadEntity {
	private final JSONObject data;

	public DownloadEntity() {
		data = new JSONObject();
	}

	public DownloadEntity(String json) throws JSONException {
		data = new JSONObject(json);
	}

	public String toJson() {
		return data.toString();
	}

	/** Saves this record, which later look-ups by url or package name then give. */
	public void update() {
		AriaManager.getInstance(AriaManager.APP).save(this);
	}

	public String getFileName() {
		return new File(getDownloadPath()).getName();
	}

	private void put(String key, Object value) {
		try {
			data.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getDownloadUrl() {
		return data.optString("downloadUrl", null);
	}

	public void setDownloadUrl(String downloadUrl) {
		put("downloadUrl", downloadUrl);
	}

	public String getDownloadPath() {
		return data.optString("downloadPath", null);
	}

	public void setDownloadPath(String downloadPath) {
		put("downloadPath", downloadPath);
	}

	public String getOrignalUrl() {
		return data.optString("orignalUrl", null);
	}

	public void setOrignalUrl(String orignalUrl) {
		put("orignalUrl", orignalUrl);
	}

	public String getVersionCode() {
		return data.optString("versionCode", null);
	}

	public void setVersionCode(String versionCode) {
		put("versionCode", versionCode);
	}

	public String getGameName() {
		return data.optString("gameName", null);
	}

	public void setGameName(String gameName) {
		put("gameName", gameName);
	}

	public String getIconUrl() {
		return data.optString("iconUrl", null);
	}

	public void setIconUrl(String iconUrl) {
		put("iconUrl", iconUrl);
	}

	public String getGameID() {
		return data.optString("gameID", null);
	}

	public void setGameID(String gameID) {
		put("gameID", gameID);
	}

	public String getPackageName() {
		return data.optString("packageName", null);
	}

	public void setPackageName(String packageName) {
		put("packageName", packageName);
	}

	public String getMd5() {
		return data.optString("md5", null);
	}

	public void setMd5(String md5) {
		put("md5", md5);
	}

	public int getState() {
		return data.optInt("state");
	}

	public void setState(int state) {
		put("state", state);
	}

	/** Bytes written so far. */
	public long getCurrentProgress() {
		return data.optLong("currentProgress");
	}

	public void setCurrentProgress(long currentProgress) {
		put("currentProgress", currentProgress);
	}

	/** Whole size in bytes, 0 while unknown. */
	public long getFileSize() {
		return data.optLong("fileSize");
	}

	public void setFileSize(long fileSize) {
		put("fileSize", fileSize);
	}
}
