/* Stand-in for the Meta Audience Network SDK (not served as a jar): only the members the helper calls. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Initialization succeeds on the main thread; from then on the SDK counts as initialized. */
public class AudienceNetworkAds {
    private static boolean sInitialized;

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();

        String getMessage();
    }

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        private InitListener mListener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            mListener = listener;
            return this;
        }

        public void initialize() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    sInitialized = true;
                    if (mListener != null) {
                        mListener.onInitialized(new InitResult() {
                            public boolean isSuccess() {
                                return true;
                            }

                            public String getMessage() {
                                return "Initialized";
                            }
                        });
                    }
                }
            });
        }
    }
}
