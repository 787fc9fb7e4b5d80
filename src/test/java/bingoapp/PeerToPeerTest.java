package main.java.bingoapp;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Peer-to-peer games: the app on one side, the other phone on 127.0.0.2 on the other. */
public class PeerToPeerTest extends AppTest {

    static final int PORT = 47888;

    private FakePhone phone;

    @Before
    public void otherPhone() throws Exception {
        // The phone holds its port before any page opens, so a page's bind of every address fails
        // until listenOnLoopback gives it the loopback one.
        phone = new FakePhone("127.0.0.2", PORT);
        // Closed after the pages, so it is still there while they stop sending.
        closedAfterPages.add(phone);
    }

    /** Opens the page the app started, listening beside the other phone. */
    private <T extends android.app.Activity> T openListening(Class<T> page) throws Exception {
        T opened = open(page);
        // Without this the page could not listen, since the phone already holds the port on
        // 127.0.0.2.
        listenOnLoopback(opened, PORT);
        return opened;
    }

    private BingoActivity startPeerToPeer() {
        BingoActivity app = startApp();
        // Set after startApp, because the start loads the saved port over the static.
        BingoActivity.port = PORT;
        // Every start begins in server mode, so one click selects peer-to-peer.
        click(app.findViewById(R.id.buttonMode));
        return app;
    }

    /** Hosting, with the other phone joined as Bob. */
    private WaitingPlayersActivity hostWithBobJoined() throws Exception {
        BingoActivity app = startPeerToPeer();
        ((EditText) app.findViewById(R.id.editTextName)).setText("Alice");
        click(app.findViewById(R.id.buttonHost));
        click(app.findViewById(R.id.buttonStartHosting));
        WaitingPlayersActivity room = openListening(WaitingPlayersActivity.class);

        // Bob joins with a client ping; the host replies with the player list, host first at its
        // own globalIP.
        phone.send("client", "ping:Bob");
        assertEquals("[host player,\nP1:" + BingoActivity.globalIP + ":Alice, P2:127.0.0.2:Bob]", phone.expect("["));
        return room;
    }

    /** The board of the host, after Start game. */
    private GameActivity hostBoard() throws Exception {
        WaitingPlayersActivity room = hostWithBobJoined();
        click(room.findViewById(R.id.buttonStartGame));
        // The number after startGame is the lines to win, still 1 from resetApp.
        assertEquals("startGame:1", phone.expect("startGame"));
        GameActivity game = openListening(GameActivity.class);
        // Once the board is open, the host announces that player 0, itself, is on turn.
        phone.expect("currentPlayerIndex:0");
        return game;
    }

    /** Joined the other phone's game by its address, as Carl; returns the waiting room. */
    private WaitingPlayersActivity joinBob() throws Exception {
        BingoActivity app = startPeerToPeer();
        ((EditText) app.findViewById(R.id.editTextName)).setText("Carl");
        click(app.findViewById(R.id.buttonJoin));
        ((EditText) app.findViewById(R.id.editTextIP)).setText("127.0.0.2");
        // Connecting to the typed address opens the waiting room, and the app's first message to
        // that host is a ping with its name.
        click(app.findViewById(R.id.buttonConnect));
        WaitingPlayersActivity room = openListening(WaitingPlayersActivity.class);
        assertEquals("ping:Carl", phone.expect("ping"));
        return room;
    }

