/*
 * Stand-in for the Facebook SDK's CallbackManager (facebook-core). The Activity hands every onActivityResult to it; it
 * passes the result to whatever was registered for that request code (LoginManager registers the login one).
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    /** The manager Factory.create() makes (CallbackManagerImpl in the SDK). */
    final class Registry implements CallbackManager {
        public interface ResultHandler {
            boolean onActivityResult(int resultCode, Intent data);
        }

        private final Map<Integer, ResultHandler> handlers = new HashMap<>();

        public void registerCallback(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d("CallbackManager", "onActivityResult request=" + requestCode + " result=" + resultCode);
            ResultHandler handler = handlers.get(requestCode);
            return handler != null && handler.onActivityResult(resultCode, data);
        }
    }
}
