/*
 * Drives the app's server mode against a RelayServer run in the test, with the test itself playing
 * the other phone. The relay helper opens one socket per call and sends a single writeUTF request
 * "type~PHONE~message~destination", then reads the single reply. expect polls with GetMessages,
 * which empties the phone's queue at the relay. Every message fetched is kept in inbox until
 * takeMessage is asked for one that starts with the given text. The first test hosts with the app,
 * the second joins Bob's host, and the third searches when no host is registered.
 */
package main.java.bingoapp;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import relay.RelayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Server mode, where every start begins: the app and the other phone (127.0.0.2) meet at the relay. */
public class ServerModeTest extends AppTest {

    static final String PHONE = "127.0.0.2";

    /**
     * Holds messages fetched but not yet asked for: GetMessages removes the whole queue at the
     * relay, so a message dropped here could not be fetched again; JUnit builds a new test object
     * per test, so each test starts empty.
     */
    private final List<String> inbox = new ArrayList<>();

    @Before
    public void startRelay() throws Exception {
        // Port 88 is the port the relay helper dials; the constructor binds it at once, so a relay
        // still open on 88 would make this throw.
        RelayServer relay = new RelayServer(88);
        // run blocks in accept until the socket is closed, so it needs its own thread while the
        // test drives the app.
        new Thread(relay).start();
        closedAfterPages.add(relay);
    }

    /** What the other phone sends to the relay, as SenderSocket does in server mode; returns the reply. */
    private static String relay(String type, String message, String destination) {
        try (Socket socket = new Socket("127.0.0.1", 88)) {
            new DataOutputStream(socket.getOutputStream()).writeUTF(type + "~" + PHONE + "~" + message + "~" + destination);
            return new DataInputStream(socket.getInputStream()).readUTF();
        } catch (IOException e) {
            // Rethrown unchecked so that the callers, including the lambdas given to waitUntil,
            // need not handle IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Polls the relay for the other phone, while the app runs, until a message's text starts so. */
    private String expect(String start) throws InterruptedException {
        // A one-element array lets the lambda store the match, since a lambda can only capture
        // effectively final locals.
        final String[] found = {null};
        waitUntil(start, () -> {
            // An empty queue comes back as "", which split turns into one empty string; the
            // isEmpty check skips it.
            for (String message : relay("client", "GetMessages", "relay").split("@"))
                if (!message.isEmpty())
                    inbox.add(message);
            // A non-null result ends the wait, and expect returns it.
            return (found[0] = takeMessage(inbox, start)) != null;
        });
        return found[0];
    }

    /**
     * A host answers a second or more after it hears from a client (it waits a second, and polls
     * the relay about every second). By then the client's previous page has made its last poll: a
     * page polls once more after it closes, and would take the answer.
     */
    private static void hostsPause() throws InterruptedException {
        Thread.sleep(1500);
    }

    @Test
    public void hostingRegistersWithTheRelayAndTheGameRunsThroughIt() throws Exception {
        BingoActivity app = startApp();
        ((EditText) app.findViewById(R.id.editTextName)).setText("Alice");
        click(app.findViewById(R.id.buttonHost));
        WaitingPlayersActivity room = open(WaitingPlayersActivity.class);
        String host = BingoActivity.globalIP;
        // The relay lists every registered host as "host~IP~HostResponse:IP-name" joined by "@",
        // so the reply equals this only once the app's host, and no other, has registered.
        waitUntil("the host registered", () -> relay("client", "GetHost:" + PHONE, "relay")
                .equals("host~" + host + "~HostResponse:" + host + "-Alice"));

        // Bob joins by sending ping:Bob with the host's IP as destination, which queues it for the
        // host.
        relay("client", "ping:Bob", host);
        // The host answers the ping with the player list, the host as P1 and the phone as P2; it
        // is picked out by its leading "[".
        assertEquals("[host player,\nP1:" + host + ":Alice, P2:127.0.0.2:Bob]", expect("["));
        assertEquals(2, listSize((ListView) room.findViewById(R.id.listViewPlayers)));
        click(room.findViewById(R.id.buttonStartGame));
        // The number after startGame is the lines to win, as the join test's check of rowsToWin
        // after startGame:1 shows.
        assertEquals("startGame:1", expect("startGame"));

        GameActivity game = open(GameActivity.class);
        // The host announces P1's turn before any press, so the click below is the host's own
        // move.
        expect("currentPlayerIndex:0");
        click(game.findViewById(game.bingoBoard[0][0]));
        assertEquals("press:" + game.bingoBoard[0][0], expect("press"));
        // After the host's move the turn passes to index 1, the phone.
        assertEquals("currentPlayerIndex:1", expect("currentPlayerIndex"));
        // The phone's press travels to the host, which echoes it back and returns the turn to
        // index 0.
        relay("client", "press:" + game.bingoBoard[1][1], host);
        assertEquals("press:" + game.bingoBoard[1][1], expect("press"));
        assertEquals("currentPlayerIndex:0", expect("currentPlayerIndex"));
        // The phone claims the win with endGame:1:Bob; the host passes it on and shows Bob as
        // winner.
        relay("client", "endGame:1:Bob", host);
        assertEquals("endGame:1:Bob", expect("endGame"));
        assertTrue(turn(game).endsWith(", WINNER = Bob"));

        back(game);
        // An empty GetHost reply means the app's registration is gone from the relay, which
        // removes a host only on StopHosting.
        waitUntil("the host gone", () -> relay("client", "GetHost:" + PHONE, "relay").isEmpty());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonHostMenu));
        // Leaving through the host menu tells the phone the game has stopped.
        assertEquals("stopGame", expect("stopGame"));
    }