    @Test
    public void hostPageShowsTheAddressCopiesItAndStartsHosting() throws Exception {
        BingoActivity app = startPeerToPeer();
        click(app.findViewById(R.id.buttonHost));

        EditText address = (EditText) app.findViewById(R.id.textYourIP);
        // The address field shows the device's globalIP.
        assertEquals(BingoActivity.globalIP, address.getText().toString());
        Button copy = (Button) app.findViewById(R.id.buttonCopyToClipBoard);
        assertEquals(View.VISIBLE, copy.getVisibility());
        click(copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(BingoActivity.globalIP, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("IP copied to clipboard", ShadowToast.getTextOfLatestToast());

        click(app.findViewById(R.id.buttonStartHosting));
        openListening(WaitingPlayersActivity.class);
    }

    @Test
    public void hostWaitingRoomListsTheJoiningPlayerAnswersSearchesAndStartsTheGame() throws Exception {
        WaitingPlayersActivity room = hostWithBobJoined();
        ListView players = (ListView) room.findViewById(R.id.listViewPlayers);
        assertEquals(2, listSize(players));
        assertEquals("P2:127.0.0.2:Bob", players.getAdapter().getItem(1));
        String log = saved("Log");
        // indexOf searches only after the last "start hosting clicked!", so the banner record must
        // follow this hosting start.
        assertTrue(log.indexOf("finished setting banner", log.lastIndexOf("start hosting clicked!")) > 0);
        Button startGame = (Button) room.findViewById(R.id.buttonStartGame);
        assertEquals(View.VISIBLE, startGame.getVisibility());

        // A search ping is answered with the host's address and name joined by "-".
        phone.send("client", "PingHost:127.0.0.2");
        assertEquals("HostResponse:" + BingoActivity.globalIP + "-Alice", phone.expect("HostResponse"));

        // Resync sends the same answer again without a new ping.
        click(room.findViewById(R.id.buttonResync));
        assertEquals("HostResponse:" + BingoActivity.globalIP + "-Alice", phone.expect("HostResponse"));

        // Thread count before the start broadcast, to check later that its send threads end.
        int threads = sendThreads();
        // Start game is clicked on the main thread while the send limit is reached; it must not
        // wait for its own sends.
        assertNoWaitAtTheSendLimit(() -> click(startGame));
        assertEquals("startGame:1", phone.expect("startGame"));
        assertTrue(room.isFinishing());
        destroy(room);
        // Destroying the room must cancel its timer and free PORT before the board opens on it.
        assertReleased(room, PORT);
        waitUntil("the broadcast's threads to end", () -> sendThreads() <= threads);
        openListening(GameActivity.class);
        // The board's address list keeps the room's order: host first, then Bob.
        assertEquals(Arrays.asList(BingoActivity.globalIP, "127.0.0.2"), WaitingPlayersActivity.staticIPList);
    }

    @Test
    public void waitingRoomAddsAPlayerOnceAndDropsMessagesFromTheWrongSide() throws Exception {
        WaitingPlayersActivity room = hostWithBobJoined();
        ListView players = (ListView) room.findViewById(R.id.listViewPlayers);

        // A second ping from Bob gets the list again but adds no one.
        phone.send("client", "ping:Bob");
        phone.expect("[");
        assertEquals(2, listSize(players));

        // A host-type start reaching the host is dropped: the room stays open.
        phone.send("host", "startGame:1");
        // A ping under another name from the same address still leaves two players.
        phone.send("client", "ping:Dave");
        phone.expect("[");
        assertFalse(room.isFinishing());
        assertEquals(2, listSize(players));
    }

    @Test
    public void clientWaitingRoomShowsTheHostsListAndOpensTheBoardOnStartGame() throws Exception {
        WaitingPlayersActivity room = joinBob();
        ListView players = (ListView) room.findViewById(R.id.listViewPlayers);
        // Until the host answers, the list shows only a placeholder.
        assertEquals("connecting host...", players.getAdapter().getItem(0));

        phone.send("host", "[host player,\nP1:127.0.0.2:Bob, P2:" + BingoActivity.globalIP + ":Carl]");
        waitUntil("the player list", () -> listSize(players) == 2);
        // The list text is split on ", ", so the first item keeps the "host player," heading with
        // P1.
        assertEquals("host player,\nP1:127.0.0.2:Bob", players.getAdapter().getItem(0));
        assertEquals("P2:" + BingoActivity.globalIP + ":Carl", players.getAdapter().getItem(1));

        // A start of type client is ignored; the host's start then sets lines to win to 2.
        phone.send("client", "startGame:3");
        phone.send("host", "startGame:2");
        waitUntil("the board", room::isFinishing);
        assertEquals(2, BingoActivity.rowsToWin);
        assertEquals(Arrays.asList("127.0.0.2", BingoActivity.globalIP), WaitingPlayersActivity.staticIPList);
        // Addresses and names follow the host's list order.
        assertEquals(Arrays.asList("Bob", "Carl"), WaitingPlayersActivity.staticNameList);

        GameActivity game = openListening(GameActivity.class);
        back(game);
        assertTrue(game.isFinishing());
        // On a client board, back finishes the page without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void joinPageSearchListsAnsweringHostsAndTappingOneConnects() throws Exception {
        BingoActivity app = startPeerToPeer();
        click(app.findViewById(R.id.buttonJoin));
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Button search = (Button) app.findViewById(R.id.buttonSearchHost);
        TextView status = (TextView) app.findViewById(R.id.textViewIPSearch);

        click(search);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel));
        assertTrue(search.isEnabled());
        assertEquals("", status.getText().toString());

        // Runs on the phone's listen thread: each search ping is answered with a host response to
        // the app, and the ping is acknowledged only after that send.
        phone.onMessage = message -> {
            if (message.contains("~PingHost:"))
                phone.send("host", "HostResponse:127.0.0.2-Bob");
        };
        click(search);
        // The search pings the whole /24 of this device's address: here a loopback one.
        BingoActivity.globalIP = "127.0.0.1";
        int threads = sendThreads();
        // OK starts the search; its threads count against the earlier baseline.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk));
        // The join page's own listener must receive the host responses.
        listenOnLoopback(app, PORT);
        ListView hosts = (ListView) app.findViewById(R.id.listView);
        waitUntil("the search to end", search::isEnabled);
        waitUntil("the search's threads to end", () -> sendThreads() <= threads);
        assertEquals(1, listSize(hosts));
        // Each list item is a host's address and name joined by "-".
        assertEquals("127.0.0.2-Bob", hosts.getAdapter().getItem(0));
        assertTrue(status.getText().toString().startsWith("Found: Click on a host"));

        hosts.performItemClick(null, 0, 0);
        idle();
        // Tapping a host fills the host address field with the part before "-" and connects, which
        // opens the waiting room.
        assertEquals("127.0.0.2", BingoActivity.textHostIP.getText().toString());
        openListening(WaitingPlayersActivity.class);

        // Clear empties the address field and the list of hosts.
        click(app.findViewById(R.id.buttonClearIP));
        assertEquals("", BingoActivity.textHostIP.getText().toString());
        assertEquals(0, listSize(hosts));
    }

