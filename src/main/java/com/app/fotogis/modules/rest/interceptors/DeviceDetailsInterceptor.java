/*
 * Adds a "device" header to every request. The header holds the device name, a semicolon and
 * "Android " plus the OS release, with all spaces turned into underscores. For example,
 * manufacturer "acme" and model "X1" on release "12" give "Acme X1;Android 12", which becomes
 * "Acme_X1;Android_12". addHeader appends the value, so any existing device header stays alongside
 * it.
 */
package com.app.fotogis.modules.rest.interceptors;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceDetailsInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        String deviceName = DeviceName.getDeviceName();
        String deviceApiVersion = "Android " + Build.VERSION.RELEASE;
        // An empty or single-space name is replaced by the literal text "null", so the header
        // always has the name;version shape.
        String deviceDetails = deviceName != null && !deviceName.equals("") && !deviceName.equals(" ") ? deviceName + ";" + deviceApiVersion : "null" + ";" + deviceApiVersion;
        deviceDetails = deviceDetails.replace(" ", "_");
        Request newRequest = originalRequest.newBuilder()
                .addHeader("device", deviceDetails)
                .build();

        return chain.proceed(newRequest);
    }

    private static class DeviceName {

        public static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The prefix check is case-sensitive; when the model already starts with the
            // manufacturer, only the model is used to avoid repeating it.
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }


        /**
         * Uppercases the first letter at the start and after each whitespace, leaving other
         * characters as they are. Non-letters keep the flag set, so "1abc" becomes "1Abc". Null or
         * empty input is returned unchanged.
         */
        private static String capitalize(String s) {
            if (TextUtils.isEmpty(s)) {
                return s;
            }
            char[] arr = s.toCharArray();
            boolean capitalizeNext = true;

            StringBuilder phrase = new StringBuilder();
            for (char c : arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }

            return phrase.toString();
        }

    }
}
