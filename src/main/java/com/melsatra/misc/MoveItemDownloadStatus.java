package com.melsatra.misc;

import com.belvenix.net.common.CameraMoveDetectInfo;

/**
 * One motion capture in the image pop: its record, where its image is kept, and its download
 * state (1 to download, 4 on disk).
 */
public class MoveItemDownloadStatus {
	public CameraMoveDetectInfo cmdi;
	public int progress;
	public String localPath;
	public int status;
}
