/*
 * Sets up and manages the chat connection: it picks the HTTP environment from IxriZaCore, copies
 * the login values into the IMParameter singleton, starts UIKit once, and then connects. connectIM
 * chooses a path from shared state: authenticate through ImAuthApi when ChatManager has no user id
 * or IMParameter reports an app id or game uid switch; refresh the language when only
 * isSwitchLanguage is set; otherwise do nothing. After any of these paths it runs the
 * memory-recycle cleanup when ChatManager.IS_RECYCLED is set. The environment is chosen first,
 * before any API call in this flow, because ApiConstants fixes its URLs from Config when that
 * class is first loaded.
 */
package com.ixriza.im.chat.connect;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.im.chat.Config;
import com.ixriza.im.chat.Dispatcher;
import com.ixriza.im.chat.IMIntentUtil;
import com.ixriza.im.chat.IMParameter;
import com.ixriza.im.chat.UIKit;
import com.ixriza.im.chat.cache.ShareParseLruCache;
import com.ixriza.im.chat.cache.TranslationLruCache;
import com.ixriza.im.chat.net.api.ChangeLanguageApi;
import com.ixriza.im.chat.net.api.GetConfigApi;
import com.ixriza.im.chat.net.api.GetServerTimeApi;
import com.ixriza.im.chat.net.api.ImAuthApi;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.im.chat.repository.ConversationHandlerDispatcher;
import com.ixriza.im.chat.repository.ConversationListRepoFactory;
import com.ixriza.im.client.remote.ChatManager;
import com.ixriza.im.client.remote.IChatInitCallback;
import com.ixriza.im.entry.IMInitInfo;
import com.ixriza.im.entry.IMLogUtil;
import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.im.game.CallGameProxy;
import com.ixriza.im.game.MessagePreviewManager;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.provider.AccountProvider;

import net.danlew.android.joda.JodaTimeAndroid;

public class ConnectProxy {

    public void initIM(Application application, final OneMTIMSDK.IIMInitCallback callback, OneMTIMSDK.IMCallback imCallback){
        // Passes a null info, so the full initIM builds one from IxriZaCore values and the account
        // session id.
        initIM(application, null, callback, imCallback);
    }

    /**
     * When info is null, it is built from IxriZaCore game values and the account session id. The
     * caller's callback gets onSuccess only for code 200; every other code goes to onFailed.
     */
    public void initIM(final Application application, IMInitInfo info, final OneMTIMSDK.IIMInitCallback callback,
                       OneMTIMSDK.IMCallback imCallback){
        //1.初始化http环境变量
        if (IxriZaCore.isGameReviewing()) {
            // Review mode wins over whatever HTTP environment IxriZaCore reports.
            Config.setReviewHttpEnvironment();
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEBUG) {
            Config.setDebugHttpEnvironment();
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
            Config.setBetaHttpEnvironment();
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEV) {
            Config.setDevHttpEnvironment();
        } else {
            Config.setReleaseHttpEnvironment();
        }

        //2.初始化连接参数
        if(info == null){
            info = new IMInitInfo.Builder().setAppId(IxriZaCore.getGameAppId()).setAppKey(IxriZaCore.getGameAppKey())
                    .setServerId(IxriZaCore.getGameServerId())
                    .setGameVersion(IxriZaCore.getGameVersion())
                    .setLanguage(IxriZaCore.getGameLanguageStr())
                    .setSessionId(AccountProvider.getSessionId())
                    .setGameUid(IxriZaCore.getGamePlayerId())
                    .build();
        }
        // The game-side callback is stored before connecting, so it is already in place when
        // connection events arrive.
        CallGameProxy.getInstance().setCallback(imCallback);
        // Writes into the IMParameter singleton, the same object that holds the switch flags
        // connectIM checks later.
        fillIMParameter(application, info);

        // Holds an effectively final copy, because info may be reassigned above and so cannot be
        // captured by the lambda.
        IMInitInfo imInitInfo = info;
        //3.初始化连接
        final IChatInitCallback initCallback = () -> connectIM(application.getApplicationContext(), imInitInfo.getSessionId(), imInitInfo.getGameUid(),
                imInitInfo.getServerId(), new OneMTIMSDK.IIMCallback() {
                    @Override
                    public void callback(int code, String data) {
                        // If the caller passed no callback, the connect result is dropped.
                        if (callback != null) {
                            if (code == HttpResult.SUCCESS) {
                                callback.onSuccess();
                            } else {
                                callback.onFailed(code, data);
                            }
                        }
                    }
                });
        //初始化uikit
        if(UIKit.isInit){
            // When UIKit is already up, connectIM runs at once on this thread, with no second
            // UIKit or Joda-Time init.
            initCallback.onComplete();
        }else {
            // Joda-Time is initialized before UIKit, which receives initCallback and is
            // responsible for calling onComplete.
            JodaTimeAndroid.init(application);
            new UIKit().init(application, initCallback);
            // The flag is set as soon as init returns, not when initCallback fires, so a second
            // initIM made in that gap goes straight to connectIM.
            UIKit.isInit = true;
        }
    }

