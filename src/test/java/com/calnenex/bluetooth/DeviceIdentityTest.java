/*
 * Checks the equality rule of DeviceIdentity. Two identities are equal only when both address and
 * device type match. An identity with type 0, with an empty or null address, or compared with a
 * non-identity equals nothing.
 */
package com.calnenex.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceIdentityTest {

    /**
     * Sets the fields directly on a fresh instance, so equality is tested apart from any real
     * device.
     */
    private static DeviceIdentity identity(String address, int type) {
        DeviceIdentity identity = new DeviceIdentity();
        identity.address = address;
        identity.deviceType = type;
        return identity;
    }

    @Test
    public void sameValidAddressAndTypeAreOneDevice() {
        assertTrue(identity("00:11:22:33:44:55", 1).equals(identity("00:11:22:33:44:55", 1)));
        assertFalse(identity("00:11:22:33:44:55", 1).equals(identity("00:11:22:33:44:55", 2)));
        assertFalse(identity("00:11:22:33:44:55", 1).equals(identity("00:11:22:33:44:66", 1)));
        // An unknown type or a missing address is never equal, not even to itself.
        DeviceIdentity unknown = identity("00:11:22:33:44:55", 0);
        assertFalse(unknown.equals(unknown));
        assertFalse(identity("", 1).equals(identity("", 1)));
        assertFalse(identity(null, 1).equals(identity("00:11:22:33:44:55", 1)));
        assertFalse(identity("00:11:22:33:44:55", 1).equals("00:11:22:33:44:55"));
    }
}
