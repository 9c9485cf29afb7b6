/*
 * Drives the license bridge registered as DRANEDORLic and checks its JSON answers for the trial,
 * for refused keys and for a clock set back. LicenseManager keeps its state in the vx shared
 * preferences; the second test writes the f and m entries straight into that store, and the next
 * status call reads them.
 */
package com.dranedor.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.export.LicenseBridge;
import app.export.LicenseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final long DAY = 86400000L;

    @Test
    public void newInstallRunsTheTrialAndRefusesWrongKeys() throws Exception {
        MainActivity a = Pieces.open();
        LicenseBridge lic = Pieces.bridge(a, "DRANEDORLic");
        String device = lic.device();
        // Two groups of four from capital letters and the digits 2 to 9; a second LicenseManager
        // on the same activity gives the same code, so the code does not depend on the instance.
        assertTrue(device, device.matches("[A-Z2-9]{4}-[A-Z2-9]{4}"));
        assertEquals(device, new LicenseManager(a).deviceCode());

        JSONObject status = new JSONObject(lic.status());
        assertEquals(device, status.getString("device"));
        // The trial runs 7 days from the first start, but never past the build's cut-off.
        if (System.currentTimeMillis() + 7 * DAY <= LicenseManager.trialEnd()) {
            assertEquals("trial", status.getString("state"));
            assertEquals(7, status.getInt("days"));
        } else {
            assertEquals("expired", status.getString("state"));
        }

        // A key that does not verify for this device is refused, and the refusal message names the
        // device code.
        JSONObject wrong = new JSONObject(lic.activate("Jane Doe", "LIFETIME.AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
        assertFalse(wrong.getBoolean("ok"));
        assertTrue(wrong.getString("msg").contains(device));
        // A blank name and a null key are refused as well, and none of the three attempts leaves a
        // k entry in the store.
        assertFalse(new JSONObject(lic.activate("  ", "20991231.abc")).getBoolean("ok"));
        assertFalse(new JSONObject(lic.activate("Jane Doe", null)).getBoolean("ok"));
        assertFalse(a.getSharedPreferences("vx", 0).contains("k"));
    }

    @Test
    public void trialEndsAfterSevenDaysAndASetBackClockEndsIt() throws Exception {
        MainActivity a = Pieces.open();
        LicenseBridge lic = Pieces.bridge(a, "DRANEDORLic");
        long now = System.currentTimeMillis();

        // With both entries eight days back, the seven-day trial is over and the state is expired.
        a.getSharedPreferences("vx", 0).edit().putLong("f", now - 8 * DAY).putLong("m", now - 8 * DAY).commit();
        JSONObject over = new JSONObject(lic.status());
        assertEquals("expired", over.getString("state"));

        // f one day back is still inside the trial, but m one day ahead of now makes the state
        // expired, with a message that mentions the clock.
        a.getSharedPreferences("vx", 0).edit().putLong("f", now - DAY).putLong("m", now + DAY).commit();
        JSONObject setBack = new JSONObject(lic.status());
        assertEquals("expired", setBack.getString("state"));
        assertTrue(setBack.getString("msg").contains("clock"));
    }
}
