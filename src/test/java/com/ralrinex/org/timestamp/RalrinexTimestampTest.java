/*
 * Reads the server time and checks that it is not earlier than a local clock reading taken before
 * the call. It also checks that the millisecond value and the ISO-8601 text name the same instant.
 */
package com.ralrinex.org.timestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrinex.org.BackendTestCase;

import java.time.Instant;

import org.junit.Test;

public class RalrinexTimestampTest extends BackendTestCase {

    @Test
    public void readsTheServerTime() {
        long before = System.currentTimeMillis();
        RalrinexTimestamp time = RalrinexTimestamp.getCurrentTime().getResult();
        assertTrue(time.getTimeInMillisFrom1970() >= before);
        assertEquals(time.getTimeInMillisFrom1970(), Instant.parse(time.getTimeInISO8601()).toEpochMilli());
    }
}
