package com.ixriza.im.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Opens and closes the IM screens, which are fragments added to the game's activity under tags
 * starting with TAG_PREFIX.
 */
public class IMIntentUtil {
    public static final String TAG_PREFIX = "ixriza_im_";

    public static void destroyAllUIFragment(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.getTag() != null && fragment.getTag().startsWith(TAG_PREFIX)) {
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }
}
