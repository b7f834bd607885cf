/*
 * Distinct integer ids, 1 through 6, naming user settings: translation, audio autoplay,
 * notifications, three VIP display options.
 */
package com.ixriza.im.chat.ui.user

object Constants {
    const val SETTINGS_AUTO_TRANSLATION = 1
    const val SETTINGS_AUTO_PLAY_AUDIO = 2
    const val SETTINGS_NOTIFICATION = 3
    const val SETTINGS_SHOW_VIP_LEVEL = 4
    const val SETTINGS_SHOW_VIP_AVATAR = 5
    const val SETTINGS_SHOW_VIP_BOX = 6
}
