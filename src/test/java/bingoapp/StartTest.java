/*
 * Checks the main page, its name field and the four button labels, then that the saved "Log" holds
 * the step of reading the saved name. It also checks that every layout, dialogs and the ad
 * fragment included, inflates.
 */
package main.java.bingoapp;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void appStartsOnTheMainPageAndWritesItsLogInTheBingoAppFolder() throws Exception {
        BingoActivity app = startApp();

        assertNotNull((EditText) app.findViewById(R.id.editTextName));
        assertEquals("Host game", ((Button) app.findViewById(R.id.buttonHost)).getText().toString());
        assertEquals("Join game", ((Button) app.findViewById(R.id.buttonJoin)).getText().toString());
        assertEquals("Single player game", ((Button) app.findViewById(R.id.buttonSinglePlayerGame)).getText().toString());
        // The mode button starts out labelled "Server mode".
        assertEquals("Server mode", ((Button) app.findViewById(R.id.buttonMode)).getText().toString());

        assertTrue(saved("Log").contains("getting saved name"));

        int[] layouts = {R.layout.activity_game, R.layout.activity_help, R.layout.activity_host_game,
                R.layout.activity_join_game, R.layout.activity_waiting_players, R.layout.dialog_confirm_search4g,
                R.layout.dialog_exit, R.layout.dialog_restart, R.layout.dialog_settings, R.layout.fragment_ad};
        for (int layout : layouts)
            assertNotNull(LayoutInflater.from(app).inflate(layout, null));
    }
}
