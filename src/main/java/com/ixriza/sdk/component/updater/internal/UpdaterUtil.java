package com.ixriza.sdk.component.updater.internal;

public class UpdaterUtil {

	/**
	 * Prompt codes 4000-4002: download patch, force update, recommend update.
	 */
	public static boolean isPrompt(int code) {
		return code >= 4000 && code <= 4002;
	}

	/**
	 * Error codes 1001-1009.
	 */
	public static boolean isError(int code) {
		return code >= 1001 && code <= 1009;
	}
}
