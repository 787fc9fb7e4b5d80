/*
 * Plays single-player games against the A.I. on the app's board. startSinglePlayerGame goes from
 * the main page through one waiting room to one board, in the mode the app starts in or after one
 * click on buttonMode. press feeds a move into processMsgFromClient, the way the A.I.'s and
 * clients' moves reach the host's board, so a test can build lines square by square; click stands
 * for the player's own press. Sounds are recorded by their resource offset through DataSource, and
 * line wins are checked through toasts, tile images and the turn text.
 */
package main.java.bingoapp;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SinglePlayerTest extends AppTest {

    /** Where in the app's resources each sound that MediaPlayer was given starts. */
    private final List<Long> played = new ArrayList<>();

    @Before
    public void listenToSounds() {
        // Every sound MediaPlayer is given through a file descriptor passes here. Its offset is
        // recorded, and the returned key keeps sounds from the same file apart by offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            played.add(offset);
            return descriptor + "@" + offset;
        });
    }

    private static long sound(int raw) {
        // The start offset of a raw resource, the same number the transform records, so played can
        // be compared with the expected sounds.
        return RuntimeEnvironment.getApplication().getResources().openRawResourceFd(raw).getStartOffset();
    }

    private GameActivity startSinglePlayerGame(boolean serverMode) throws Exception {
        BingoActivity app = startApp();
        // The app starts in server mode, so one click on buttonMode leaves it.
        if (!serverMode)
            click(app.findViewById(R.id.buttonMode));
        click(app.findViewById(R.id.buttonSinglePlayerGame));
        open(WaitingPlayersActivity.class);
        GameActivity game = open(GameActivity.class);
        // Nothing further is started once the board is open.
        assertNull(nextStarted());
        return game;
    }

    private static ImageButton tile(GameActivity game, int row, int column) {
        return (ImageButton) game.findViewById(game.bingoBoard[row][column]);
    }

    private static int image(ImageButton tile) {
        // The drawable resource the tile's image was created from, read through its Robolectric
        // shadow.
        return shadowOf(tile.getDrawable()).getCreatedFromResId();
    }

    /** A press as the A.I.'s and a client's moves reach the host's board. */
    private static void press(GameActivity game, int row, int column) {
        // The three parts the relay hands over as type, source and message; each tile's id is its
        // number, so the press names the tile by that id.
        game.processMsgFromClient(new ArrayList<>(Arrays.asList("client", game.gHostIP, "press:" + game.bingoBoard[row][column])));
        idle();
    }

    private static int pressedTiles(GameActivity game) {
        int pressed = 0;
        // Tile ids run from 1 to 25, and a pressed tile is disabled, so the disabled count is the
        // pressed count.
        for (int number = 1; number <= 25; number++)
            if (!game.findViewById(number).isEnabled())
                pressed++;
        return pressed;
    }

    @Test
    public void singlePlayerGameOpensOneWaitingRoomAndOneBoardInEitherMode() throws Exception {
        GameActivity serverMode = startSinglePlayerGame(true);
        assertTrue(turn(serverMode).endsWith("Get 1 lines to win"));
        GameActivity peerToPeer = startSinglePlayerGame(false);
        assertTrue(turn(peerToPeer).startsWith("Current player: P1"));
    }

    @Test
    public void boardLaysOut25DistinctNumbersFiveByFiveBelowTheTurn() throws Exception {
        GameActivity game = startSinglePlayerGame(true);
        GridLayout board = (GridLayout) game.findViewById(R.id.GameLayout);
        // A width of exactly 1000 px and a free height, followed by layout, give every child real
        // left and top positions.
        board.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        board.layout(0, 0, 1000, board.getMeasuredHeight());

        Set<Integer> numbers = new HashSet<>();
        Set<Integer> lefts = new HashSet<>();
        Set<Integer> tops = new HashSet<>();
        // The turn text is child 0, and the 25 tiles follow it.
        View turn = board.getChildAt(0);
        for (int i = 1; i < board.getChildCount(); i++) {
            View tile = board.getChildAt(i);
            numbers.add(tile.getId());
            lefts.add(tile.getLeft());
            tops.add(tile.getTop());
            assertTrue(tile.getTop() >= turn.getBottom());
        }
        assertEquals(26, board.getChildCount());
        assertEquals(25, numbers.size());
        assertTrue(numbers.contains(1) && numbers.contains(25));
        // Five distinct lefts and five distinct tops across 25 tiles means a five-by-five grid.
        assertEquals(5, lefts.size());
        assertEquals(5, tops.size());
        assertTrue(turn(game).startsWith("Current player: P1, " + BingoActivity.globalIP + ", Name\nMove nr:1"));
    }

    @Test
    public void pressedTileIsMarkedAndTheAiPressesAnotherThenItIsThePlayersTurn() throws Exception {
        GameActivity game = startSinglePlayerGame(true);
        ImageButton first = tile(game, 2, 2);

        click(first);
        assertFalse(first.isEnabled());
        assertEquals(R.drawable.ic_0, image(first));
        // The player's press plus one press by the A.I. gives 2; moves 1 and 2 are used, so the
        // turn is back at P1 on move 3.
        assertEquals(2, pressedTiles(game));
        assertTrue(turn(game).startsWith("Current player: P1"));
        assertTrue(turn(game).contains("Move nr:3"));
    }

    @Test
    public void columnsRowsAndBothDiagonalsAreCountedUpToTheLinesToWin() throws Exception {
        // Saved on an earlier run; the start reads it.
        Settings.getSavedRowsToWin();
        // Four lines to win, so the three lines built first must not end the game.
        Settings.setSavedRowsToWin(4);
        GameActivity game = startSinglePlayerGame(true);
        String player = "Player 1, Name had ";

        // Row 0 is the first line, and all five of its tiles turn to ic_win.
        for (int column = 0; column < 5; column++)
            press(game, 0, column);
        waitUntil("one line achieved", () -> ShadowToast.showedToast(player + "achieved 1 already!"));
        for (int column = 0; column < 5; column++)
            assertEquals(R.drawable.ic_win, image(tile(game, 0, column)));

        // Together with (0,1) from row 0, these complete column 1 as the second line.
        for (int row = 1; row < 5; row++)
            press(game, row, 1);
        waitUntil("two lines achieved", () -> ShadowToast.showedToast(player + "achieved 2 already!"));
        assertEquals(R.drawable.ic_win, image(tile(game, 4, 1)));

        // With (0,0) and (1,1) already pressed, these complete the main diagonal as the third
        // line.
        press(game, 2, 2);
        press(game, 3, 3);
        press(game, 4, 4);
        waitUntil("three lines achieved", () -> ShadowToast.showedToast(player + "achieved 3 already!"));
        assertEquals(R.drawable.ic_win, image(tile(game, 3, 3)));
        assertFalse(turn(game).contains("WINNER"));

        // (1,3) and (4,0) join (0,4), (2,2) and (3,1) to complete the other diagonal, the fourth
        // line, which wins.
        press(game, 1, 3);
        press(game, 4, 0);
        assertEquals(R.drawable.ic_win, image(tile(game, 4, 0)));
        assertTrue(ShadowToast.showedToast(player + "won the game!!!"));
        assertTrue(turn(game).endsWith(", WINNER = Name"));
        // Only the winning sound is played, and only once.
        assertEquals(Arrays.asList(sound(R.raw.winningsound)), played);

        Settings.setSavedRowsToWin(1);
        GameActivity oneLine = startSinglePlayerGame(true);
        // With one line to win, column 4 alone ends the game.
        for (int row = 0; row < 5; row++)
            press(oneLine, row, 4);
        assertTrue(turn(oneLine).endsWith(", WINNER = Name"));
    }

    @Test
    public void aiWinsWhenItsChanceComes() throws Exception {
        GameActivity game = startSinglePlayerGame(true);
        // Ten numbers that complete no line; then the player's press gives the A.I. its chance.
        for (int row = 0; row < 5; row++) {
            // Row r gets columns r+1 and r+2 mod 5, for example row 3 gets 4 and 0. Every row and
            // column ends with two tiles, and each diagonal gets at most two.
            press(game, row, (row + 1) % 5);
            press(game, row, (row + 2) % 5);
        }
        assertFalse(turn(game).contains("WINNER"));

        click(tile(game, 0, 3));
        assertTrue(turn(game).endsWith(", WINNER = A.I"));
        assertTrue(ShadowToast.showedToast("Player 2, A.I had won the game!!!"));
        // Only the losing sound is played for the A.I.'s win.
        assertEquals(Arrays.asList(sound(R.raw.losingsound)), played);
    }

    @Test
    public void backOnTheBoardOffersRestartAndHostMenu() throws Exception {
        GameActivity game = startSinglePlayerGame(true);

        back(game);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Restart finishes this board and opens a new one with no tile pressed.
        click(dialog.findViewById(R.id.buttonRestart));
        assertTrue(game.isFinishing());
        GameActivity restarted = open(GameActivity.class);
        assertEquals(0, pressedTiles(restarted));

        back(restarted);
        // The host menu finishes the board, starts the main page and clears isSinglePlayerGame.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonHostMenu));
        assertTrue(restarted.isFinishing());
        Intent main = nextStarted();
        assertEquals(BingoActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(BingoActivity.isSinglePlayerGame);
    }
}
