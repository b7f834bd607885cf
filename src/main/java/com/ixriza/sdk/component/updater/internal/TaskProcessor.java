package com.ixriza.sdk.component.updater.internal;

interface TaskProcessor {
	/**
	 * Called by the running task when its workflow is over; the next waiting task starts.
	 */
	void finish();
}