    @Test
    public void backDuringASearchAsksBeforeLeavingTheJoinPage() throws Exception {
        BingoActivity app = startPeerToPeer();
        click(app.findViewById(R.id.buttonJoin));
        // Held by the phone before it acknowledges, so the search stays running until the latch is
        // released.
        CountDownLatch answer = new CountDownLatch(1);
        phone.onMessage = message -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        BingoActivity.globalIP = "127.0.0.1";
        // Called directly on the main thread at the send limit, without the dialog; the search
        // must not block it.
        assertNoWaitAtTheSendLimit(() -> app.processSearchHost(app.findViewById(R.id.buttonSearchHost)));
        phone.expect("PingHost");

        back(app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Search host running, can only be terminated by exiting.\nWould you like to exit?",
                ((TextView) dialog.findViewById(R.id.textViewQuestion)).getText().toString());
        // No keeps the join page. The latch is released afterwards, so the held search sends can
        // finish.
        click(dialog.findViewById(R.id.buttonNo));
        answer.countDown();
        assertFalse(dialog.isShowing());
        assertNotNull(app.findViewById(R.id.buttonSearchHost));
    }

    @Test
    public void hostBoardRelaysEachPressAndTheNextTurnAndOnlyTheCurrentPlayerMayPress() throws Exception {
        GameActivity game = hostBoard();
        int threads = sendThreads();
        assertTrue(turn(game).startsWith("Current player: P1, " + BingoActivity.globalIP + ", Alice"));

        // Bob presses while it is Alice's turn; after half a second of posted work, the button is
        // still enabled, so the press was ignored.
        phone.send("client", "press:" + game.bingoBoard[1][1]);
        Thread.sleep(500);
        idle();
        assertTrue(game.findViewById(game.bingoBoard[1][1]).isEnabled());

        // Alice's press is relayed to Bob, and the turn then passes to index 1.
        assertNoWaitAtTheSendLimit(() -> click(game.findViewById(game.bingoBoard[0][0])));
        assertEquals("press:" + game.bingoBoard[0][0], phone.expect("press"));
        assertEquals("currentPlayerIndex:1", phone.expect("currentPlayerIndex"));
        assertTrue(turn(game).startsWith("Current player: P2, 127.0.0.2, Bob"));
        // Now it is Bob's turn, so Alice's press is ignored.
        click(game.findViewById(game.bingoBoard[2][2]));
        assertTrue(game.findViewById(game.bingoBoard[2][2]).isEnabled());

        // Bob's press is sent back to him as the relay to all players, and the turn returns to
        // index 0.
        phone.send("client", "press:" + game.bingoBoard[1][1]);
        assertEquals("press:" + game.bingoBoard[1][1], phone.expect("press"));
        assertEquals("currentPlayerIndex:0", phone.expect("currentPlayerIndex"));
        assertFalse(game.findViewById(game.bingoBoard[1][1]).isEnabled());

        // A reached line is relayed to all and shown to the host as a toast.
        phone.send("client", "achieved:1:Bob:1");
        assertEquals("achieved:1:Bob:1", phone.expect("achieved"));
        waitUntil("the toast", () -> ShadowToast.showedToast("Player 2, Bob had achieved 1 already!"));
        phone.send("client", "endGame:1:Bob");
        assertEquals("endGame:1:Bob", phone.expect("endGame"));
        waitUntil("the winner", () -> turn(game).endsWith(", WINNER = Bob"));

        // The layout's second child makes the host send every press so far again; the set
        // comparison accepts either order.
        click(((GridLayout) game.findViewById(R.id.GameLayout)).getChildAt(1));
        assertEquals(new HashSet<>(Arrays.asList("press:" + game.bingoBoard[0][0], "press:" + game.bingoBoard[1][1])),
                new HashSet<>(Arrays.asList(phone.expect("press"), phone.expect("press"))));
        waitUntil("the broadcasts' threads to end", () -> sendThreads() <= threads);

        // Once the board is destroyed, its timer must be cancelled and PORT free.
        destroy(game);
        assertReleased(game, PORT);
    }

