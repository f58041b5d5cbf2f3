package app.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppContextHolder {
    private static Context context;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Activity activity;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void setActivity(Activity activity) {
        AppContextHolder.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }
}
