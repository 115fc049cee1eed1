/*
 * Declares an empty abstract class that has no fields, methods or behavior of its own.
 */
package com.talneza.app;

public abstract class NotificationSupport {}
