/*
 * STAND-IN for the emoji kit: keeps the image loader it is given, with only the members the SDK
 * calls.
 */
package com.lqr.emoji;

import android.content.Context;
import android.widget.ImageView;

public class LQREmotionKit {
    private static Context context;
    private static IImageLoader imageLoader;

    public interface IImageLoader {
        void displayImage(Context context, String path, ImageView imageView);
    }

    public static void init(Context context, IImageLoader imageLoader) {
        LQREmotionKit.context = context.getApplicationContext();
        LQREmotionKit.imageLoader = imageLoader;
    }
}
