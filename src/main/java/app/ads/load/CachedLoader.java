/*
 * Answers an ad request from the in-memory copy of FreshLoader's last good answer, without
 * touching the network.
 */
package app.ads.load;

/**
 * Serves the last answer FreshLoader kept; fails when there is none.
 */
class CachedLoader extends AdLoader {
    CachedLoader(AdRequestManager manager) {
        super(manager, "");
    }

    @Override
    String getName() {
        return "CachedLoader";
    }

    @Override
    void load() {
        // Same lock FreshLoader writes under, so the info and response handed on belong to one
        // answer.
        synchronized (AdLoader.class) {
            deliver(cachedInfo, cachedResponse);
        }
    }
}
