/*
 * Checks that each status table turns its codes into names, that the same number means different
 * things in different tables, and that an unknown code becomes UNHANDLED= followed by the number.
 */
package com.test.app.p2papp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The same code means another word in each table; unknown codes keep their value. */
public class P2pClientStatusUtilsTest {
    @Test
    public void eachTableDecodesItsOwnCodesAndShowsUnknownOnes() {
        assertEquals("RUNNING", P2pClientStatusUtils.parseStatus(6));
        assertEquals("TOS_RESPONSE_MISSING", P2pClientStatusUtils.parseStatus(100));
        // 42 falls in no status code, so it is shown as its raw value.
        assertEquals("UNHANDLED=42", P2pClientStatusUtils.parseStatus(42));
        assertEquals("INSTALLED", P2pClientStatusUtils.parseInstallProgress(3));
        assertEquals("UNHANDLED=5", P2pClientStatusUtils.parseInstallProgress(5));
        assertEquals("ACCEPTED_UPDATE_TOKEN_READY", P2pClientStatusUtils.parseUpdateTokenResponseStatus(3));
        assertEquals("UNHANDLED=-1", P2pClientStatusUtils.parseUpdateTokenResponseStatus(-1));
        // Code 3 reads STOPPED here, INSTALLED for install progress, ACCEPTED_UPDATE_TOKEN_READY
        // for token responses and FAILED_INACTIVE_TOKEN for stop requests.
        assertEquals("STOPPED", P2pClientStatusUtils.parseUpdatesProgress(3));
        assertEquals("FAILED_SCAN_NEEDS_USER_CONSENT", P2pClientStatusUtils.parseUpdatesProgress(8));
        assertEquals("UNHANDLED=9", P2pClientStatusUtils.parseUpdatesProgress(9));
        assertEquals("FAILED_INACTIVE_TOKEN", P2pClientStatusUtils.parseStopRequestStatus(3));
        assertEquals("UNHANDLED=4", P2pClientStatusUtils.parseStopRequestStatus(4));
    }
}
