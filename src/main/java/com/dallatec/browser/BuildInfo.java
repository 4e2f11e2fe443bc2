/*
 * Holds the build version string as a compile-time constant.
 */
package com.dallatec.browser;

public final class BuildInfo {
	public static final String VERSION = "v0-20170417";
}
