package com.hg.framework;

/**
 * Shared state of the framework's Google Play services backends.
 */
public class GooglePlayServicesWrapper {

    private static final GooglePlayServicesWrapper INSTANCE = new GooglePlayServicesWrapper();

    // Request codes handed out so far start here, above those the app uses itself.
    private int mNextResultCode = 9000;

    private GooglePlayServicesWrapper() {
    }

    public static GooglePlayServicesWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * @return a request code that no other startActivityForResult of the app uses
     */
    public synchronized int getUnusedResultCode() {
        return mNextResultCode++;
    }
}
