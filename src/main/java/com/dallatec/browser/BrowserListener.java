package com.dallatec.browser;

/**
 * What the host hands a browser view to follow it; the views keep it.
 */
public interface BrowserListener {
}
