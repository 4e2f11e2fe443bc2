/*
 * Empty package-private marker interface, visible only within this package.
 */
package com.calnenex.ecg.device;

interface SdkMarker {
}
