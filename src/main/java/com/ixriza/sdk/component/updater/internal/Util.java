package com.ixriza.sdk.component.updater.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.vending.expansion.downloader.Helpers;
import com.ixriza.sdk.component.updater.InternalUpdateCallback;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.util.FileUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.core.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {
	/**
	 * Not SP_UPDATE, which is wiped after every patch download: it keeps the app version seen
	 * last (KEY_APP_VERSION) and the version whose OBB was unzipped (KEY_OBB_EXPORTED).
	 */
	private static final String SP_VERSION = "ixriza_update_version";

	interface ProgressListener {
		void onProgress(long cur, long total);
	}

	static long getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	static SharedPrefUtil versionPrefs(Context context) {
		return new SharedPrefUtil(context, SP_VERSION);
	}

	/**
	 * The main expansion file's name for the installed version.
	 */
	static String getObbFileName(Context context) {
		return Helpers.getExpansionAPKFileName(context, true, getAppVersionCode(context));
	}

	/**
	 * Length of the file, 0 when there is none.
	 */
	static long getFileSize(String path) {
		return path == null ? 0 : new File(path).length();
	}

	/**
	 * Lower-case hex MD5 of the file, or null when it cannot be read.
	 */
	static String getMd5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	static void deleteFileOrDir(File file) {
		if (file.isDirectory()) {
			FileUtil.deleteDir(file);
		} else {
			file.delete();
		}
	}

	/**
	 * True when the cache dir, where patches are downloaded, has room for size bytes.
	 */
	static boolean hasEnoughSpace(long size) {
		return IxriZaUpdater.getContext().getCacheDir().getUsableSpace() > size;
	}

	/**
	 * The last path segment of the URL, without its query.
	 */
	public static String getFileNameFromUrl(String url) {
		return Uri.parse(url).getLastPathSegment();
	}

	/**
	 * Unzips the file into destDir on a thread of its own, reporting progressAction with entries
	 * done of all entries to the callback; then runs onDone, or onFailed.
	 */
	static void unzipInBackground(final String zipPath, final String destDir, final InternalUpdateCallback callback,
								  final int progressAction, final Runnable onDone, final Runnable onFailed) {
		ThreadPool.newNamedThread("Unzip", new Runnable() {
			@Override
			public void run() {
				try {
					unzip(zipPath, destDir, new ProgressListener() {
						@Override
						public void onProgress(long cur, long total) {
							callback.onProgress(progressAction, cur, total);
						}
					});
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					onFailed.run();
					return;
				}
				onDone.run();
			}
		}).start();
	}

	/**
	 * Unzips the file into destDir, reporting entries done of all entries.
	 */
	static void unzip(String zipPath, String destDir, ProgressListener listener) throws IOException {
		try (ZipFile zip = new ZipFile(zipPath)) {
			int total = zip.size();
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
						}
					}
				}
				listener.onProgress(++done, total);
			}
		}
	}
}