    @Test
    public void backOnTheHostBoardRestartsOrStopsTheGameForAll() throws Exception {
        GameActivity game = hostBoard();

        back(game);
        // Restart sends a bare startGame to all and opens a new board on the host.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonRestart));
        assertEquals("startGame", phone.expect("startGame"));
        GameActivity restarted = openListening(GameActivity.class);

        back(restarted);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The host-menu choice sends stopGame and returns the host to the main page.
        click(dialog.findViewById(R.id.buttonHostMenu));
        assertEquals("stopGame", phone.expect("stopGame"));
        open(BingoActivity.class);
    }

    @Test
    public void clientBoardTakesTurnsFromTheHostSendsItsPressAndFollowsRestartAndStop() throws Exception {
        joinBob();
        phone.send("host", "[host player,\nP1:127.0.0.2:Bob, P2:" + BingoActivity.globalIP + ":Carl]");
        phone.send("host", "startGame:1");
        GameActivity game = openListening(GameActivity.class);

        // Index 1 is Carl, this device, so the turn label and a toast tell it to press.
        phone.send("host", "currentPlayerIndex:1");
        waitUntil("the turn", () -> turn(game).startsWith("Current player: P2, " + BingoActivity.globalIP + ", Carl"));
        assertEquals("Your turn now! Press your number!", ShadowToast.getTextOfLatestToast());
        click(game.findViewById(game.bingoBoard[3][3]));
        // The client sends its press to the host only.
        assertEquals("press:" + game.bingoBoard[3][3], phone.expect("press"));

        phone.send("host", "press:" + game.bingoBoard[4][4]);
        // A press relayed by the host disables that number on the client's board.
        waitUntil("the relayed press", () -> !game.findViewById(game.bingoBoard[4][4]).isEnabled());
        phone.send("host", "endGame:0:Bob");
        waitUntil("the winner", () -> turn(game).endsWith(", WINNER = Bob"));

        // A bare startGame from the host restarts the client's board; stopGame then sends it back
        // to the main page.
        phone.send("host", "startGame");
        waitUntil("the restart", game::isFinishing);
        GameActivity restarted = openListening(GameActivity.class);
        phone.send("host", "stopGame");
        waitUntil("the main page", restarted::isFinishing);
        open(BingoActivity.class);
    }
}
