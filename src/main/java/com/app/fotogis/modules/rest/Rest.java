/*
 * Builds and keeps, in static fields, one Gson instance, one OkHttpClient with persisted cookies
 * and three interceptors, and the Retrofit-generated RestInterface built on both. init must run
 * first: until then the getters return null, and cancelByTag, cancelAll and getNumberOfRequests
 * throw a NullPointerException. A separate list of upload calls is managed through uploads,
 * cancelUploads and uploadCallsSize. The remaining methods are helpers that check connectivity and
 * location providers, optionally showing a toast or a dialog.
 */
package com.app.fotogis.modules.rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import com.app.fotogis.R;
import com.app.fotogis.modules.rest.interceptors.AutoLoginInterceptor;
import com.app.fotogis.modules.rest.interceptors.DeviceDetailsInterceptor;
import com.app.fotogis.modules.rest.interceptors.ErrorInterceptor;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.inverce.mod.core.IM;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Rest {

    private static String server;
    private static Gson gson;
    private static OkHttpClient okHttpClient;
    private static RestInterface serviceRest;
    private static ArrayList<Call<?>> uploadCalls;
    private static SharedPrefsCookiePersistor sharedPrefsCookiePersistor;

    /**
     * Private constructor, so everything is reached statically.
     */
    private Rest() {
    }

    /**
     * Creates the list on first call, so callers always get a non-null list to add to; the same
     * list is returned until cancelUploads swaps it out.
     */
    public static ArrayList<Call<?>> uploads() {
        if (uploadCalls == null) uploadCalls = new ArrayList<>();
        return uploadCalls;
    }

    public static OkHttpClient getOkClient() {
        return okHttpClient;
    }

    public static Gson getGson() {
        return gson;
    }

    public static RestInterface getRest() {
        return serviceRest;
    }

    public static String getServer() {
        return server;
    }

    public static SharedPrefsCookiePersistor getSharedPrefsCookiePersistor() {
        return sharedPrefsCookiePersistor;
    }

    /**
     * Rebuilds every shared object; calling it again replaces them, and references that callers
     * already hold keep pointing at the old instances.
     */
    public static void init(String customEndpoint) {
        // Only null selects the built-in endpoint; any other string, even an empty one, is used as
        // given. Retrofit rejects a base URL whose path doesn't end in '/', so a custom endpoint
        // with a path needs the trailing slash.
        if (customEndpoint == null) server = "https://api.photo-service.example";
        else server = customEndpoint;

        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        // Dates must arrive as JSON numbers of epoch milliseconds; a non-numeric
                        // primitive makes getAsLong throw, and an object or array makes
                        // getAsJsonPrimitive throw, so the whole parse fails.
                        return new Date(json.getAsJsonPrimitive().getAsLong());
                    }
                })
                .create();

        // Limits the dispatcher to one asynchronous request at a time, overall and per host, so
        // enqueued calls run strictly one after another while the rest wait in the queue.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(1);
        dispatcher.setMaxRequestsPerHost(1);

        // Cookies are held in memory and persisted in shared preferences, so a session survives
        // restarts; the persistor is exposed through getSharedPrefsCookiePersistor.
        SetCookieCache cookieCache = new SetCookieCache();
        sharedPrefsCookiePersistor = new SharedPrefsCookiePersistor(IM.context());
        PersistentCookieJar cookieJar = new PersistentCookieJar(cookieCache, sharedPrefsCookiePersistor);

        // Application interceptors see the request in the order added and the response in reverse,
        // so ErrorInterceptor handles the response last, after AutoLoginInterceptor and
        // DeviceDetailsInterceptor.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .addInterceptor(new ErrorInterceptor())
                .addInterceptor(new DeviceDetailsInterceptor())
                .addInterceptor(new AutoLoginInterceptor())
                .dispatcher(dispatcher)
                .build();

        // The RxJava2 adapter subscribes each call on the single-thread scheduler, so Rx requests
        // run on one shared background thread, and observers must switch threads before touching
        // the UI.
        serviceRest = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(server)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.single()))
                .build()
                .create(RestInterface.class);
    }

    /**
     * Cancels only a call that has started and isn't already cancelled, so a call that never
     * executed is left alone. Any exception, including the NullPointerException from a null call,
     * is printed rather than thrown.
     */
    public static void cancel(Call<?> call) {
        try {
            if (!call.isCanceled() && call.isExecuted()) call.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Online means an active network that is connected or connecting; no active network counts as
     * offline. The toast appears only when requested, when offline, and when IM.context() returns
     * an Activity.
     */
    public static boolean isDeviceOnline(boolean showToast) {
        Context context = IM.context();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isOnline = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        if (showToast) {
            if (!isOnline && context instanceof Activity) {
                final Toast toast = Toast.makeText(IM.context(), R.string.general_no_internet_connection_info, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
        return (isOnline);
    }

    /**
     * True only for the mobile network types listed in isNetworkTypeMobile; with no active network
     * the result is false.
     */
    public static boolean isMobileData() {
        Context context = IM.context();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && isNetworkTypeMobile(networkInfo.getType());
    }

    /**
     * Tags are compared by reference (==), not equals, so the caller must pass the very object set
     * as the request's tag. Both queued and running calls are checked.
     */
    public static void cancelByTag(Object tag) {
        for (okhttp3.Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (call.request().tag() == tag && !call.isCanceled()) {
                call.cancel();
            }
        }

        for (okhttp3.Call call : okHttpClient.dispatcher().runningCalls()) {
            if (call.request().tag() == tag && !call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * Iterates over a copy, then installs a fresh empty list, so calls that never executed stop
     * being tracked even though cancel left them untouched.
     */
    public static void cancelUploads() {
        ArrayList<Call<?>> uploads = new ArrayList<>(uploads());
        for (Call<?> call : uploads) {
            cancel(call);
        }
        uploadCalls = new ArrayList<>();
    }

    /**
     * Cancels every queued and running call on the client; unlike cancelUploads, it leaves the
     * upload list as it is.
     */
    public static void cancelAll() {
        okHttpClient.dispatcher().cancelAll();
    }

    /**
     * The one-request limit caps running asynchronous calls at one, but synchronous executions are
     * counted too, so the sum can exceed queue length plus one.
     */
    public static int getNumberOfRequests() {
        return okHttpClient.dispatcher().queuedCallsCount() + okHttpClient.dispatcher().runningCallsCount();
    }

    /**
     * Unlike uploads, this does not create the list; it returns 0 before first use.
     */
    public static int uploadCallsSize() {
        if (uploadCalls == null) return 0;
        return uploadCalls.size();
    }

    /**
     * Only the listed mobile constants match, so types such as Wi-Fi or Ethernet return false.
     */
    private static boolean isNetworkTypeMobile(int type) {
        return type == ConnectivityManager.TYPE_MOBILE
                || type == ConnectivityManager.TYPE_MOBILE_DUN
                || type == ConnectivityManager.TYPE_MOBILE_HIPRI
                || type == ConnectivityManager.TYPE_MOBILE_MMS
                || type == ConnectivityManager.TYPE_MOBILE_SUPL;
    }

    /**
     * A provider check that throws counts as disabled. When both GPS and network providers are
     * off, it shows the dialog and returns false at once, without waiting for the user's choice.
     * Showing an AlertDialog needs IM.context() to be an Activity.
     */
    public static boolean checkIfLocationIsEnabled() {
        LocationManager locationManager = (LocationManager) IM.context().getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            dialog.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    IM.context().startActivity(myIntent);
                }
            });
            // The OK listener does nothing itself; the button click dismisses the dialog.
            dialog.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();

            return false;
        }

        return true;
    }

}
