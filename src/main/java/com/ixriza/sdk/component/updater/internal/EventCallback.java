/*
 * Single-method listener that receives an event value as a string.
 */
package com.ixriza.sdk.component.updater.internal;

interface EventCallback {
	void report(String eventValue);
}
