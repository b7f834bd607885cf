package com.ixriza.sdk.component.updater.internal;

import com.ixriza.sdk.component.updater.InternalUpdateCallback;

/**
 * One workflow of the updater, run by a TaskProcessor one at a time.
 */
interface Task {
	void registerCallback(InternalUpdateCallback callback);

	void report(int code);

	void setProcessor(TaskProcessor processor);

	void startWorkflow();

	/**
	 * Repeats or resumes the last step the workflow reached.
	 */
	void retryOrResume();
}
