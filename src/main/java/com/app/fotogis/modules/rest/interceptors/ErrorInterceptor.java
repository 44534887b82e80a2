/*
 * Reports every response on the event bus as a ResponseEvent carrying the Response object. A 401
 * response also posts an UnAuthorizedEvent with the body text. Both posts are handed to the
 * executor from IM.onUi() instead of being posted inline. The response is returned as received.
 */
package com.app.fotogis.modules.rest.interceptors;

import android.util.Log;

import com.app.fotogis.modules.bus.events.ResponseEvent;
import com.app.fotogis.modules.bus.events.UnAuthorizedEvent;
import com.inverce.mod.core.IM;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ErrorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Response response = chain.proceed(chain.request());

        IM.onUi().execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ResponseEvent(response));
            }
        });

        if (response.code() == 401) {
            try {
                // The body is peeked here, so the caller can still read it; any failure is only
                // logged, and the response is still returned.
                String MyResult = response.peekBody(Long.MAX_VALUE).string();
                IM.onUi().execute(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new UnAuthorizedEvent(MyResult));
                    }
                });
            } catch (Exception e){
                Log.e("ErrorInterceptor", e.getMessage());
            }
        }

        return response;
    }
}