    /**
     * Copies seven values from info into IMParameter. With IMLogUtil.DEBUG on, appKey and
     * sessionId are logged only as "***", or as an empty string when they are blank.
     */
    private void fillIMParameter(Context context, IMInitInfo info){
        IMParameter.getInstance().setAppId(info.getAppId());
        IMParameter.getInstance().setAppKey(info.getAppKey());
        IMParameter.getInstance().setServerId(info.getServerId());
        IMParameter.getInstance().setSessionId(info.getSessionId());
        IMParameter.getInstance().setGameUid(info.getGameUid());
        IMParameter.getInstance().setGameVersion(info.getGameVersion());
        IMParameter.getInstance().setLanguage(info.getLanguage());

        if (IMLogUtil.DEBUG) {
            Log.e("OneMTIM", "init:apppid=" + info.getAppId());
            Log.e("OneMTIM", "init:appKey=" + (TextUtils.isEmpty(info.getAppKey()) ? "" : "***"));
            Log.e("OneMTIM", "init:serverid=" + info.getServerId());
            Log.e("OneMTIM", "init:setSessionId=" + (TextUtils.isEmpty(info.getSessionId()) ? "" : "***"));
            Log.e("OneMTIM", "init:setGameUid=" + info.getGameUid());
            Log.e("OneMTIM", "init:setLanguage=" + info.getLanguage());
        }
    }

