package com.ixriza.sdk.component.updater.internal;

import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;

interface PatchTask extends Task {
	boolean shouldForceUpdate(UpdateInfo result);

	boolean hasRecommendUpdate(UpdateInfo result);

	boolean isPatchLatest(UpdateInfo result);

	void downloadPatch();

	boolean isPatchValid();

	/**
	 * True when the installed app version differs from the one seen last time (an install over
	 * an older version).
	 */
	boolean isCover();

	void clearPatchFiles();

	void unCompressPatch();
}
