/*
 * Keeps one process-wide instance that connects an activity to LifecycleManager, AppRuntime,
 * LogSink and ActivityMonitor and shows a login prompt dialog. initialize sets these up and
 * records the activity. onCreate, onResume and onDestroy pass the activity lifecycle on. On
 * resume, a stored boolean flag decides whether the prompt appears. Confirming the prompt clears
 * the flag and opens AccountLoginActivity. The dialog and activity fields are shared state that
 * onDestroy clears for the destroyed activity.
 */
package app.bridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.device.AppUtils;
import com.sdk.pubmatic.omsdk.account.ui.activity.AccountLoginActivity;

public class LoginManager2 {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static LoginManager2 instance = new LoginManager2();
    private prompt.PromptDialog dialog;
    public Activity activity = null;
    public boolean initialized = false;
    private boolean pendingLogin = false;
    public boolean visible = false;
    public String token = "";

    private LoginManager2() {
    }

    public static LoginManager2 getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getToken() {
        return token;
    }

    public void showLogin() {
        showLoginDialog(tracker.ActivityTracker.getInstance().getCurrentActivity());
    }

    public void bindActivity(Activity activity) {
        lifecycle.LifecycleManager.getInstance().attach(activity);
    }

    public void showLoginDialog(Activity activity) {
        // Posted to the main handler so the dialog is built and shown on the main thread,
        // whichever thread calls this.
        runtime.AppRuntime.getMainHandler().post(new Runnable() {
            public void run() {
                // Skip if a dialog is already showing for this activity
                if (LoginManager2.this.dialog == null || !LoginManager2.this.dialog.isShowing() || LoginManager2.this.dialog.getOwnerActivity() != activity) {
                    // A null or finishing activity cannot host a dialog, so nothing is shown and
                    // the previous dialog reference stays as it was.
                    if (activity != null && !activity.isFinishing()) {
                        LoginManager2.this.dialog = new prompt.LoginPromptDialog(activity);
                        LoginManager2.this.dialog.setOnConfirmListener(new dialog.OnConfirmListener() {
                            public void onConfirm(DialogInterface dialogInterface) {
                                // Clears the stored flag before login starts, so showLoginIfNeeded
                                // stops prompting on later resumes while the flag stays false.
                                AppUtils.putBoolean(runtime.AppRuntime.getContext(), LookupStrings.StringDecoder.decode("", ""), false);
                                activity.startActivity(new Intent(activity, AccountLoginActivity.class));
                            }
                        });
                        LoginManager2.this.dialog.show();
                    }
                }
            }
        });
    }

    public void onResume(Activity activity) {
        showLoginIfNeeded(activity);
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * initialized becomes true only after the runtime, LifecycleManager and LogSink are set up;
     * the callback is kept by LogSink, not by this class.
     */
    public void initialize(Activity activity, EventCallback callback) {
        lifecycle.LifecycleManager.getInstance().prepare();
        runtime.AppRuntime.init(activity);
        lifecycle.LifecycleManager.getInstance().init(activity);
        LogSink.getInstance().setCallback(callback);
        this.activity = activity;
        this.initialized = true;
        monitor.ActivityMonitor.getInstance().register(activity);
    }

    public void onCreate(Activity activity, Bundle bundle) {
        lifecycle.LifecycleManager.getInstance().onCreate(activity, bundle);
        lifecycle.LifecycleManager.getInstance().onCreated();
    }

    private void showLoginIfNeeded(Activity activity) {
        // Reads a stored boolean that defaults to false, so the prompt shows only when the flag
        // has been saved as true.
        if (AppUtils.getBoolean(runtime.AppRuntime.getContext(), LookupStrings.StringDecoder.decode("", ""), false)) {
            getInstance().showLoginDialog(activity);
        }
    }

    public void onDestroy(Activity activity) {
        // LifecycleManager release and the runtime clear run first. The dialog is dismissed only
        // if it belongs to the destroyed activity, so a prompt owned by another activity survives.
        lifecycle.LifecycleManager.getInstance().release();
        runtime.AppRuntime.clear();
        lifecycle.LifecycleManager.getInstance().detach(activity);
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            dialog.dismiss();
            dialog = null;
        }
        // Clears the stored activity only when it is the one being destroyed, so a reference to a
        // newer activity is kept.
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
