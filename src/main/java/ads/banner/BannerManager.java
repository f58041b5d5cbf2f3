/*
 * Keeps one banner ad in a PopupWindow that floats over an activity's content. attach records the
 * activity, starts a load and sizes the banner from the screen; show then places the popup at the
 * top or bottom of the current activity and, when the activity changes, moves it to the new
 * activity's window. Ad callbacks are passed on to the optional SdkLogListener. destroy tears the
 * view down and, once an activity is known, loads a fresh one, which is how updateAdUnitId applies
 * a new id.
 */
package ads.banner;

import analytics.upload.MainHandler;
import belteVo.BannerAdView;
import strings.StringDecoder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class BannerManager {

    private static final String logTag;
    private static final BannerManager instance;
    /**
     * Static, but only the single instance reads or writes it; while it is non-null loadAd builds
     * no second view.
     */
    private static BannerAdView adView;
    private PopupWindow popupWindow = null;
    /**
     * Activity the ad view is built with; currentActivity is the one the popup is shown on, and
     * show may move it to another activity.
     */
    private Activity hostActivity = null;
    private SdkLogListener listener = null;
    private Activity currentActivity = null;
    private String adUnitId = "";
    private String amazonSlotId = "";
    private boolean bidEnabled = false;
    private boolean loadFailed = false;
    /**
     * Popup size and bottom position, set by attach; they stay zero until attach has run.
     */
    private int bannerHeight;
    private int yOffset;
    private int screenWidth;

    static {
        logTag = StringDecoder.decode("", "");
        instance = new BannerManager();
    }

    private BannerManager() { }

    public static BannerManager getInstance() {
        return instance;
    }

    private boolean hasActivity() {
        return currentActivity != null;
    }

    /**
     * Refuses an empty id, one that matches a decoded value, and a missing or finishing host
     * activity. It clears loadFailed before the adView check, so a retry resets the flag even when
     * a view already exists.
     */
    private void loadAd() {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e(logTag, StringDecoder.decode("", ""));
            return;
        } else if (TextUtils.equals(adUnitId, StringDecoder.decode("", ""))) {
            Log.e(logTag, StringDecoder.decode("", ""));
            return;
        }
        if (hostActivity == null || hostActivity.isFinishing()) {
            Log.e(logTag, StringDecoder.decode("", ""));
            return;
        }
        loadFailed = false;
        if (adView != null) {
            return;
        }
        adView = new BannerAdView(adUnitId, bidEnabled, amazonSlotId, hostActivity);
        adView.setAdListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                if (listener != null) {
                    listener.onLoaded("");
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Makes the next show call rebuild the view through destroy instead of displaying
                // it.
                loadFailed = true;
                Log.e(StringDecoder.decode("", ""),
                        StringDecoder.decode("", "") + error.getAdLoadFailureInfo());
                if (listener != null) {
                    listener.onFailed("");
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                if (listener != null) {
                    listener.onClick("");
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                if (listener != null) {
                    listener.onShown("");
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                if (listener != null) {
                    listener.onHidden("");
                }
            }
        });

        adView.loadAd();
    }

    /**
     * A view can have only one parent, so it is detached here before it becomes popup content
     * again.
     */
    private void removeAdView() {

        if (adView == null || !hasActivity()) {
            return;
        }
        if (adView.getView().getParent() != null) {
            ((ViewGroup) adView.getView().getParent()).removeView(adView.getView());
        }
    }

    /**
     * With an activity known, loadAd runs after adView is cleared, so this acts as a reload rather
     * than only a teardown.
     */
    public void destroy() {

        removeAdView();
        if (adView != null) {
            adView.detach();
            adView = null;
        }
        if (hasActivity()) {
            loadAd();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Empty or unchanged ids are ignored. A new id is stored at once, and the rebuild is posted
     * through MainHandler rather than run inline.
     */
    public BannerManager updateAdUnitId(String adUnitId) {

        if (TextUtils.isEmpty(adUnitId)) {
            StringDecoder.decode("", "");
            return this;
        } else if (TextUtils.equals(adUnitId, this.adUnitId)) {
            StringDecoder.decode("", "");
            return this;
        }

        this.adUnitId = adUnitId;
        StringDecoder.decode("", "");
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        });
        return this;
    }

    public void attach(Activity activity) {

        // Both activity fields start out the same; show later moves only currentActivity.
        hostActivity = activity;
        currentActivity = activity;
        loadAd();
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // banner keeps a fixed 6.4:1 aspect ratio across the screen width
        bannerHeight = (int) (screenWidth / 6.4f);
        // Example: with a width of 1080 the height is 168 (168.75 truncated), and with a screen
        // height of 2340 the bottom offset is 2172.
        yOffset = activity.getResources().getDisplayMetrics().heightPixels - bannerHeight;
    }

    public void show(Activity activity, int bannerGravity) {

        // After a failed load nothing is shown; the view is rebuilt, and a later show call can
        // display it.
        if (loadFailed) {
            destroy();
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (adView == null) {
            return;
        }
        if (!hasActivity() || adView.getView() == null) {
            return;
        }

        // The popup belongs to the old activity's window, so it is dropped and created again for
        // the new activity.
        if (activity.hashCode() != currentActivity.hashCode()) {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            currentActivity = activity;
        }
        // Created lazily, so it picks up the current activity and the current ad view.
        if (popupWindow == null) {
            removeAdView();
            createPopup();
        }
        if (!popupWindow.isShowing()) {
            ViewGroup rootView = currentActivity.findViewById(android.R.id.content);
            // gravity 2 pins the banner to the top, otherwise it sits at the bottom
            popupWindow.showAtLocation(rootView, Gravity.TOP,
                    0, bannerGravity == 2 ? 0 : (yOffset + getDimenOffset(activity)));
        }
        currentActivity = activity;
        adView.show();
    }

    /**
     * Uses the width and height computed in attach. Not focusable, so the activity keeps input
     * focus; the transparent background leaves only the ad visible.
     */
    private void createPopup() {
        if (currentActivity == null || currentActivity.isFinishing()) {
            return;
        }
        popupWindow = new PopupWindow(currentActivity);
        popupWindow.setWidth(screenWidth);
        popupWindow.setHeight(bannerHeight);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(adView.getView());
    }

    /**
     * Unlike updateAdUnitId, this only stores the id and starts no reload.
     */
    public BannerManager setAdUnitId(String id) {
        adUnitId = id;
        return this;
    }

    /**
     * Read only when loadAd constructs a new BannerAdView, so it affects the next view that is
     * built.
     */
    public BannerManager setTabletPlacement(boolean bidEnabled, String amazonSlotId) {
        this.bidEnabled = bidEnabled;
        this.amazonSlotId = amazonSlotId;
        return this;
    }

    public BannerManager setListener(SdkLogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Looks up a dimension resource by name at runtime; getIdentifier returns 0 when nothing
     * matches, and the extra offset is then 0.
     */
    private int getDimenOffset(Context context) {
        int resourceId = context.getResources().getIdentifier(StringDecoder.decode("", ""),
                StringDecoder.decode("", "") , StringDecoder.decode("", ""));
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelOffset(resourceId);
        }
        return 0;
    }
}
