/*
 * Checks that SessionManager keeps the token, the current record and the notch mode in storage
 * tied to the context, so a new SessionManager on the same context sees what an earlier one saved.
 * It also checks that getRecord hands out one EcgFileReader that saveRecord and reset change in
 * place.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.calnenex.data.EcgFileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import test.com.TestCallEcgActivity.NotchMode;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void tokenAndRecordOutliveTheManagerUntilReset() {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager first = new SessionManager(context);
        // Fetched before saveRecord; the heart rate check on it shows that the save updates this
        // same object.
        EcgFileReader held = first.getRecord();
        first.setToken("t1");
        first.saveRecord("r1", "20240101120000", "60", "u1", "1024", "72", "12", "d1");
        first.setNotchMode(NotchMode._50HZ);
        assertEquals("72", held.heartRate);

        SessionManager second = new SessionManager(context);
        assertEquals("t1", second.getToken());
        EcgFileReader record = second.getRecord();
        assertEquals("r1|20240101120000|60|u1|1024|72|12|d1", record.recordId + "|" + record.createTime + "|"
                + record.duration + "|" + record.userId + "|" + record.size + "|" + record.heartRate + "|"
                + record.state + "|" + record.deviceId);
        assertEquals(NotchMode._50HZ, second.getNotchMode());

        // An id that does not match the current record leaves it stored; the matching id clears
        // only the record, not the token.
        second.removeRecord("r2");
        assertEquals("r1", new SessionManager(context).getRecord().recordId);
        second.removeRecord("r1");
        assertEquals("", new SessionManager(context).getRecord().recordId);
        assertEquals("t1", new SessionManager(context).getToken());

        second.reset();
        // reset empties the fields of the same object rather than replacing it, and the stored
        // token and notch mode go back to empty and NO.
        assertSame(record, second.getRecord());
        assertEquals("", record.heartRate);
        SessionManager third = new SessionManager(context);
        assertEquals("", third.getToken());
        assertEquals("", third.getRecord().userId);
        assertEquals(NotchMode.NO, third.getNotchMode());
    }
}
