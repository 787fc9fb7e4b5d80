/*
 * Tests of the app's main page under Robolectric: the storage-permission check at start, the saved
 * name, mode, port, lines to win, sound and log settings, the help and store links, the exit
 * dialog and the ad fragment on each page. Each test starts the app through AppTest, acts through
 * views, menus and dialogs, then checks the static fields and the files saved in the BingoApp
 * folder. Several tests start the app again to show what a later start reads back.
 */
package main.java.bingoapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainPageTest extends AppTest {

    /** The options menu as the window creates it for the action bar. */
    private static Menu optionsMenu(BingoActivity app) {
        // A RoboMenu filled by onCreatePanelMenu holds the items the page inflates, with their
        // titles, as the window would create them.
        Menu menu = new RoboMenu(app);
        app.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static MenuItem select(BingoActivity app, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        // Goes through onMenuItemSelected, the path the window takes, then idles so posted work
        // runs.
        app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        return item;
    }

    private static EditText name(BingoActivity app) {
        return (EditText) app.findViewById(R.id.editTextName);
    }

    private static String modeLabel(BingoActivity app) {
        return ((Button) app.findViewById(R.id.buttonMode)).getText().toString();
    }

    @Test
    public void withoutStoragePermissionTheAppAsksAndEnds() {
        // Denied before the page is built, so onCreate sees no permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final BingoActivity[] app = new BingoActivity[1];

        // Only create runs, because the page ends the process during it; exitStatusOf catches that
        // exit.
        Integer status = exitStatusOf(() -> app[0] = Robolectric.buildActivity(BingoActivity.class).create().get());

        assertEquals(Integer.valueOf(0), status);
        assertTrue(Arrays.asList(shadowOf(app[0]).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("BingoApp pre-requisite not yet granted"));
        // The main layout was never set, so its host button is absent.
        assertNull(app[0].findViewById(R.id.buttonHost));
    }

    @Test
    public void typedNameIsSavedOnFocusLossAndOnExitAndShownOnTheNextStart() throws Exception {
        BingoActivity app = startApp();
        // With no saved name, the field shows "Name".
        assertEquals("Name", name(app).getText().toString());

        name(app).requestFocus();
        name(app).setText("Alice ");
        // Losing focus is enough to save the name, before any exit.
        name(app).clearFocus();
        assertEquals("Alice", saved("SavedName"));
        BingoActivity next = startApp();
        assertEquals("Alice", name(next).getText().toString());

        name(next).setText("Bob");
        // Back on the main page also saves the typed name.
        back(next);
        assertEquals("Bob", saved("SavedName"));

        BingoActivity last = startApp();
        // An empty name is saved on exit, and the next start shows the "Name" default again.
        name(last).setText("");
        back(last);
        assertEquals("Name", name(startApp()).getText().toString());
    }

    @Test
    public void modeButtonSwitchesAndEveryStartBeginsInServerMode() {
        BingoActivity app = startApp();
        Button mode = (Button) app.findViewById(R.id.buttonMode);

        click(mode);
        assertEquals("Peer-to-peer mode", modeLabel(app));
        assertFalse(BingoActivity.isServerModeSelected);
        // On this first start the settings files are new: back from a page, the label still holds.
        select(app, optionsMenu(app), R.id.action_help);
        back(app);
        assertEquals("Peer-to-peer mode", modeLabel(app));
        // The help page replaced the layout and back rebuilt it, so the old button reference is
        // looked up again.
        mode = (Button) app.findViewById(R.id.buttonMode);
        click(mode);
        assertEquals("Server mode", modeLabel(app));
        assertTrue(BingoActivity.isServerModeSelected);

        // The third click returns to peer-to-peer mode, yet the next start shows server mode: a
        // start does not keep the mode.
        click(mode);
        BingoActivity next = startApp();
        assertEquals("Server mode", modeLabel(next));
        assertTrue(BingoActivity.isServerModeSelected);
    }

    @Test
    public void portPickerSavesTheChosenPortAndCancelKeepsIt() throws Exception {
        BingoActivity app = startApp();

        // clickMenuItem returns true only when the page handled the item.
        assertTrue(shadowOf(app).clickMenuItem(R.id.action_settings));
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // The picker opens on the current port, 8888 after resetApp.
        assertEquals(8888, picker.getValue());
        picker.setValue(9000);
        // button1 confirms the chosen value; below, button2 closes the dialog without saving.
        click(dialog.findViewById(R.id.button1));
        assertFalse(dialog.isShowing());
        assertEquals(9000, BingoActivity.port);
        assertEquals("9000", saved("SavedPort"));

        shadowOf(app).clickMenuItem(R.id.action_settings);
        dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(1234);
        click(dialog.findViewById(R.id.button2));
        assertFalse(dialog.isShowing());
        // After cancel, both the static port and the file still hold 9000.
        assertEquals(9000, BingoActivity.port);
        assertEquals("9000", saved("SavedPort"));
    }

    @Test
    public void soundAndResetLogToggleTheirTitlesAndAreSaved() throws Exception {
        BingoActivity app = startApp();
        Menu menu = optionsMenu(app);
        assertEquals("Sound on", menu.findItem(R.id.action_sound).getTitle().toString());
        assertEquals("Reset log: always", menu.findItem(R.id.action_resetlog).getTitle().toString());

        // From the defaults, each toggle turns its setting off; the next start must show the off
        // titles.
        toggleSoundAndResetLog(app, menu, false);

        BingoActivity next = startApp();
        Menu nextMenu = optionsMenu(next);
        assertEquals("Sound off", nextMenu.findItem(R.id.action_sound).getTitle().toString());
        assertEquals("Reset log: never", nextMenu.findItem(R.id.action_resetlog).getTitle().toString());
        toggleSoundAndResetLog(next, nextMenu, true);
    }

    private static void toggleSoundAndResetLog(BingoActivity app, Menu menu, boolean on) throws Exception {
        // select returns the item, whose title the page has just changed.
        assertEquals(on ? "Sound on" : "Sound off", select(app, menu, R.id.action_sound).getTitle().toString());
        assertEquals(on, BingoActivity.soundOn);
        assertEquals(Boolean.toString(on), saved("SavedSound"));
        assertEquals(on ? "Reset log: always" : "Reset log: never", select(app, menu, R.id.action_resetlog).getTitle().toString());
        assertEquals(on, BingoActivity.alwaysResetLog);
        assertEquals(Boolean.toString(on), saved("SavedResetLog"));
    }

    @Test
    public void linesToWinAreSavedAndReadOnTheNextStart() throws Exception {
        // A first start reads the default from the file it creates.
        BingoActivity.rowsToWin = 0;
        BingoActivity app = startApp();
        assertEquals(1, BingoActivity.rowsToWin);

        shadowOf(app).clickMenuItem(R.id.action_rowstowin);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Lines to win can be chosen only from 1 to 5.
        assertEquals(1, picker.getMinValue());
        assertEquals(5, picker.getMaxValue());
        picker.setValue(3);
        click(dialog.findViewById(R.id.button1));
        assertEquals("3", saved("SavedRowsToWin"));

        // The static is set back to 1, so the 3 seen after the next start can only come from the
        // file.
        BingoActivity.rowsToWin = 1;
        startApp();
        assertEquals(3, BingoActivity.rowsToWin);

        // A setter that finds its file gone only creates it, empty: the next start reads the defaults.
        assertTrue(savedFile("SavedPort").delete() && savedFile("SavedRowsToWin").delete());
        Settings.setSavedPort(9000);
        Settings.setSavedRowsToWin(3);
        // Both statics are zeroed, so the 8888 and 1 that follow are read by the start, not left
        // over.
        BingoActivity.port = 0;
        BingoActivity.rowsToWin = 0;
        startApp();
        assertEquals(8888, BingoActivity.port);
        assertEquals(1, BingoActivity.rowsToWin);
    }

    @Test
    public void helpOpensItsPageAndBackReturnsToTheMainPage() {
        BingoActivity app = startApp();

        select(app, optionsMenu(app), R.id.action_help);
        // The help page is the first child of the content view, and its first child shows the help
        // text.
        ViewGroup page = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.help_instructions), ((TextView) page.getChildAt(0)).getText().toString());
        back(app);
        // The host button is back, so the main layout was restored.
        assertEquals("Host game", ((Button) app.findViewById(R.id.buttonHost)).getText().toString());
    }

    @Test
    public void removeAdsOpensTheStorePage() {
        BingoActivity app = startApp();

        shadowOf(app).clickMenuItem(R.id.action_removeAds);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The data URI ends with the package id of the pro app.
        assertTrue(intent.getData().toString().endsWith("id=main.java.bingoapppro"));
    }

    @Test
    public void backOnTheMainPageSavesSettingsThenAsksToExit() throws Exception {
        BingoActivity app = startApp();
        // Set after start, so the 9100 in the file can only come from the save on back.
        BingoActivity.port = 9100;

        back(app);
        assertEquals("9100", saved("SavedPort"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No closes the dialog and leaves the page running.
        click(dialog.findViewById(R.id.buttonNo));
        assertFalse(dialog.isShowing());
        assertFalse(app.isFinishing());

        back(app);
        Dialog again = ShadowDialog.getLatestDialog();
        // Yes ends the process with status 0 and finishes the page.
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> again.findViewById(R.id.buttonYes).performClick()));
        assertTrue(app.isFinishing());
    }

    @Test
    public void eachPageGetsItsOwnAdFragmentAsThePagesChange() {
        BingoActivity app = startApp();
        // The mode is switched to peer-to-peer before the host and join pages are opened.
        click(app.findViewById(R.id.buttonMode));

        click(app.findViewById(R.id.buttonHost));
        assertAdFragment(app, R.id.adFragmentHost, R.id.adFragmentMain);
        back(app);
        assertAdFragment(app, R.id.adFragmentMain, R.id.adFragmentHost);
        click(app.findViewById(R.id.buttonJoin));
        assertAdFragment(app, R.id.adFragmentJoin, R.id.adFragmentMain);
        back(app);
        assertAdFragment(app, R.id.adFragmentMain, R.id.adFragmentJoin);
        assertEquals("Host game", ((Button) app.findViewById(R.id.buttonHost)).getText().toString());
    }

    private static void assertAdFragment(BingoActivity app, int shown, int removed) {
        // Each page has its own container id; the fragment found there must hold an AdView, and
        // the container of the page just left must be empty.
        BingoActivity.AdFragment fragment = (BingoActivity.AdFragment) app.getSupportFragmentManager().findFragmentById(shown);
        assertTrue(fragment.getView().findViewById(R.id.adView) instanceof AdView);
        assertNull(app.getSupportFragmentManager().findFragmentById(removed));
    }

    @Test
    public void logIsClearedAtStartWhenResetLogIsAlwaysAndKeptWhenNever() throws Exception {
        // alwaysResetLog is true after resetApp, so the second start empties the log.
        startApp();
        Logger.addRecordToLog("before the second start");
        startApp();
        assertFalse(saved("Log").contains("before the second start"));

        BingoActivity next = startApp();
        // The toggle sets reset log to never, so the fourth start keeps the earlier record.
        select(next, optionsMenu(next), R.id.action_resetlog);
        Logger.addRecordToLog("before the fourth start");
        startApp();
        assertTrue(saved("Log").contains("before the fourth start"));
    }
}
