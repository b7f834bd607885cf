/*
 * Posts a config request with no parameters of its own and, when the server answers with success,
 * stores the user settings and vip flags in UserSettingManager and the language-channel and
 * blacklist switches in SwitchManager. A hidden auto translation also posts a
 * CloseAutoTranslationEvent on the default EventBus. Only after that is the caller's observer told
 * of success through HttpObserverAdapter.succeed. Error answers, failed requests and completion
 * reach the same observer through the adapter's onFailed and doOnComplete.
 */
package com.ixriza.im.chat.net.api;

import com.ixriza.im.chat.cache.SwitchManager;
import com.ixriza.im.chat.cache.UserSettingManager;
import com.ixriza.im.chat.connect.IxriZaHttpObserver;
import com.ixriza.im.chat.event.CloseAutoTranslationEvent;
import com.ixriza.im.chat.net.api.result.ConfigResult;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.sdk.component.http.IxriZaHttp;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * Loads the IM config: the user's settings and the vip flags go to UserSettingManager, the
 * switches to SwitchManager; a hidden auto translation is announced.
 */
public class GetConfigApi {

    public static void getConfig(final IxriZaHttpObserver observer) {
        IxriZaHttp.execute(() -> SdkHttpUtil.service().post(ApiConstants.API_GETCONFIG, SdkHttpUtil.createBody(new HashMap<>())),
                new HttpObserverAdapter<ConfigResult>(ConfigResult.class, observer) {
                    @Override
                    protected void onSuccess(HttpResult originResult, ConfigResult result) {
                        // The caches are updated before succeed, so the observer's onSuccess
                        // already sees the new settings and switches.
                        UserSettingManager.getInstance().updateUserSetting(result.userSetting);
                        UserSettingManager.getInstance().updateVipSetting(result.vip);
                        SwitchManager.getInstance().update(result.langChannel, result.blacklist);
                        // The null check is needed because the server may leave userSetting out,
                        // and the event is posted only for the hidden value.
                        if (result.userSetting != null && result.userSetting.transaction == UserSettingManager.AUTO_TRANSLATION_HIDE) {
                            EventBus.getDefault().post(new CloseAutoTranslationEvent());
                        }
                        // Must stay last: succeed hands the raw HttpResult to the observer as data
                        // and calls its onSuccess. If an earlier line throws,
                        // BaseHttpResultObserver.onNext sends the exception to onFailed, so the
                        // observer gets onFail instead.
                        succeed(originResult);
                    }
                });
    }
}
