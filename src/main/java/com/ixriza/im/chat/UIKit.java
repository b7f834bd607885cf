/*
 * Starts the chat client and the UI helpers, then relays server-pushed user-switch events to
 * listeners and the user. init stores the Application, a main-looper Handler and the calling
 * thread's id in static fields. It then starts ChatManager against the configured long-link
 * server, registers this instance for message, recall and user-switch events, plugs Glide into the
 * emoji kit for image loading, and watches process-wide foreground and background changes. The
 * static accessors hand out the Application, the main Handler and ViewModels from a provider whose
 * store lives in a static field, not in an activity.
 */
package com.ixriza.im.chat;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lqr.emoji.LQREmotionKit;
import com.ixriza.chat.R;
import com.ixriza.im.chat.cache.ClearDBMessageManager;
import com.ixriza.im.chat.common.AppScopeViewModel;
import com.ixriza.im.chat.connect.ConnectDector;
import com.ixriza.im.chat.ui.forbid.ForbidInstance;
import com.ixriza.im.chat.ui.utils.UIUtils;
import com.ixriza.im.chat.ui.widget.WarnTipDialog;
import com.ixriza.im.client.message.Message;
import com.ixriza.im.client.remote.ChatManager;
import com.ixriza.im.client.remote.IChatInitCallback;
import com.ixriza.im.client.remote.OnRecallMessageListener;
import com.ixriza.im.client.remote.OnReceiveMessageListener;
import com.ixriza.im.client.remote.OnReceiveSetUserSwitchListener;
import com.ixriza.im.entry.OnUnReadIMMessageListenerManager;
import com.ixriza.im.entry.OnUserSwitchIMListenerManager;
import com.ixriza.sdk.core.IxriZaCore;

import java.util.List;

public class UIKit implements OnReceiveMessageListener, OnRecallMessageListener, OnReceiveSetUserSwitchListener {
    /**
     * Set to true only as the last step of init, after the client, listeners and ViewModel
     * provider are in place.
     */
    public static boolean isInit;
    private static Handler mHandler;
    private static long mMainThreadId;
    private static Application application;
    private static ViewModelStore viewModelStore;
    private static ViewModelProvider viewModelProvider;
    /**
     * Flipped by the process lifecycle observer registered in init; it starts as true until the
     * first ON_START arrives.
     */
    private boolean isBackground = true;

    public static Handler getMainHandler() {
        // Lazily creates the handler when init has not run yet; init later replaces it with a new
        // one.
        if (UIKit.mHandler == null) {
            UIKit.mHandler = new Handler(Looper.getMainLooper());
        }
        return UIKit.mHandler;
    }

    public static Application getApplication() {
        return application;
    }

    public static long getMainThreadId() {
        return mMainThreadId;
    }

    /**
     * Only AppScopeViewModel subclasses are accepted, anything else throws; because the store is
     * static, repeated calls with the same class return the same instance for the life of the
     * process.
     */
    public static <T extends ViewModel> T getAppScopeViewModel(Class<T> modelClass) {
        if (AppScopeViewModel.class.isAssignableFrom(modelClass)) {
            if (viewModelProvider == null) {
                // 为了防止内存泄漏最好使用 application
                viewModelStore = new ViewModelStore();
                // The lazy branch builds its factory from the static application field, which is
                // set by init.
                ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
                viewModelProvider = new ViewModelProvider(viewModelStore, factory);
            }
            return viewModelProvider.get(modelClass);
        }
        throw new IllegalArgumentException("the model class should be subclass of AppScopeViewModel");
    }

    public void init(final Application application, IChatInitCallback callback) {
        UIKit.application = application;
        mHandler = new Handler(Looper.getMainLooper());
        // Records the id of whichever thread runs init as the main thread id, so the value is only
        // correct when init runs on the main thread.
        mMainThreadId = android.os.Process.myTid();
        initWFClient(application, callback);
        LQREmotionKit.init(application, (context, url, placeholder) -> Glide.with(context)
                .load(url)
                .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate())
                .into(placeholder));
        // ProcessLifecycleOwner reports the whole app, so ON_START and ON_STOP mark the app
        // entering the foreground and background, not single activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onForeground() {
                isBackground = false;
                Log.e("OneMTIM", "onForeground");
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onBackground() {
                isBackground = true;
                Log.e("OneMTIM", "onBackground");
                //回后台清消息
                ClearDBMessageManager.getInstance().onBackGroundClear();
            }
        });
        // Replaces any provider created lazily before init, so ViewModels fetched before this
        // point stay in the discarded store.
        viewModelStore = new ViewModelStore();
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        viewModelProvider = new ViewModelProvider(viewModelStore, factory);
        UIKit.isInit = true;
    }

    /**
     * 初始化WFChatClient
     *
     * @param application
     */
    private void initWFClient(Application application, IChatInitCallback callback) {
        // ChatManager.init must come first, because every later ChatManager.Instance() call
        // depends on it.
        ChatManager.init(application, Config.getLonglinkServer(), Config.getLonglinkPort(),callback);
        // Catching Throwable keeps init going if registration fails, but any steps after the
        // failing one in this block are skipped.
        try {
            ChatManager.Instance();
            ChatManager.Instance().startLog();
            ChatManager.Instance().addOnReceiveMessageListener(this);
            ChatManager.Instance().addRecallMessageListener(this);
            ChatManager.Instance().addOnReceiveSetUserSwitchListener(this);
            TopicManager.getInstance().setAddChatManagerListener();
            // These getInstance calls are made only to create the singletons now, during init.
            ConnectDector.getInstance();
            ForbidInstance.getInstance();
            OnUnReadIMMessageListenerManager.getOnUnReadIMMessageListenerInstance();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveMessage(List<Message> messages, boolean hasMore) {

    }

    @Override
    public void onRecallMessage(Message message) {

    }

    /**
     * Stores the new switch value, tells registered listeners, then shows a confirmation dialog
     * over the game activity.
     */
    @Override
    public void onReceiveSetUserSwitch(long event) {
        Log.e("OneMTIM", "userSwitch=" + event);
        try {
            IMParameter.getInstance().setUserSwitch(event);
            notifyUserSwitchListener(event);
            String msg = "";
            // Only 0 and 1 have a tooltip; any other value leaves the message empty, but the
            // dialog is still shown.
            if (event == 0) {
                msg = UIUtils.getString(R.string.sdk_im_user_set_switch_0_tooltip);
            } else if (event == 1) {
                msg = UIUtils.getString(R.string.sdk_im_user_set_switch_1_tooltip);
            }
            new WarnTipDialog.Builder(IxriZaCore.getGameActivity())
                    .setMessage(msg)
                    .setPositiveButton(UIUtils.getString(R.string.sdk_im_confirm_linkbutton), v -> {
                        // Confirming closes all IM UI fragments in the game activity and then
                        // disconnects the chat client.
                        IMIntentUtil.destroyAllUIFragment((FragmentActivity) IxriZaCore.getGameActivity());
                        closeIM();
                    })
                    .setCancelable(false)
                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeIM() {
        // The connect detector's state is updated before ChatManager drops the connection.
        ConnectDector.getInstance().setDisConnect(false);
        ChatManager.Instance().disconnect(true);
    }

    private void notifyUserSwitchListener(long event) {
        OnUserSwitchIMListenerManager.getOnUserSwtichIMListenerInstance().notifyOnUserSwitchListener(event);
    }
}
