// Stand-in for the IM core library's main-thread executor.
package com.inverce.mod.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class UiExecutor implements Executor {
    private Handler handler;

    private synchronized Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        return handler;
    }

    @Override
    public void execute(Runnable command) {
        handler().post(command);
    }

    public void schedule(Runnable command, long delay, TimeUnit unit) {
        handler().postDelayed(command, unit.toMillis(delay));
    }
}
