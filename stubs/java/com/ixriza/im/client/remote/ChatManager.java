/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes (deliverMessage,
 * deliverUserSwitch, addGroup) are calls the example makes.
 */
package com.ixriza.im.client.remote;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixriza.im.client.message.Message;
import com.ixriza.im.client.message.core.MessageDirection;
import com.ixriza.im.client.model.Conversation;
import com.ixriza.im.client.model.GroupInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ChatManager {
    /** Set when the process was killed and restored by the system. */
    public static boolean IS_RECYCLED;
    private static Context gContext;
    private static ChatManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler gameWordHandler;
    private final String host;
    private final int port;
    private volatile String userId;
    private volatile String token;
    private volatile boolean autoTranslate;
    private volatile boolean autoPlayAudio;
    private final AtomicLong nextUid = new AtomicLong(1);
    private final Map<String, GroupInfo> groups = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Conversation, List<Message>> messages = new HashMap<>();
    private final List<OnReceiveMessageListener> receiveListeners = new CopyOnWriteArrayList<>();
    private final List<OnRecallMessageListener> recallListeners = new CopyOnWriteArrayList<>();
    private final List<OnReceiveSetUserSwitchListener> userSwitchListeners = new CopyOnWriteArrayList<>();
    private final List<OnSendMessageListener> sendListeners = new CopyOnWriteArrayList<>();

    private ChatManager(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Opens the client for the long-link server at host:port; the callback runs on the main thread. */
    public static void init(Context context, String host, int port, IChatInitCallback callback) {
        gContext = context.getApplicationContext();
        instance = new ChatManager(host, port);
        instance.mainHandler.post(callback::onComplete);
    }

    public static ChatManager Instance() {
        if (instance == null) {
            throw new IllegalStateException("ChatManager.init was not called");
        }
        return instance;
    }

    public static Context getgContext() {
        return gContext;
    }

    public void startLog() {
        android.util.Log.d("ChatManager", "long link " + host + ":" + port);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /** A worker thread's handler for the SDK's own periodic work. */
    public synchronized Handler getGameWordHandler() {
        if (gameWordHandler == null) {
            HandlerThread thread = new HandlerThread("ChatManager-work");
            thread.start();
            gameWordHandler = new Handler(thread.getLooper());
        }
        return gameWordHandler;
    }

    /** The logged-in user's id; null when not connected. */
    public String getUserId() {
        return userId;
    }

    public void connect(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public void disconnect(boolean clearSession) {
        userId = null;
        token = null;
        if (clearSession) {
            synchronized (messages) {
                messages.clear();
            }
        }
    }

    public String getUserDisplayName(String userId) {
        return userId;
    }

    public GroupInfo getGroupInfo(String groupId, boolean refresh) {
        return groups.get(groupId);
    }

    /** The groups of the logged-in user (every user is in every group here). */
    public List<GroupInfo> getMyGroups() {
        synchronized (groups) {
            return new ArrayList<>(groups.values());
        }
    }

    /** Up to count messages of the conversation, oldest first, before fromUid (0: the latest). */
    public List<Message> getMessagesByUid(Conversation conversation, long fromUid, boolean before, int count, String withUser) {
        List<Message> result = new ArrayList<>();
        synchronized (messages) {
            List<Message> all = messages.get(conversation);
            if (all != null) {
                for (Message message : all) {
                    if (fromUid == 0 || (before ? message.messageUid < fromUid : message.messageUid > fromUid)) {
                        result.add(message);
                    }
                }
            }
        }
        return before ? result.subList(Math.max(0, result.size() - count), result.size())
                : result.subList(0, Math.min(count, result.size()));
    }

    public void addOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListeners.add(listener);
    }

    public void addRecallMessageListener(OnRecallMessageListener listener) {
        recallListeners.add(listener);
    }

    public void addOnReceiveSetUserSwitchListener(OnReceiveSetUserSwitchListener listener) {
        userSwitchListeners.add(listener);
    }

    public void addSendMessageListener(OnSendMessageListener listener) {
        sendListeners.add(listener);
    }

    public void notifyAutoTranslateSettingChanged(boolean enable) {
        autoTranslate = enable;
    }

    public void notifyUserSettingChangeAutoPlay(boolean autoPlay) {
        autoPlayAudio = autoPlay;
    }

    // ---- the long-link server's side: what the example pushes ----

    public void addGroup(GroupInfo group) {
        groups.put(group.target, group);
    }

    /** The server delivers a message: it gets its uid and time, is stored, and listeners hear of it. */
    public void deliverMessage(Message message) {
        message.messageUid = nextUid.getAndIncrement();
        if (message.serverTime == 0) {
            message.serverTime = System.currentTimeMillis();
        }
        if (message.direction == null) {
            message.direction = message.sender != null && message.sender.equals(userId)
                    ? MessageDirection.Send : MessageDirection.Receive;
        }
        synchronized (messages) {
            List<Message> list = messages.get(message.conversation);
            if (list == null) {
                list = new ArrayList<>();
                messages.put(message.conversation, list);
            }
            list.add(message);
        }
        List<Message> delivered = Collections.singletonList(message);
        mainHandler.post(() -> {
            for (OnReceiveMessageListener listener : receiveListeners) {
                listener.onReceiveMessage(delivered, false);
            }
        });
    }

    /** The server tells the user's client that the user switched (0 or 1, see the SDK's texts). */
    public void deliverUserSwitch(long event) {
        mainHandler.post(() -> {
            for (OnReceiveSetUserSwitchListener listener : userSwitchListeners) {
                listener.onReceiveSetUserSwitch(event);
            }
        });
    }
}
