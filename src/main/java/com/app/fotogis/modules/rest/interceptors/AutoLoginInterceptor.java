/*
 * Watches responses from the configured server and reports session state on the event bus. A
 * request tagged with TAG_DO_NOT_RELOGIN passes through untouched. Other requests go through the
 * chain, and a request is only inspected when its host matches Rest.getServer() and it is not a
 * login, second-factor or azure login call. A 401 posts LoggedSessionExpiredEvent with the body
 * text, and any other status posts RateAppCounterEvent. The response itself is always returned
 * unchanged.
 */
package com.app.fotogis.modules.rest.interceptors;

import com.app.fotogis.modules.bus.events.LoggedSessionExpiredEvent;
import com.app.fotogis.modules.bus.events.RateAppCounterEvent;
import com.app.fotogis.modules.rest.Rest;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class AutoLoginInterceptor implements Interceptor {

    /**
     * Matched by reference (==), so only this exact instance set as the request tag skips the
     * checks.
     */
    public static final Object TAG_DO_NOT_RELOGIN = new Object();

    private static boolean isLoginRequest(HttpUrl url, HttpUrl HostUrl) {
        HttpUrl loginUrl = HostUrl.newBuilder().addPathSegment("login".replaceAll("\\/", "")).build();
        HttpUrl secondFactorUrl = HostUrl.newBuilder().addPathSegment("second-factor".replaceAll("\\/", "")).build();
        // Login must match exactly, while second-factor and azure/login match as substrings, so
        // second-factor calls with a verificationCode query are still excluded.
        return loginUrl.equals(url) || url.toString().contains(secondFactorUrl.toString()) || url.toString().contains("azure/login");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        HttpUrl url = originalRequest.url();
        HttpUrl HostUrl = HttpUrl.parse(Rest.getServer());

        if (originalRequest.tag() == TAG_DO_NOT_RELOGIN) {
            return chain.proceed(originalRequest);
        }

        if (isHostTheSame(url, HostUrl) && !isLoginRequest(url, HostUrl)) {
            Response response = chain.proceed(originalRequest);

            if (response.code() == 401) {
                // peekBody copies the body without consuming it, so the caller can still read the
                // 401 response.
                String myResult = response.peekBody(Long.MAX_VALUE).string();
                EventBus.getDefault().post(new LoggedSessionExpiredEvent(myResult));
            } else {
                EventBus.getDefault().post(new RateAppCounterEvent());
            }
            return response;
        } else {
            return chain.proceed(originalRequest);
        }
    }

    /**
     * Compares only the host name; the scheme, port and path are ignored.
     */
    private boolean isHostTheSame(HttpUrl url, HttpUrl HostUrl) {
        return url.host().equals(HostUrl.host());
    }
}
