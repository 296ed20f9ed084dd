/*
 * Checks a first start under a Finnish locale, and a restart after the settings form is saved. The
 * first run must already have written one Settings record. The choices made in the form, and the
 * remembered login, must come back after the exit, even though the test overwrites two static
 * settings in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The start with its first-run defaults, the settings form, and the exit that saves it.
 */
public class StartTest {
    @Test
    public void firstRunSavesDefaultsAndSettingsSurviveExitAndRestart() throws Exception {
        Phone.wipe();
        Phone.server(null);
        // With fi-FI set, the login form's first label is in Finnish.
        System.setProperty("microedition.locale", "fi-FI");
        SCFMidlet first = Phone.start();
        Form login = (Form) Phone.screen("SCF");
        assertEquals("Käyttäjätunnus", login.get(0).getLabel());
        RecordStore settings = RecordStore.openRecordStore("Settings", false);
        // One record holds the defaults written on this first run.
        assertEquals(1, settings.getNumRecords());
        settings.closeRecordStore();

        ((ChoiceGroup) login.get(2)).setSelectedIndex(0, true); // remember the password
        Phone.login("demo", "demo123");
        Phone.mainMenu();
        Phone.select("Asetukset");
        Form form = (Form) Phone.screen("Asetukset");
        int[] picks = {0, 2, 0, 2, 0, 1}; // alerts off, loud, English, high quality, no auto-download, remember
        for (int i = 0; i < picks.length; i++) {
            ((ChoiceGroup) form.get(i)).setSelectedIndex(picks[i], true);
        }
        Phone.press("OK");
        Phone.exit();

        // Static fields outlive the exit within the same JVM, so they are set to other values
        // here; the values asserted below must then come from the saved record.
        SCFMidlet.language = 1;
        SCFMidlet.alertsEnabled = 1;
        assertNotSame(first, Phone.start());
        login = (Form) Phone.screen("SCF");
        // The English chosen in the form wins over the fi-FI locale that is still set.
        assertEquals("Username", login.get(0).getLabel());
        assertEquals("demo", ((TextField) login.get(0)).getString()); // remembered
        assertEquals("demo123", ((TextField) login.get(1)).getString());
        assertEquals(0, SCFMidlet.alertsEnabled);
        assertEquals(100, SCFMidlet.getAlertVolume());
        assertEquals(96, SCFMidlet.getThumbnailSize());
        assertFalse(SCFMidlet.isDownloadAll());
        assertEquals(4, SCFMidlet.getPageSize());
        assertEquals(4, SCFMidlet.getRange());
        assertEquals(1, SCFMidlet.rememberMode);
    }
}
