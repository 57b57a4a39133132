package com.jalbeza.audio;

/** Receives DownloadTask's progress: param[0] is the status, the rest depends on it. */
public interface DownloadListener {
	void onDownloadStatus(Object... param);
}
