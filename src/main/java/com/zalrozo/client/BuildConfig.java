package com.zalrozo.client;

public final class BuildConfig {
}
