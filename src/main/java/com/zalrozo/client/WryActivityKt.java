/*
 * Empty final class with no fields or methods.
 */
package com.zalrozo.client;

public final class WryActivityKt {
}