    @Test
    public void joiningListsTheRelaysHostsAndTheGameRunsThroughIt() throws Exception {
        relay("host", "IamHost:Bob", "relay");
        BingoActivity app = startApp();
        ((EditText) app.findViewById(R.id.editTextName)).setText("Carl");
        click(app.findViewById(R.id.buttonJoin));
        ListView hosts = (ListView) app.findViewById(R.id.listView);
        waitUntil("the host list", () -> listSize(hosts) == 1);
        // The list item is the text after "HostResponse:" in the relay's reply.
        assertEquals("127.0.0.2-Bob", hosts.getAdapter().getItem(0));

        // Choosing the host sends ping:Carl to it.
        hosts.performItemClick(null, 0, 0);
        WaitingPlayersActivity room = open(WaitingPlayersActivity.class);
        // The app's own address, used below as the destination of the host's messages.
        String carl = BingoActivity.globalIP;
        assertEquals("ping:Carl", expect("ping"));

        hostsPause();
        // The host's player list addressed to Carl; it fills the waiting room with two players.
        relay("host", "[host player,\nP1:127.0.0.2:Bob, P2:" + carl + ":Carl]", carl);
        ListView players = (ListView) room.findViewById(R.id.listViewPlayers);
        waitUntil("the player list", () -> listSize(players) == 2);
        // A message for another phone stays at the relay for that phone.
        relay("host", "startGame:2", "127.0.0.3");
        // startGame:1 closes the waiting room and sets the lines to win to 1.
        relay("host", "startGame:1", carl);
        waitUntil("the board", room::isFinishing);
        assertEquals(1, BingoActivity.rowsToWin);

        GameActivity game = open(GameActivity.class);
        // Index 1 is P2, which the list above made Carl, so the next click is Carl's move.
        hostsPause();
        relay("host", "currentPlayerIndex:1", carl);
        waitUntil("the turn", () -> turn(game).startsWith("Current player: P2, " + carl + ", Carl"));
        click(game.findViewById(game.bingoBoard[2][2]));
        // Carl's press is sent on towards the host.
        assertEquals("press:" + game.bingoBoard[2][2], expect("press"));
    }

    @Test
    public void joiningWithNoHostAtTheRelaySaysSo() throws Exception {
        BingoActivity app = startApp();
        // Nothing is registered at the relay, so GetHost answers "".
        click(app.findViewById(R.id.buttonJoin));

        TextView status = (TextView) app.findViewById(R.id.textViewIPSearch);
        // The search button is enabled again only once the search has ended.
        waitUntil("the search to end", () -> app.findViewById(R.id.buttonSearchHost).isEnabled());
        assertEquals("Completed search via server\nNo hosts found!", status.getText().toString());
        // With no host found, the list is given no adapter.
        assertFalse(((ListView) app.findViewById(R.id.listView)).getAdapter() != null);
    }
}
