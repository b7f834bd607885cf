/*
 * Opens each IM screen as a fragment added over the activity's content view, tagged with
 * TAG_PREFIX plus a screen name, and removes them all by that prefix. start sets the arguments and
 * commits with state loss allowed, so a commit made after the activity saved its state does not
 * throw. Opening a conversation also posts a ConversationChangeEvent on the default EventBus.
 */
package com.ixriza.im.chat;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixriza.im.chat.event.ConversationChangeEvent;
import com.ixriza.im.chat.ui.blacklist.BlackListFragment;
import com.ixriza.im.chat.ui.conversation.ConversationFragment;
import com.ixriza.im.chat.ui.channel.LanguageChannelFragment;
import com.ixriza.im.chat.ui.user.SettingsFragment;
import com.ixriza.im.client.model.Conversation;
import com.ixriza.im.client.model.ConversationInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Opens and closes the IM screens, which are fragments added to the game's activity under tags
 * starting with TAG_PREFIX.
 */
public class IMIntentUtil {
    /**
     * destroyAllUIFragment removes any fragment whose tag starts with this prefix, including one
     * added by other code under the same prefix.
     */
    public static final String TAG_PREFIX = "ixriza_im_";

    public static void startSettingsFragment(FragmentActivity activity) {
        start(activity, new SettingsFragment(), "settings", null);
    }

    public static void startChannelListFragment(FragmentActivity activity, Bundle args) {
        start(activity, new LanguageChannelFragment(), "channels", args);
    }

    public static void startBlackListFragment(FragmentActivity activity, Bundle args) {
        start(activity, new BlackListFragment(), "blacklist", args);
    }

    /**
     * Opens the conversation's message list and makes it the current conversation.
     */
    public static void startConversation(FragmentActivity activity, Conversation conversation) {
        Bundle args = new Bundle();
        // ConversationFragment reads these three values back under its own keys; the type travels
        // as its int value.
        args.putInt(ConversationFragment.KEY_TYPE, conversation.type.value);
        args.putString(ConversationFragment.KEY_TARGET, conversation.target);
        args.putInt(ConversationFragment.KEY_LINE, conversation.line);
        start(activity, new ConversationFragment(), "conversation", args);
        // The fragment commit is asynchronous, so subscribers may get this event before the
        // fragment has been created. The event is posted even when the activity is null and start
        // opened nothing.
        EventBus.getDefault().post(new ConversationChangeEvent(new ConversationInfo(conversation)));
    }

    private static void start(FragmentActivity activity, Fragment screen, String name, Bundle args) {
        // A null activity opens nothing and throws nothing.
        if (activity == null) {
            return;
        }
        screen.setArguments(args);
        // add, not replace: each call stacks one more fragment on android.R.id.content, so opening
        // the same screen twice shows two copies.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, screen, TAG_PREFIX + name).commitAllowingStateLoss();
    }

    public static void destroyAllUIFragment(FragmentActivity activity) {
        // Unlike start, there is no null check here, so a null activity throws.
        FragmentManager manager = activity.getSupportFragmentManager();
        for (Fragment fragment : manager.getFragments()) {
            // Fragments without a tag are skipped; each match is removed in its own transaction.
            if (fragment.getTag() != null && fragment.getTag().startsWith(TAG_PREFIX)) {
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }
}
