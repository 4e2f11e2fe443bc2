/*
 * Holds a mutable protocol code field, set to 501 on each instance.
 */
package com.dallatec.browser;

public final class ProtocolCode {
	public short protocolCode = 501;
}