    /**
     * The only result sent to callback comes from doAuth. The language-only path and the no-change
     * path never call it, so a caller waiting on it gets nothing in those cases.
     */
    public void connectIM(final Context context, final String sessionId, final String gameUid, final String serverId, final OneMTIMSDK.IIMCallback callback) {
        // The start time is handed to doAuth, which logs the elapsed milliseconds after a
        // successful auth.
        long startTime = System.currentTimeMillis();
        if (IMLogUtil.DEBUG) {
            Log.e("OneMTIM", "开始调用connectIM：" + startTime);
        }
        if (TextUtils.isEmpty(ChatManager.Instance().getUserId())) {//登录
            handleSwitchAccountConfig();

            // The cached conversation list is cleared before auth, so the new session never shows
            // conversations from the previous account.
            ConversationListRepoFactory.INSTANCE.get().clear();
            doAuth(context, sessionId, gameUid, callback, startTime);
        } else {
            if(IMParameter.getInstance().isSwitchAppId || IMParameter.getInstance().isSwitchGameUid){//切换AppId或者UID
                handleSwitchAccountConfig();

                ConversationListRepoFactory.INSTANCE.get().clear();
                Log.e("OneMTIM", "切換用戶");
                // Fragment teardown is posted to ChatManager's main handler. Any throwable,
                // including a failed cast of the game activity, is caught and printed.
                ChatManager.Instance().getMainHandler().post(()->{
                    try{
                        IMIntentUtil.destroyAllUIFragment((FragmentActivity) IxriZaCore.getGameActivity());
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                });

                doAuth(context, sessionId, gameUid, callback, startTime);
            }else if (IMParameter.getInstance().isSwitchLanguage){//切换语言
                handleSwitchLanguage();
            }
        }

        //处理异常情况：内存回收 ChatManager.IS_RECYCLED
        if(ChatManager.IS_RECYCLED){
            // Runs after whichever branch was taken. When a language switch and IS_RECYCLED
            // coincide, the cleanup runs twice in one call.
            handleSystemRecycled();
        }
    }

    /**
     * The auth request runs as a task on Dispatcher. onSuccess reports HttpResult.SUCCESS, which
     * initIM turns into onSuccess. onFail reports 10005 when the observer holds no data, and the
     * server's code and msg otherwise.
     */
    private void doAuth(Context context, String sessionId, String gameUid, OneMTIMSDK.IIMCallback callback, long startTime) {
        Dispatcher.getInstance().executed(()-> {
            Log.e("OneMTIM_Thread", "ImAuthApi thread name=" + Thread.currentThread().getName());
            new ImAuthApi().imAuth(context, sessionId, gameUid, new IxriZaHttpObserver() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.callback(HttpResult.SUCCESS, null);
                    }
                    if(IMLogUtil.DEBUG){
                        Log.e("OneMTIM", "结束调用connectIM，耗时：" + (System.currentTimeMillis() - startTime));
                    }
                }

                @Override
                public void onFail() {
                    if (callback != null) {
                        if(data == null){
                            callback.callback(10005, "Url network error！");
                        }else{
                            callback.callback(data.code, data.msg);
                        }
                    }
                }
            });
        });
    }

    /**
     * The config and server-time refresh is queued on Dispatcher, but the two switch flags are
     * cleared right away on the calling thread. They do not wait for that work to finish.
     */
    private void handleSwitchAccountConfig(){
        Dispatcher.getInstance().executed(()->{
            Log.e("OneMTIM_Thread", "getConfig thread name=" + Thread.currentThread().getName());
            MessagePreviewManager.getInstance().handleSwitchAccountOrLanguage();
            GetServerTimeApi.getServerTimeApi(UIKit.getApplication().getApplicationContext());
            // The config result is not handled here, so the observer's onSuccess has no body.
            GetConfigApi.getConfig(new IxriZaHttpObserver() {
                @Override
                public void onSuccess() {
                }
            });
        });

        IMParameter.getInstance().isSwitchAppId = false;
        IMParameter.getInstance().isSwitchGameUid = false;
    }

    /**
     * Used both on a language switch and after memory recycling. It clears message previews, the
     * conversation list, UI fragments, the translation cache and the share-parse cache.
     */
    private void handleSystemRecycled(){
        IMLogUtil.xlogD("内存是否被回收：" + ChatManager.IS_RECYCLED);
        // Checked again because handleSwitchLanguage calls this method even when nothing was
        // recycled. Only a recycle resets ConversationHandlerDispatcher.
        if(ChatManager.IS_RECYCLED){
            ConversationHandlerDispatcher.INSTANCE.reset();
        }
        MessagePreviewManager.getInstance().handleSwitchAccountOrLanguage();
        ConversationListRepoFactory.INSTANCE.get().clear();
        Log.e("OneMTIM", "切换语言");
        ChatManager.Instance().getMainHandler().post(()->{
            try{
                IMIntentUtil.destroyAllUIFragment((FragmentActivity) IxriZaCore.getGameActivity());
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        });
        TranslationLruCache.getInstance().clear();
        ShareParseLruCache.getInstance().clear();
    }

    private void handleSwitchLanguage(){
        // isSwitchLanguage is cleared only in ChangeLanguageApi's success handler. If the request
        // fails, the flag stays set and the next connectIM takes this path again.
        ChangeLanguageApi.changeLanguage();
        handleSystemRecycled();
    }

    /**
     * Does nothing before UIKit has been initialized. Otherwise it marks ConnectDector as
     * disconnected before asking ChatManager to disconnect, passing clearCache through.
     */
    public void disconnectIM(boolean clearCache) {
        // 只有UIKit初始化之后才断开连接
        if(UIKit.isInit){
            ConnectDector.getInstance().setDisConnect(true);
            ChatManager.Instance().disconnect(clearCache);
        }
    }
}
