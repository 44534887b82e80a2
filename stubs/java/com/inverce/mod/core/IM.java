// Stand-in for the IM core library (com.inverce.mod.core.IM): current context and executors.
package com.inverce.mod.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class IM {
    private static final Object lock = new Object();
    private static Application application;
    // Live activities, the one with the latest create/start/resume last.
    private static final List<Activity> activities = new ArrayList<>();
    private static ThreadPoolExecutor bg;
    private static final UiExecutor ui = new UiExecutor();

    private IM() {
    }

    /**
     * Called by IMInitProvider before Application.onCreate.
     */
    static void init(Application app) {
        synchronized (lock) {
            application = app;
            activities.clear();
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                moveToTop(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                moveToTop(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                moveToTop(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (lock) {
                    activities.remove(activity);
                }
            }
        });
    }

    private static void moveToTop(Activity activity) {
        synchronized (lock) {
            activities.remove(activity);
            activities.add(activity);
        }
    }

    public static Application application() {
        // The running process's Application, handed over as the start-up provider does; also where
        // the provider has not run (a host that creates providers lazily) or the host made a new one.
        try {
            Application running = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (running != null && running != application) init(running);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return application;
    }

    /**
     * The activity most recently created, started or resumed that is alive and not finishing: the
     * resumed one, one being set up to replace it, or the app's stopped one; null when none.
     */
    public static Activity activity() {
        application();
        synchronized (lock) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (!activities.get(i).isFinishing()) return activities.get(i);
            }
            return null;
        }
    }

    /**
     * activity() when there is one, else the application.
     */
    public static Context context() {
        Activity activity = activity();
        return activity != null ? activity : application();
    }

    public static ThreadPoolExecutor onBg() {
        synchronized (lock) {
            if (bg == null) {
                final AtomicInteger count = new AtomicInteger();
                bg = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "im-bg-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            return bg;
        }
    }

    public static UiExecutor onUi() {
        return ui;
    }
}
