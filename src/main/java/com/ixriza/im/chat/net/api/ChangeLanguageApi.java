/*
 * Tells the server about a language change with a body built from an empty map. On success it
 * clears IMParameter's isSwitchLanguage flag and asks TopicManager to load the group list again.
 */
package com.ixriza.im.chat.net.api;

import com.ixriza.im.chat.IMParameter;
import com.ixriza.im.chat.TopicManager;
import com.ixriza.im.chat.net.api.result.BaseHttpResultObserver;
import com.ixriza.im.chat.net.api.result.HttpResult;
import com.ixriza.im.chat.net.service.ChangeLanguageService;
import com.ixriza.sdk.component.http.IxriZaHttp;

import java.util.HashMap;
import java.util.Map;

public class ChangeLanguageApi {
    public static void changeLanguage(){
        // The map is empty, so the request body carries no fields.
        Map params = new HashMap<String, String>(1);

        IxriZaHttp.execute(()->getChangeLanguageService().changeLanguage(SdkHttpUtil.createBody(params)),
                new BaseHttpResultObserver<HttpResult>(HttpResult.class) {
                    @Override
                    protected void onSuccess(HttpResult httpResult, HttpResult realResult) throws Exception {
                        //更换语言之后，群组列表需要重新拉取
                        IMParameter.getInstance().isSwitchLanguage = false;
                        // The group list is requested again after the flag is cleared.
                        TopicManager.getInstance().getRequestGroupList();
                    }
                });
    }

    /**
     * The base URL is read on each call, not taken from a cached ApiConstants constant, so the
     * service always follows Config's current server.
     */
    private static ChangeLanguageService getChangeLanguageService(){
        return IxriZaHttp.getApiService(ApiConstants.getBaseUrl(), ChangeLanguageService.class);
    }
}
