/*
 * Declares a single onUpdate callback for objects refreshed on demand.
 */
package com.dallatec.browser;

public interface Updatable {
	void onUpdate();
}
