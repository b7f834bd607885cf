package com.ixriza.sdk.component.updater.internal;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateConfigUtil {
	public static final String CONFIG_FILE = "ixriza-update-config.json";

	/**
	 * The game's update config: the JSON text of the asset CONFIG_FILE. IOException when the
	 * asset is missing.
	 */
	public static String decryptConfigFile(Activity activity) throws IOException {
		try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
