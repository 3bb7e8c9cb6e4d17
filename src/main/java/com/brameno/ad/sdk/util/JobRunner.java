package com.brameno.ad.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background threads for the SDK's network work (config, ad requests, tracking).
 */
public final class JobRunner {
    public static final ExecutorService instance = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BrameNoAd-job");
            thread.setDaemon(true);
            return thread;
        }
    });
}
