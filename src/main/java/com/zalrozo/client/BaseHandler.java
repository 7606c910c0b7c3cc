/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.zalrozo.client;

public abstract class BaseHandler {
}
