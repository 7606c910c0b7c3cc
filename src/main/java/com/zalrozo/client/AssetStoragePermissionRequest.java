/*
 * Carries one yes-or-no answer across threads: a granted flag and a one-count latch.
 */
package com.zalrozo.client;

import java.util.concurrent.CountDownLatch;

public final class AssetStoragePermissionRequest {
    public volatile boolean granted;
    public final CountDownLatch latch = new CountDownLatch(1);
}
