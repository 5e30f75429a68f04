// Stand-in for ToastUtils (com.hjq.toast): shows a short android.widget.Toast on the main thread,
// from any thread.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    private static Application application;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Application app) {
        application = app;
    }

    public static void show(int resId) {
        show(application.getText(resId));
    }

    public static void show(final CharSequence text) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            mainHandler.post(toast);
        }
    }
}
