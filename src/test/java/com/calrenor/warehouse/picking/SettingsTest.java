/*
 * Robolectric tests of the settings screen, opened after a reset and login. Changes to scan sound,
 * volume, new-order checks, the success sound picked through the system ringtone picker, and the
 * HU language are read back on a new Phone as after a restart. Scanner set-up is checked against
 * its shown log and the profile stored by the DataWedge stub.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.calrenor.warehouse.picking.stubs.DataWedgeStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings kept across a restart; the scanner profile set up step by step. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Phone phone;

    @Before public void logIn() throws Exception {
        StubServer.admin("/__admin/reset", null);
        phone = Phone.loggedIn();
        phone.tap("Settings");
    }

    @Test public void changedSettingsAreKeptAfterARestart() {
        // Each tap flips or sets one setting; after the restart, the flipped checkboxes show
        // unchecked and the volume shows 80.
        phone.tap("Scan sound"); phone.type("Volume (%)", "80"); phone.tap("Check for new orders");
        phone.tap("Success sound: Built-in");
        // The success sound row starts the system ringtone picker for a result. The shadow returns
        // a content URI ending in 42, and the restarted screen shows that as the sound's name.
        Intent picker = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(phone.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/42")));
        phone.tap("HU");
        // A new Phone reads the saved settings as a restart would, and Settings is tapped by its
        // Hungarian label because HU was chosen.
        Phone restarted = new Phone(); restarted.tap("Be\u00e1ll\u00edt\u00e1sok");
        String shown = restarted.show();
        assertTrue(shown, shown.contains("[ ] Szkennel\u00e9si hang\n{Hanger\u0151 (%)=80}\n[Sikeres beolvas\u00e1s hangja: 42]\n[Be\u00e9p\u00edtett hang haszn\u00e1lata \u00b7 Sikeres beolvas\u00e1s hangja]\n[Hiba hangja: Be\u00e9p\u00edtett]"));
        assertTrue(shown, shown.contains("[ ] \u00daj rendel\u00e9sek figyel\u00e9se") && shown.contains("[ ] Teljes\u00edt\u00e9si \u00e9rtes\u00edt\u00e9sek"));
    }

    @Test public void scannerSetUpSendsEachStepAndConfirmsIt() {
        phone.tap("Set up scanner");
        String log = phone.show();
        // The first run finds no profile and creates it, each step reporting done. The stored
        // profile must send the app's scan action and have keystroke output off.
        assertTrue(log, log.contains("DataWedge version: " + DataWedgeStub.VERSION + "\nCPOS Peihuo: profile missing; it will be created\nBarcode input: done\nIntent output: done\nKeystroke output (off): done\nActive profile: CPOS Peihuo \u00b7 the scanner is ready"));
        DataWedgeStub.Profile profile = DataWedgeStub.profile(ZebraDataWedgeProfile.PROFILE_NAME);
        assertEquals(ZebraDataWedgeProfile.SCAN_ACTION, profile.plugins.get("INTENT").getString("intent_action"));
        assertEquals("false", profile.plugins.get("KEYSTROKE").getString("keystroke_output_enabled"));
        // A second run finds the profile and reports that it will be updated instead.
        phone.tap("Set up scanner");
        assertTrue(phone.show(), phone.show().contains("CPOS Peihuo: profile exists; it will be updated\nBarcode input: done"));
    }
}
