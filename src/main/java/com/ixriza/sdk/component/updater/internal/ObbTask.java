/*
 * Extends Task with OBB steps: download, a check against expected size and MD5, unpacking and
 * directory cleanup.
 */
package com.ixriza.sdk.component.updater.internal;

interface ObbTask extends Task {
	void clearObbDir();

	void downloadObbFile();

	boolean isObbDirLatest(String versionCode);

	boolean hasValidObbFile();

	boolean checkObbFile(long obbFileSize, String obbFileMd5);

	void unCompressObb(String obbFilePath);

	void clearObbDownloadDir();
}
