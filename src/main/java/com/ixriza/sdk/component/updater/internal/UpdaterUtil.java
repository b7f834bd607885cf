/*
 * Sorts updater result codes into a prompt range and an error range, each an inclusive span
 * between two IxriZaUpdater constants, so callers can branch on a code without listing every
 * value.
 */
package com.ixriza.sdk.component.updater.internal;

import com.ixriza.sdk.component.updater.IxriZaUpdater;

public class UpdaterUtil {

	/**
	 * Prompt codes 4000-4002: download patch, force update, recommend update.
	 */
	public static boolean isPrompt(int code) {
		return code >= IxriZaUpdater.RESULT_PROMPT_DOWNLOAD_PATCH && code <= IxriZaUpdater.RESULT_PROMPT_RECOMMEND_UPDATE;
	}

	/**
	 * Error codes 1001-1009.
	 */
	public static boolean isError(int code) {
		return code >= IxriZaUpdater.RESULT_REQUEST_API_FAILED && code <= IxriZaUpdater.RESULT_PATCH_UNCOMPRESS_FAILED;
	}
}
