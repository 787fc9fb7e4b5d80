/*
 * Runs one bingo game on a 5x5 board of numbered image buttons, either alone against a simulated
 * opponent or with several devices over sockets. A press by the player whose turn it is gets
 * applied on this device and checked for completed lines, then sent on: the host broadcasts it to
 * every other listed player, and a client sends it to the host. Incoming messages reach a
 * background thread, either through a ServerListener accepting connections or through the relay's
 * reply to a timed "GetMessages" poll in server mode. They are queued in stackResponse and passed
 * to the UI thread through handler and responseRunnable, which dispatches them to
 * processMsgFromHost or processMsgFromClient. Every exit path calls closePage and then
 * closeListenerSocket to stop the timer and release the sockets.
 */
package main.java.bingoapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;
import com.tappx.sdk.android.TappxInterstitial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GameActivity extends Activity {
    /**
     * Number of completed lines needed to win, counting rows, columns and both diagonals together;
     * initGame overwrites it from BingoActivity.rowsToWin.
     */
    int rowsToWin = 3;
    /**
     * Highest line count already announced; it only grows, so each new count is reported once.
     */
    int rowsAchieved = 0;
    /**
     * Set to 1 in initGame and raised once per newly disabled button, so it shows the number of
     * the next move; simulateSingleGame also uses it to drive the AI's odds.
     */
    int numbersPressed = 0;
    boolean isSinglePlayerGame = false;
    /**
     * Updated only when this device is the current player; a client uses it as its player number
     * in achieved and endGame messages.
     */
    int myPlayerIndex = 0;
    /**
     * FIFO of toast texts; the UI thread adds entries and each runPreSleepToast run removes one.
     */
    ArrayList<String> toastMQ;

    /**
     * Does nothing in the background except post runPreSleepToast to the UI handler, so the toast
     * appears only after the UI thread finishes its current work, including any Thread.sleep that
     * follows.
     */
    public class PreSleepToast extends AsyncTask<Void, byte[], Void> {
        protected Void doInBackground(Void ... params) {
            handler.post(runPreSleepToast);
            return null;
        }
    }

    private Runnable runPreSleepToast = new Runnable() {
        public void run() {
            // An empty queue is a no-op; each run shows and removes only the oldest text, so N
            // queued texts need N posts.
            if (toastMQ.size() > 0) {
                Toast t = Toast.makeText(getApplicationContext(), toastMQ.get(0), Toast.LENGTH_SHORT);
                t.show();
                toastMQ.remove(0);
            }
        }
    };


    /**
     * Runs on the UI thread and gives back one slot of the shared in-flight send count;
     * SenderSocket posts it from its finally block through executeJobProgress, so every send
     * attempt releases its slot whether it worked or not.
     */
    private Runnable jobProgressRunnable = new Runnable() {
        public void run() {
            // The lock is the class object because nrOfMessagesToSend is static; sendMessage
            // increments under the same lock.
            synchronized (GameActivity.class) { nrOfMessagesToSend--; }
            Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend);
        }
    };

    /**
     * Scheduled by initGame every 300 ms in server mode and every 500 ms otherwise. In multiplayer
     * server mode it polls the relay. Otherwise it makes sure a ServerListener run is active
     * whenever nobody is listening.
     */
    public class TimerRunnableListener extends TimerTask {
        public void run() {
            try {
                if (isServerMode && !isSinglePlayerGame) {
                    // java.util.Timer runs its tasks one after another on a single thread, so this
                    // sleep stretches the gap between polls to at least about 1.3 s.
                    Thread.sleep(1000);
                    // The poll goes through sendMessage as a bulk send. SenderSocket then splits
                    // the relay's '@'-joined reply into separate queued messages.
                    sendMessage(serverModeAddress, BingoActivity.globalIP, serverModePort, "GetMessages", true, false);
                }
                else {
                    if (!listening && serverListener != null) {
                        // An AsyncTask can be executed only once, so a FINISHED listener is rerun
                        // by calling doInBackground directly on the timer thread. That call blocks
                        // in accept() and holds up the timer until a message arrives or the
                        // retries run out.
                        if (serverListener.getStatus() == AsyncTask.Status.FINISHED) {
                            Logger.addRecordToLog("timer setting serverListener.doInBackground()");
                            serverListener.doInBackground();
                        } else {
                            // Only a PENDING task reaches execute() here, which happens on the
                            // first tick after initGame.
                            if (serverListener.getStatus() != AsyncTask.Status.RUNNING) {
                                Logger.addRecordToLog("timer setting serverListener.execute()");
                                serverListener.execute();
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Catching everything keeps an exception from escaping run(), because a TimerTask
                // that throws cancels its Timer.
                Logger.addRecordToLog(ex.toString());
            }
        }
    }

    /**
     * True when BingoActivity.textYourIP holds text. The host owns the turn order and relays
     * client messages to the other players.
     */
    private Boolean isHost;
    private String globalIP;
    /**
     * When true, every message goes to the fixed relay endpoint below instead of straight to the
     * peer, and incoming messages are fetched by polling.
     */
    public boolean isServerMode;
    String serverModeAddress = "bingo-relay.example";
    int serverModePort = 88;

    /**
     * Each successful run accepts one connection, writes an acknowledgement, reads one UTF
     * message, queues it in stackResponse and posts responseRunnable.
     */
    public class ServerListener extends AsyncTask<Void, byte[], Boolean> {
        private int port;
        private ServerSocket serverSocket;

        /**
         * Only stores the port; doInBackground creates the ServerSocket lazily and keeps it, so
         * reruns accept on the same bound socket.
         */
        public ServerListener(int port) throws IOException {
            this.port = port;
        }

        protected Boolean doInBackground(Void ... params) {
            Logger.addRecordToLog("listening: " + listening + ", cancelled?: " + isCancelled());
            // The listening flag stops a second run from starting while one is already waiting,
            // for example one from the timer thread and one from the AsyncTask thread.
            if (listening || isCancelled()) return false;
            Boolean result = false;
            Socket playerSocket = null;
            DataInputStream dataInputStream = null;
            DataOutputStream dataOutputStream = null;
            // One run makes up to three attempts and ends after the first message exchange, so it
            // handles at most one message. Example: three IOExceptions in a row return false after
            // about 1.5 s of sleeps, and a later timer tick tries again.
            int nrOfBindingUsage = 0;
            int listenerPortWaitTime = 500;
            final int MAX_BINDING_USAGE = 3;

            while (!result && nrOfBindingUsage < MAX_BINDING_USAGE) {
                try
                {
                    // Set before blocking in accept() so the timer does not start another run
                    // meanwhile; the finally block clears it after every attempt.
                    listening = true;
                    try {
                        // fails when this thread already has a looper
                        Looper.prepare();
                    } catch (RuntimeException re) {
                        Logger.addRecordToLog("runtime exception: " + re.getMessage());
                        re.printStackTrace();
                    }
                    // Created once and reused across attempts and reruns; only closeListenerSocket
                    // closes it.
                    if (serverSocket == null) {
                        serverSocket = new ServerSocket(port);
                        serverSocket.setReuseAddress(true);
                    }

                    // Blocks until a peer connects. When closeListenerSocket closes serverSocket,
                    // this call throws, and that counts as a failed attempt.
                    playerSocket = serverSocket.accept();
                    dataInputStream = new DataInputStream(playerSocket.getInputStream());
                    dataOutputStream = new DataOutputStream(playerSocket.getOutputStream());
                    // The listener writes its acknowledgement before reading, and SenderSocket
                    // writes its message before reading; both sides use writeUTF/readUTF framing.
                    // The sender reads this acknowledgement as its reply.
                    String ack = "acknowledged by:" + globalIP;
                    dataOutputStream.writeUTF(ack);
                    Logger.addRecordToLog("acknowledged by:" + globalIP);
                    dataOutputStream.flush();

                    String read_data = dataInputStream.readUTF();
                    // stackResponse is a synchronized list, and responseRunnable always takes
                    // index 0, so messages are handled in the order they arrive, one per post.
                    stackResponse.add(read_data);

                    Logger.addRecordToLog("read data:" + read_data);
                    // send the data to the GUI for processing
                    handler.post(responseRunnable);
                    Logger.addRecordToLog("runnable posted");
                    result = true;
                }
                catch (IOException e) {
                    // Any failure to bind, accept or stream waits 500 ms before counting toward
                    // the three-attempt limit.
                    try {
                        Thread.sleep(listenerPortWaitTime);
                        Logger.addRecordToLog("Thread.sleep(" + listenerPortWaitTime + ")//for port to be freed");
                    } catch (Exception et) {
                        et.printStackTrace();
                    }

                    Logger.addRecordToLog(e.getMessage());
                    Logger.addRecordToLog("Failed to host, port used by other applications");
                    result = false;
                    nrOfBindingUsage++;
                }
                catch (Exception ex) {
                    try {
                        Thread.sleep(listenerPortWaitTime);
                        Logger.addRecordToLog("Thread.sleep(" + listenerPortWaitTime + ")//for port to be freed");
                    } catch (Exception et) {
                        et.printStackTrace();
                    }

                    Logger.addRecordToLog(ex.toString());
                    result = false;
                    nrOfBindingUsage++;
                }
                finally {
                    // Runs after every attempt and closes that connection's socket and streams.
                    // serverSocket stays open for the next accept.
                    Logger.addRecordToLog("run finally block for: " + getClass().getName());
                    if (playerSocket != null) {
                        try {
                            playerSocket.close();
                            Logger.addRecordToLog("Listener's socket closed");
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                            Logger.addRecordToLog("Listener's socket closing attempt error:" + ex2.getMessage());
                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                            Logger.addRecordToLog("dataInputStream closing attempt error:" + ex2.getMessage());
                        } catch (Exception ex2) {
                            Logger.addRecordToLog(ex2.toString());
                        }
                    }
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                            Logger.addRecordToLog("dataOutputStream closing attempt error:" + ex2.getMessage());
                        } catch (Exception ex2) {
                            Logger.addRecordToLog(ex2.toString());
                        }
                    }
                    // Cleared after every attempt, so the timer can start a new run once this one
                    // returns.
                    listening = false;
                }
            }
            return result;
        }
    }
    /**
     * The host's own address, read from textYourIP and set only on the host; broadcasts use it as
     * the source and to skip sending to the host itself.
     */
    String gHostIP;
    ServerListener serverListener;
    Timer timer;
    TimerRunnableListener timerRunnableListener;

    /**
     * Raw incoming messages of the form type~source~message, filled by background threads and
     * drained one at a time on the UI thread.
     */
    List<String> stackResponse;
    /**
     * One-shot task that opens a socket, sends one UTF message and reads one UTF reply.
     */
    public class SenderSocket extends AsyncTask<Void, byte[], Boolean> {
        private String destination;
        private int port;
        private String message;
        private Socket socket;

        public SenderSocket(String destination, int port, String message) throws IOException {
            this.destination = destination;
            this.port = port;
            this.message = message;
        }

        protected Boolean doInBackground(Void ... params) {
            Logger.addRecordToLog("sending: " + message + ", to destination: " + destination + ", on port: " + port);
            Boolean result = true;

            if (isCancelled()) {
                // cancelled, do nothing
            }
            else {
                socket = null;
                DataOutputStream dataOutputStream = null;
                DataInputStream dataInputStream = null;
                try {
                    // In server mode the real destination is appended after '~' and the socket
                    // goes to the relay instead. Example: "client~S~press:7" meant for D is sent
                    // as "client~S~press:7~D".
                    if (isServerMode) {
                        message = message + "~" + destination;
                        destination = serverModeAddress;
                        port = serverModePort;
                    }

                    socket = new Socket(destination, port);
                    // Registered so that closePage or closeListenerSocket can close it from
                    // another thread while this task is blocked on it.
                    senderSocketStack.add(socket);
                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataInputStream = new DataInputStream(socket.getInputStream());

                    dataOutputStream.writeUTF(message);
                    dataOutputStream.flush();

                    // Blocks until the peer replies. In direct mode the reply is the listener's
                    // acknowledgement and is otherwise ignored.
                    String responseData = dataInputStream.readUTF();

                    // In server mode the reply is a batch of waiting messages joined by '@'. Each
                    // token is queued and gets its own responseRunnable post, keeping one post per
                    // message; an empty reply yields no tokens.
                    if (isServerMode) {
                        StringTokenizer st = new StringTokenizer(responseData, "@");

                        //iterate through tokens
                        while(st.hasMoreTokens())
                        {
                            String token = st.nextToken();
                            stackResponse.add(token);

                            Logger.addRecordToLog("read data:" + token);
                            // send the data to the GUI for processing
                            handler.post(responseRunnable);
                            Logger.addRecordToLog("runnable posted");
                        }
                    }

                }
                catch(UnknownHostException e){
                    Logger.addRecordToLog("Unable to find to host!" + e.toString());
                }
                catch(ConnectException e){
                    Logger.addRecordToLog("Connection refused!" + e.toString());
                }
                catch(IOException e){
                    Logger.addRecordToLog("Failed to connect to host!" + e.toString());
                }
                catch(Exception e){
                    Logger.addRecordToLog(e.toString());
                }
                finally {
                    Logger.addRecordToLog("run finally block for: " + getClass().getName());
                    // Runs on every path, so the in-flight count drops even when the connection
                    // failed.
                    executeJobProgress();
                    if (socket != null) {
                        try {
                            // The socket is removed and closed here only while the list is
                            // non-empty; when closePage has already emptied the list and closed
                            // the sockets, this step is skipped.
                            if (senderSocketStack.size() > 0) {
                                senderSocketStack.remove(socket);
                                socket.close();
                                Logger.addRecordToLog("SenderSocket closed");
                            }
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                            Logger.addRecordToLog("SenderSocket closing attempt error:" + ex2.getMessage());
                        } catch (Exception ex2) {
                            Logger.addRecordToLog(ex2.toString());
                        }
                    }

                    try {
                        // result is never set to false, so this task returns true whether or not
                        // the send went through.
                        cancel(true);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        Logger.addRecordToLog("SenderSocket cancelling and closing attempt error:" + ex.getMessage());
                    }

                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataOutputStream closing attempt error:" + ex2.getMessage());
                        } catch (Exception ex2) {
                            Logger.addRecordToLog(ex2.toString());
                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException ex2) {
                            ex2.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataInputStream closing attempt error:" + ex2.getMessage());
                        } catch (Exception ex2) {
                            Logger.addRecordToLog(ex2.toString());
                        }
                    }
                }
            }

            return result;
        }
    }



    /**
     * Parallel lists copied from WaitingPlayersActivity: entry i is the address and name of player
     * P(i+1), and i is the player index used in currentPlayerIndex, achieved and endGame messages.
     */
    ArrayList<String> myIPAddressesList;
    ArrayList<String> myNameList;

    /**
     * The host advances it after each accepted press and broadcasts it; clients set it from
     * currentPlayerIndex messages.
     */
    int currentPlayerIndex;

    /**
     * A 5x5 permutation of 1..25. Each value is also the id of its ImageButton, so the array holds
     * view ids.
     */
    int[][] bingoBoard;

    /**
     * Blocks further taps after one is taken. processMsgFromHost clears it on a currentPlayerIndex
     * message, processMsgFromClient clears it on every call, and endGame sets it to freeze the
     * board.
     */
    boolean buttonPressed = false;
    View.OnClickListener imageButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (!buttonPressed) {
                buttonPressed = true;
                processImageClicked(view, false);
            }
        }
    };

    Button buttonResync;
    /**
     * Resends every recorded outgoing message and empties the queue. Entries are stored as
     * destination@source@port@message, e.g. "D@S@P@press:7" resends "press:7" from S to D on port
     * P. isResend true keeps them from being queued again, and i-- offsets the removal so no entry
     * is skipped.
     */
    View.OnClickListener buttonResyncOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            for (int i = 0; i < myMessageQueue.size(); i++) {
                StringTokenizer st = new StringTokenizer(myMessageQueue.get(i), "@");
                ArrayList<String> dataList = new ArrayList<String>();
                //iterate through tokens
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    dataList.add(token);
                }
                //destination, source, port, message
                sendMessage(dataList.get(0), dataList.get(1), Integer.parseInt(dataList.get(2)), dataList.get(3), true, true);
                myMessageQueue.remove(i);
                i--;
            }
        }
    };

    /**
     * initGame must run before createBanner, because setContentView in initGame inflates the
     * layout that holds the banner view. The interstitial shows itself once loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tappxInterstitial = new TappxInterstitial(this, "YOUR_TAPPX_KEY");
        tappxInterstitial.setAutoShowWhenReady(true);
        tappxInterstitial.loadAd();
        initGame();
        createBanner();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result = false;

        // Only the back key is reported as handled; every other key returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            // The host chooses between restarting and returning to the host menu; in server mode
            // the relay is told to stop hosting first.
            if (isHost) {
                if (isServerMode) {
                    Logger.addRecordToLog("running server mode, sending Stop Hosting");
                    sendMessage(serverModeAddress, BingoActivity.globalIP, serverModePort, "StopHosting:" + BingoActivity.name, false, false);
                }

                final Dialog d = new Dialog(this);
                d.setTitle("Select next option");
                d.setContentView(R.layout.dialog_restart);
                final Button b1 = (Button) d.findViewById(R.id.buttonRestart);
                final Button b2 = (Button) d.findViewById(R.id.buttonHostMenu);
                b1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isSinglePlayerGame) {
                            // The 2 s sleep on the UI thread gives the asynchronous sends time to
                            // go out before closePage cancels the sender and closes its sockets.
                            broadCast("startGame");
                            try {
                                Thread.sleep(2000);// to allow broadcasting to complete
                                Logger.addRecordToLog("Thread.sleep(2000)//to allow broadcasting to complete");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Stops the timer and releases the listening port before the fresh
                        // GameActivity, with a new random board, starts up.
                        closePage();
                        closeListenerSocket();
                        Intent myIntent1 = new Intent(GameActivity.this, GameActivity.class);
                        GameActivity.this.startActivity(myIntent1);
                        GameActivity.this.finish();
                    }
                });

                b2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isSinglePlayerGame) {
                            broadCast("stopGame");
                            try {
                                Thread.sleep(2000);// to allow broadcasting to complete
                                Logger.addRecordToLog("Thread.sleep(2000)//to allow broadcasting to complete");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        closePage();
                        closeListenerSocket();
                        // Clears the static single-player flag before returning to the menu.
                        BingoActivity.isSinglePlayerGame = false;
                        Intent myIntent1 = new Intent(GameActivity.this, BingoActivity.class);
                        GameActivity.this.startActivity(myIntent1);
                        GameActivity.this.finish();
                    }
                });

                d.show();
            }
            else {
                // A client leaves without sending anything to the host.
                closePage();
                closeListenerSocket();
                finish();
            }
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            result = true;

        return result;
    }

    /**
     * Copies settings from BingoActivity statics, creates the shared lists, decides the role,
     * copies the player lists, starts the listener timer and builds the board. Everything sits
     * inside one try, so an exception leaves the later steps undone and is only logged.
     */
    public void initGame() {
        try {
            toastMQ = new ArrayList<>();
            rowsToWin = BingoActivity.rowsToWin;
            globalIP = BingoActivity.globalIP;
            isServerMode = BingoActivity.isServerModeSelected;
            // Synchronized because listener and sender threads add to it while the UI thread
            // removes from it.
            stackResponse = Collections.synchronizedList(new ArrayList<String>());
            senderSocketStack = Collections.synchronizedList(new ArrayList<Socket>());
            // Starts at 1 so the display reads move 1 before any press.
            numbersPressed = 1;
            isSinglePlayerGame = BingoActivity.isSinglePlayerGame;

            setContentView(R.layout.activity_game);
            isHost = (BingoActivity.textYourIP != null && BingoActivity.textYourIP.length() > 0);

            myIPAddressesList = new ArrayList<String>();
            myNameList = new ArrayList<String>();

            // get the list from the static WaitingPlayersActivity
            for (int i = 0; i < WaitingPlayersActivity.staticIPList.size(); i++)
                myIPAddressesList.add(WaitingPlayersActivity.staticIPList.get(i));
            for (int i = 0; i < WaitingPlayersActivity.staticNameList.size(); i++)
                myNameList.add(WaitingPlayersActivity.staticNameList.get(i));

            // Clients never set these here: currentPlayerIndex keeps 0 until the host's first
            // broadcast, and gHostIP stays unset.
            if (isHost) {
                currentPlayerIndex = 0;
                gHostIP = BingoActivity.textYourIP.getText().toString();
            }

            timer = new Timer();
            timerRunnableListener = new TimerRunnableListener();
            // 300 ms when polling the relay, 500 ms when restarting the local listener; a
            // ServerListener is created only outside server mode.
            int listenerTimerDelay = 300;
            if (!isServerMode) {
                listenerTimerDelay = 500;
                try {
                    serverListener = new ServerListener(BingoActivity.port);
                }
                catch (IOException ex) {
                    Logger.addRecordToLog("Unable to start server listener: " + ex.toString());
                }
            }

            timer.schedule(timerRunnableListener, 0, listenerTimerDelay);
            Logger.addRecordToLog("timer.schedule(timerRunnableListener, 0, " + listenerTimerDelay + ")");

            // initLayout must come before updateCurrentPlayerDisplay, which reads the TextView
            // that initLayout inserts as child 0.
            initLayout();
            if (isHost)
                updateCurrentPlayerDisplay(true);
        }
        catch (Exception ex) {
            Logger.addRecordToLog("Error on initGame level: " + ex.getMessage());
        }

    }

    /**
     * Button ids equal board numbers, so a received "press:N" maps straight to the button for N.
     * The press is handled as simulated.
     */
    private void simulatePressImageButton(int id) {
        GridLayout gl = (GridLayout) findViewById(R.id.GameLayout);
        ImageButton imgBtn = (ImageButton)gl.findViewById(id);
        processImageClicked(imgBtn, true);
    }

    /**
     * Treats the first index of bingoBoard as a column. A column counts only when all five of its
     * buttons are disabled, and each counted column is repainted with the ic_win image. Repainting
     * is repeated on every call, which is harmless.
     */
    private int countColumnsDone() {
        int nrOfColumnsDone = 0;
        for (int i = 0; i < bingoBoard.length; i++) {
            boolean isCurrentColumnAchieved = true;
            for (int j = 0; j < bingoBoard[i].length; j++) {
                ImageButton imgButton = (ImageButton) findViewById(bingoBoard[i][j]);
                if (imgButton.isEnabled()) {
                    isCurrentColumnAchieved = false;
                    break;
                }
            }
            if (isCurrentColumnAchieved) {
                nrOfColumnsDone++;
                // if user achieved the column, mark it as 'WIN'
                for (int j = 0; j < bingoBoard[i].length; j++) {
                    ImageButton imgButton = (ImageButton) findViewById(bingoBoard[i][j]);
                    String fnm = "ic_win";
                    String PACKAGE_NAME = getApplicationContext().getPackageName();
                    int imgId = getResources().getIdentifier(PACKAGE_NAME + ":drawable/" + fnm, null, null);
                    imgButton.setImageResource(imgId);
                }
            }
        }
        return nrOfColumnsDone;
    }

    /**
     * Same test as countColumnsDone along the second index of bingoBoard.
     */
    private int countRowsDone() {
        int nrOfRowsDone = 0;
        for (int j = 0; j < bingoBoard[0].length; j++) {
            boolean isCurrentRowAchieved = true;
            for (int i = 0; i < bingoBoard.length; i++) {
                ImageButton imgButton = (ImageButton)findViewById(bingoBoard[i][j]);
                if (imgButton.isEnabled()) {
                    isCurrentRowAchieved = false;
                    break;
                }
            }

            if (isCurrentRowAchieved) {
                nrOfRowsDone++;
                // if user achieved the row, mark it as 'WIN'
                for (int i = 0; i < bingoBoard.length; i++) {
                    ImageButton imgButton = (ImageButton) findViewById(bingoBoard[i][j]);
                    String fnm = "ic_win";
                    String PACKAGE_NAME = getApplicationContext().getPackageName();
                    int imgId = getResources().getIdentifier(PACKAGE_NAME + ":drawable/" + fnm, null, null);
                    imgButton.setImageResource(imgId);
                }
            }
        }
        return nrOfRowsDone;
    }

    /**
     * Checks cells [i][i] and returns 0 or 1.
     */
    private int countLeftToRightDiagonal() {
        int nrOfLeftToRightDiagonalsDone = 0;
        boolean isCurrentDiagonalAchieved = true;
        for (int i= 0; i < bingoBoard.length; i++) {
            ImageButton imgButton2 = (ImageButton) findViewById(bingoBoard[i][i]);
            if (imgButton2.isEnabled()) {
                isCurrentDiagonalAchieved = false;
                break;
            }
        }
        if (isCurrentDiagonalAchieved) {
            nrOfLeftToRightDiagonalsDone++;
            // if user achieved the diagonal, mark it as 'WIN'
            for (int i = 0; i < bingoBoard.length; i++) {
                ImageButton imgButton = (ImageButton) findViewById(bingoBoard[i][i]);
                String fnm = "ic_win";
                String PACKAGE_NAME = getApplicationContext().getPackageName();
                int imgId = getResources().getIdentifier(PACKAGE_NAME + ":drawable/" + fnm, null, null);
                imgButton.setImageResource(imgId);
            }
        }
        return nrOfLeftToRightDiagonalsDone;
    }

    /**
     * Checks cells [i][4-i], e.g. [0][4], [1][3] up to [4][0]; returns 0 or 1.
     */
    private int countRightToLeftDiagonal() {
        int nrOfRightToLeftDiagonalsDone = 0;
        boolean isCurrentDiagonalAchieved = true;
        int maxBingoBoard = bingoBoard.length;
        for (int i = 0; i < maxBingoBoard; i++) {
            ImageButton imgButton2 = (ImageButton) findViewById(bingoBoard[i][(maxBingoBoard - 1 - i)]);
            if (imgButton2.isEnabled()) {
                isCurrentDiagonalAchieved = false;
                break;
            }
        }
        if (isCurrentDiagonalAchieved) {
            nrOfRightToLeftDiagonalsDone++;
            // if user achieved the diagonal, mark it as 'WIN'
            for (int i = 0; i < maxBingoBoard; i++) {
                ImageButton imgButton = (ImageButton) findViewById(bingoBoard[i][maxBingoBoard - 1 - i]);
                String fnm = "ic_win";
                String PACKAGE_NAME = getApplicationContext().getPackageName();
                int imgId = getResources().getIdentifier(PACKAGE_NAME + ":drawable/" + fnm, null, null);
                imgButton.setImageResource(imgId);
            }
        }

        return nrOfRightToLeftDiagonalsDone;
    }

    /**
     * Adds up all completed lines, e.g. two columns plus one row is 3, which wins when rowsToWin
     * is 3. The centre cell can count toward four lines at once. Plays the winning sound when
     * sound is on.
     */
    private boolean checkWinStatus() {
        int nrOfSectionsDone = 0;
        nrOfSectionsDone += countColumnsDone();
        nrOfSectionsDone += countRowsDone();
        nrOfSectionsDone += countLeftToRightDiagonal();
        nrOfSectionsDone += countRightToLeftDiagonal();

        boolean won = false;
        if (nrOfSectionsDone >= rowsToWin) {
            won = true;
        }

        if (won && BingoActivity.soundOn) {
            String filePath = "raw/winningsound.mp3";
            audioPlayer(filePath, R.raw.winningsound);
        }

        return won;
    }
    /**
     * Outgoing messages kept for Re-sync; initLayout creates it.
     */
    ArrayList<String> myMessageQueue;
    /**
     * Open sender sockets, so they can be closed from another thread.
     */
    List<Socket> senderSocketStack;

    /**
     * Acts only when the current player's listed address is this device's own, or when replaying a
     * remote or AI press. It disables and blanks the button, then either announces a win or
     * reports any newly completed lines, forwards the press, and on the host advances the turn.
     */
    private void processImageClicked(View view, boolean isSimulatedGame) {
        if (myIPAddressesList.get(currentPlayerIndex).compareTo(BingoActivity.globalIP) == 0 ||
                isSimulatedGame) {
            // Updated only on this device's own turn, so replaying someone else's press leaves it
            // unchanged.
            if (myIPAddressesList.get(currentPlayerIndex).compareTo(BingoActivity.globalIP) == 0)
                myPlayerIndex = currentPlayerIndex;

            ImageButton imgButtonPressed = (ImageButton)view;
            int id = imgButtonPressed.getId();

            // A press on a button that is already disabled, such as a repeated message, is not
            // counted again, but the rest of the method still runs.
            if (imgButtonPressed.isEnabled()) {
                imgButtonPressed.setEnabled(false);
                imgButtonPressed.setBackgroundColor(Color.TRANSPARENT);
                numbersPressed++;
            }

            // The ic_0 image replaces the number to show that the cell is taken.
            String fnm = "ic_0";
            String PACKAGE_NAME = getApplicationContext().getPackageName();
            int imgId = getResources().getIdentifier(PACKAGE_NAME + ":drawable/" + fnm, null, null);
            imgButtonPressed.setImageResource(imgId);

            if (checkWinStatus()) {
                //if host, set endgame message, then broadcast
                if (isHost) {
                    // The host announces itself as Player 1, with index 0 in the endGame
                    // broadcast.
                    Toast t = Toast.makeText(getApplicationContext(), "Player 1, " + BingoActivity.name + " had won the game!!!", Toast.LENGTH_LONG);
                    t.show();

                    GridLayout gl = (GridLayout) findViewById(R.id.GameLayout);
                    TextView txtViewPlayerTurn = (TextView) gl.getChildAt(0);
                    txtViewPlayerTurn.setText(txtViewPlayerTurn.getText() + ", WINNER = " + BingoActivity.name);
                    broadCast("endGame:0:" + BingoActivity.name);
                }
                else {
                    try {
                        // The client waits 2 s on the UI thread so the host's listener is back in
                        // accept() before the message arrives.
                        Thread.sleep(2000);// for host to be ready to recv
                        Logger.addRecordToLog("Thread.sleep(2000)//for host to be ready to recv");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    sendMessage(BingoActivity.textHostIP.getText().toString(), BingoActivity.globalIP, BingoActivity.port, "endGame:" + myPlayerIndex + ":" + BingoActivity.name, true, false);
                }
            }
            else {
                // Counts again to spot new lines; checkWinStatus has already repainted them, and
                // repainting again does no harm.
                int nrOfSectionsDone = 0;
                nrOfSectionsDone += countColumnsDone();
                nrOfSectionsDone += countRowsDone();
                nrOfSectionsDone += countLeftToRightDiagonal();
                nrOfSectionsDone += countRightToLeftDiagonal();

                // Only a count above the last announced one is reported; going from 1 to 2 lines
                // sends "achieved:i:name:2" once.
                if (nrOfSectionsDone > rowsAchieved) {
                    rowsAchieved = nrOfSectionsDone;
                    if (isHost) {
                        Logger.addRecordToLog("host achieved status update");
                        toastMQ.add("Player 1, " + BingoActivity.name + " had achieved " + rowsAchieved + " already!");
                        // The toast goes through PreSleepToast so it shows after the sleeps that
                        // follow on the UI thread.
                        PreSleepToast pst = new PreSleepToast();
                        pst.execute();

                        broadCast("achieved:0:" + BingoActivity.name + ":" + rowsAchieved);
                    } else {
                        try {
                            Thread.sleep(2000);// for host to be ready to recv
                            Logger.addRecordToLog("Thread.sleep(2000)//for host to be ready to recv");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        sendMessage(BingoActivity.textHostIP.getText().toString(), BingoActivity.globalIP,
                                BingoActivity.port, "achieved:" + myPlayerIndex + ":" + BingoActivity.name + ":" +
                                        rowsAchieved, true, false);
                    }
                }

                // The host broadcasts "press:id" to every other player and waits 2 s. A client
                // sends only its own taps, so presses replayed from the host are not echoed back.
                if (!isSinglePlayerGame) {
                    if (isHost) {
                        broadCast("press:" + id);
                        try {
                            Thread.sleep(2000);// to allow broadcasting to complete
                            Logger.addRecordToLog("Thread.sleep(2000)//to allow broadcasting to complete");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!isSimulatedGame)//only send press message to socket if it is a real game
                            sendMessage(BingoActivity.textHostIP.getText().toString(), BingoActivity.globalIP,
                                    BingoActivity.port, "press:" + id, true, false);
                    }
                }

                // Only the host advances the turn; updateCurrentPlayerDisplay wraps the index and
                // broadcasts it. A winning press does not reach this point, so the turn does not
                // move.
                if (isHost) {
                    currentPlayerIndex++;
                    updateCurrentPlayerDisplay(false);
                }

                // In single-player mode the AI answers every human press. AI presses arrive as
                // simulated, so they do not call back into simulateSingleGame.
                if (isSinglePlayerGame && !isSimulatedGame)
                    simulateSingleGame();
            }
        }
    }
    /**
     * Lines the AI is credited with; they come from the random draw in simulateSingleGame and are
     * not read from any board.
     */
    int aiRowsAchieved = 0;
    /**
     * The AI has no board of its own. For its first moves it presses a random free number; after
     * that it may first be credited with a line, with odds that grow with the move count. Every
     * result is fed to processMsgFromClient as a client message.
     */
    private void simulateSingleGame() {
        try {
            Thread.sleep(2000);// simulate AI thinking
            Logger.addRecordToLog("Thread.sleep(2000)//simulate AI thinking");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> dataInput = new ArrayList<String>(3);
        if (numbersPressed < 5)
            simulateAIPressButton();
        else {
            int pt = Math.max(aiRowsAchieved - 2, 0);
            // Example: numbersPressed 7 and aiRowsAchieved 0 give pt 0 and (7-5)/5 + 0.1 = 0.5.
            // With numbersPressed 20 and aiRowsAchieved 3, pt is 1 and (20-20+3+2)/5 + 0.25 - 0.05
            // = 1.2, so a line is certain. A value of zero or less means no line this move.
            double winningProbability = ((numbersPressed - ((aiRowsAchieved + 1) * 5) + aiRowsAchieved + pt * 2) / 5.0) + (0.1 * (aiRowsAchieved / 2.0 + 1)) - (0.05 * pt);
            double val = Math.random();
            Logger.addRecordToLog("val:" + val + ", winProb:" + winningProbability);
            // On success the AI either reaches rowsToWin and sends endGame, with no press, or
            // announces its new count and then presses.
            if (val <= winningProbability) {
                aiRowsAchieved++;
                if (aiRowsAchieved >= rowsToWin) {
                    // Builds the [type, source, message] shape that responseRunnable produces, so
                    // AI moves take the same path as a real client's.
                    dataInput.add("client");
                    dataInput.add(gHostIP);
                    dataInput.add("endGame:1:A.I");
                    processMsgFromClient(dataInput);
                }
                else {
                    dataInput.add("client");
                    dataInput.add(gHostIP);
                    dataInput.add("achieved:1:A.I:" + aiRowsAchieved);
                    processMsgFromClient(dataInput);
                    simulateAIPressButton();
                }
            }
            else {
                simulateAIPressButton();
            }
        }
    }

    /**
     * (int)(Math.random()*25+1) yields 1..25, and those values are the button ids, so findViewById
     * returns a board button. Draws repeat until one is still enabled, which relies on at least
     * one free cell remaining.
     */
    private void simulateAIPressButton() {
        ArrayList<String> dataInput = new ArrayList<String>(3);
        dataInput.add("client");
        dataInput.add(gHostIP);

        int rnd = (int)(Math.random() * 25 + 1);
        ImageButton imgButton = (ImageButton) findViewById(rnd);
        while (!imgButton.isEnabled()) {
            rnd = (int)(Math.random() * 25 + 1);
            imgButton = (ImageButton) findViewById(rnd);
        }

        dataInput.add("press:" + rnd);
        processMsgFromClient(dataInput);
    }

    /**
     * Shared by the timer thread and the listener thread; doInBackground sets it, and its finally
     * block and closePage clear it.
     */
    Boolean listening = false;
    /**
     * Created when the Activity is constructed on the UI thread, so everything posted to it runs
     * there.
     */
    Handler handler = new Handler();

    /**
     * Clears the outgoing queue and fills bingoBoard with a random permutation of 1..25. It then
     * adds the turn TextView as child 0, the Re-sync button as child 1 in multiplayer, and finally
     * the 25 image buttons.
     */
    public void initLayout() {
        if (myMessageQueue != null)
            myMessageQueue.clear();
        myMessageQueue = new ArrayList<String>();

        int dimensionSize = 5;
        bingoBoard = new int[dimensionSize][dimensionSize];
        int[] numberArray = new int[25];

        boolean isNumberValid;
        int arrInd = 0;
        for (int i = 0; i < dimensionSize; i++) {
            for (int j = 0; j < dimensionSize; j++) {
                isNumberValid = false;
                // Draws until the value is unused, so later cells take more draws; the last free
                // cell needs 25 draws on average.
                for (int k = 0; !isNumberValid || k == 1000000; k++) {
                    Random r = new Random();
                    numberArray[arrInd] = r.nextInt( 25 ) + 1;
                    boolean isDuplicate = false;
                    for (int pos = 0; pos < arrInd; pos++) {
                        if (numberArray[pos] == numberArray[arrInd])
                            isDuplicate = true;
                    }

                    if (!isDuplicate) {
                        bingoBoard[i][j] = numberArray[arrInd];
                        isNumberValid = true;
                        arrInd++;
                    }
                }
            }
        }

        GridLayout gl = (GridLayout) findViewById(R.id.GameLayout);

        TextView txtViewPlayerTurn = new TextView(gl.getContext());
        txtViewPlayerTurn.setTextSize(15);

        GridLayout.LayoutParams layparams = new GridLayout.LayoutParams();
        // Spans all five columns so the text gets a row to itself.
        layparams.columnSpec = GridLayout.spec(0, dimensionSize);
        txtViewPlayerTurn.setLayoutParams(layparams);
        gl.addView(txtViewPlayerTurn, 0);

        if (!isSinglePlayerGame) {
            buttonResync = new Button(gl.getContext());
            buttonResync.setOnClickListener(buttonResyncOnClickListener);
            buttonResync.setText("Re-sync");
            GridLayout.LayoutParams layparams2 = new GridLayout.LayoutParams();
            layparams2.columnSpec = GridLayout.spec(0, dimensionSize);
            layparams2.setMargins(1, 1, 1, 1);

            buttonResync.setLayoutParams(layparams2);
            gl.addView(buttonResync, 1);

            // Seven rows: the turn text, Re-sync and five board rows; single-player mode has no
            // Re-sync and uses six.
            gl.setRowCount(7);
        }
        else
            gl.setRowCount(6);
        gl.setScrollContainer(true);


        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        for (int i = 0; i < 25; i++) {
            // i/5 picks the first index and i%5 the second, e.g. i = 7 reads bingoBoard[1][2].
            int val = bingoBoard[i / dimensionSize][i % dimensionSize];
            String fnm = "ic_" + val;
            String PACKAGE_NAME = getApplicationContext().getPackageName();
            // The drawable for number N is named ic_N.
            int imgId = getResources().getIdentifier(PACKAGE_NAME + ":drawable/" + fnm, null, null);

            ImageButton imageButton = new ImageButton(gl.getContext());
            imageButton.setImageResource(imgId);
            // The board number becomes the view id that the count methods,
            // simulatePressImageButton and simulateAIPressButton look up.
            imageButton.setId(val);
            imageButton.setOnClickListener(imageButtonOnClickListener);

            gl.addView(imageButton);

            GridLayout.LayoutParams params = (GridLayout.LayoutParams)imageButton.getLayoutParams();
            params.columnSpec = GridLayout.spec(0, 1);
            // Each button is one fifth of the screen width and one seventh of its height, leaving
            // two rows' worth of height for the header.
            params.width = width / dimensionSize;
            params.height = height / (dimensionSize + 2);

            params.topMargin = 0;
            params.bottomMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;

            imageButton.setScrollContainer(true);
            imageButton.setLayoutParams(params);
        }
    }

    /**
     * Plays the raw resource id through a new MediaPlayer, which frees itself when playback
     * completes. A missing file shows a toast; the other listed errors are ignored.
     */
    public void audioPlayer(String filePath, int id){
        //set up MediaPlayer
        MediaPlayer mp = new MediaPlayer();

        try {
            AssetFileDescriptor afd = getApplicationContext().getResources().openRawResourceFd(id);
            long st = afd.getStartOffset();
            long lth = afd.getLength();
            mp.setDataSource(afd.getFileDescriptor(), st, lth);
            afd.close();
            mp.prepare();
            mp.start();
        } catch (FileNotFoundException fnfe) {
            Toast.makeText(getBaseContext(), fnfe.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {

        }

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                     @Override
                                     public void onPrepared(MediaPlayer mp) {
                                         mp.start();
                                     }
                                 }
        );
    }

    /**
     * Wraps the index past the last player back to 0; with 3 players, index 3 becomes 0. It then
     * shows whose turn it is; a multiplayer host broadcasts the index, and every device shows a
     * turn toast.
     */
    private void updateCurrentPlayerDisplay(boolean isReset) {
        if (currentPlayerIndex == myIPAddressesList.size()) {
            currentPlayerIndex = 0;
        }

        GridLayout gl = (GridLayout) findViewById(R.id.GameLayout);
        TextView txtViewPlayerTurn = (TextView)gl.getChildAt(0);

        txtViewPlayerTurn.setText("Current player: P" + (currentPlayerIndex + 1) + ", " +
                myIPAddressesList.get(currentPlayerIndex) + ", " + myNameList.get(currentPlayerIndex) +
                "\nMove nr:" + numbersPressed + ", Get " + rowsToWin + " lines to win");

        if (isHost && !isSinglePlayerGame) {
            // The first broadcast after setup waits 500 ms on the UI thread, or 1000 ms in server
            // mode.
            if (isReset) {
                // wait longer before the first broadcast, more so in server mode
                int msecSleepTime = 500;
                try {
                    if (isServerMode)
                        msecSleepTime = 1000;
                    Thread.sleep(msecSleepTime);
                } catch (Exception e) {
                    Logger.addRecordToLog(e.toString());
                }
            }
            broadCast("currentPlayerIndex:" + currentPlayerIndex);
        }

        // check this player's IP, compare with own IP, show Toast
        if (myIPAddressesList.get(currentPlayerIndex).compareTo(BingoActivity.globalIP) == 0) {
            Toast t = Toast.makeText(getApplicationContext(), "Your turn now! Press your number!", Toast.LENGTH_SHORT);
            t.show();
        }
        else {
            Toast t = Toast.makeText(getApplicationContext(), "Player " + (currentPlayerIndex + 1) + ":" + myNameList.get(currentPlayerIndex) + "'s turn!", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * hostMessage is [type, source, message]. Messages containing ':' carry an integer second
     * field: "currentPlayerIndex:N", "press:N", "achieved:i:name:count" and "endGame:i:name".
     * "startGame" and "stopGame" come without one.
     */
    public void processMsgFromHost(ArrayList<String> hostMessage) {
        if (hostMessage.get(2).split(":").length > 1) {//if message contains ":", execute this
            String firstArgument = hostMessage.get(2).split(":")[0];
            // A non-numeric field throws here; responseRunnable catches it and only logs it.
            int secondArgument = Integer.parseInt(hostMessage.get(2).split(":")[1]);

            if (firstArgument.compareTo("currentPlayerIndex") == 0) {
                currentPlayerIndex = secondArgument;
                updateCurrentPlayerDisplay(false);
                // A new turn re-enables taps on this device.
                buttonPressed = false;
            }
            else if (firstArgument.compareTo("press") == 0) {
                // Replays another player's press as simulated. On a client that press is neither
                // sent back nor advances the turn.
                simulatePressImageButton(secondArgument);
            }
            else if (firstArgument.compareTo("achieved") == 0) {
                Logger.addRecordToLog("process achieved status update from broadcast");
                toastMQ.add("Player " + (secondArgument + 1) + ", " + hostMessage.get(2).split(":")[2] + " had achieved " + hostMessage.get(2).split(":")[3] + " already!");
                PreSleepToast pst = new PreSleepToast();
                pst.execute();
            }
            else if (firstArgument.compareTo("endGame") == 0) {
                buttonPressed = true;
                // The losing sound plays only when the winner's listed address is not this
                // device's.
                if (BingoActivity.soundOn && myIPAddressesList.get(secondArgument).compareTo(BingoActivity.globalIP) != 0) {
                    String filePath = "raw/losingsound.mp3";
                    audioPlayer(filePath, R.raw.losingsound);
                }
                Toast t = Toast.makeText(getApplicationContext(), "Player " + (secondArgument + 1) + ", " + hostMessage.get(2).split(":")[2] + " had won the game!!!", Toast.LENGTH_LONG);
                t.show();

                GridLayout gl = (GridLayout) findViewById(R.id.GameLayout);
                TextView txtViewPlayerTurn = (TextView) gl.getChildAt(0);
                txtViewPlayerTurn.setText(txtViewPlayerTurn.getText() + ", WINNER = " + hostMessage.get(2).split(":")[2]);
            }

        }
        else if (hostMessage.get(2).compareTo("startGame") == 0) {
            // Closes the sockets and starts a fresh GameActivity with a new board.
            closePage();
            closeListenerSocket();

            Toast t = Toast.makeText(getApplicationContext(), "Host restarted game!", Toast.LENGTH_LONG);
            t.show();
            Intent myIntent1 = new Intent(this, GameActivity.class);
            startActivity(myIntent1);
            finish();
        }
        else if (hostMessage.get(2).compareTo("stopGame") == 0) {
            closePage();
            closeListenerSocket();

            BingoActivity.isSinglePlayerGame = false;
            Intent myIntent1 = new Intent(this, BingoActivity.class);
            startActivity(myIntent1);
            finish();
        }
    }

    /**
     * Runs on the host for client and AI messages. It clears buttonPressed first, so the host can
     * tap again after any client message.
     */
    public void processMsgFromClient(ArrayList<String> clientMessage) {
        buttonPressed = false;
        if (clientMessage.get(2).split(":").length > 1) {//if message contains ":", execute this
            String firstArgument = clientMessage.get(2).split(":")[0];
            int secondArgument = 0;
            try {
                // If parsing fails, the index stays 0.
                secondArgument = Integer.parseInt(clientMessage.get(2).split(":")[1]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A press counts only when it comes from the address of the player whose turn it is.
            // It is replayed as simulated, and processImageClicked then broadcasts it and advances
            // the turn.
            if (firstArgument.compareTo("press") == 0 && clientMessage.get(1).compareTo(myIPAddressesList.get(currentPlayerIndex)) == 0) {
                simulatePressImageButton(secondArgument);
            }
            else if (firstArgument.compareTo("achieved") == 0) {
                Logger.addRecordToLog("client achieved status update");
                toastMQ.add("Player " + (secondArgument + 1) + ", " + clientMessage.get(2).split(":")[2] + " had achieved " + clientMessage.get(2).split(":")[3] + " already!");

                PreSleepToast pst = new PreSleepToast();
                pst.execute();

                // The host relays the achievement to every other player.
                if (!isSinglePlayerGame)
                    broadCast("achieved:" + secondArgument + ":" + clientMessage.get(2).split(":")[2] + ":" + clientMessage.get(2).split(":")[3]);
            }
            else if (firstArgument.compareTo("endGame") == 0) {
                buttonPressed = true;
                // The host plays the losing sound on any client's or the AI's win.
                if (BingoActivity.soundOn) {
                    String filePath = "raw/losingsound.mp3";
                    audioPlayer(filePath, R.raw.losingsound);
                }
                Toast t = Toast.makeText(getApplicationContext(), "Player " + (secondArgument + 1) + ", " + clientMessage.get(2).split(":")[2] + " had won the game!!!", Toast.LENGTH_LONG);
                t.show();

                GridLayout gl = (GridLayout) findViewById(R.id.GameLayout);
                TextView txtViewPlayerTurn = (TextView) gl.getChildAt(0);
                txtViewPlayerTurn.setText(txtViewPlayerTurn.getText() + ", WINNER = " + clientMessage.get(2).split(":")[2]);

                if (!isSinglePlayerGame)
                    broadCast("endGame:" + secondArgument + ":" + clientMessage.get(2).split(":")[2]);
            }
        }
    }

    public void executeJobProgress() {
        Logger.addRecordToLog("executing sent job progress!");
        handler.post(jobProgressRunnable);
    }

    /**
     * Static count of sends started but not yet finished, shared by all instances; sendMessage
     * adds one and jobProgressRunnable takes one away.
     */
    static int nrOfMessagesToSend = 0;
    int maxNrOfMessagesToSend = 255;

    SenderSocket senderSocket;
    /**
     * Records the message for Re-sync unless it is a resend, and wraps it as type~source~message;
     * a host sending "press:7" from S sends "host~S~press:7". Bulk sends get their own
     * three-thread pool, and the others use the shared AsyncTask pool.
     */
    public void sendMessage(String destination, String source, int port, String message, boolean isBulkSend, boolean isResend) {
        if (!isResend) {
            myMessageQueue.add(destination + "@" + source + "@" + port + "@" + message);
        }

        synchronized (GameActivity.class) { nrOfMessagesToSend++; }
        String type = "host";
        if (!isHost) type = "client";
        String msg = type + "~" + source + "~" + message;

        try {
            senderSocket = new SenderSocket(destination, port, msg);

            // The wait happens only off the UI thread. jobProgressRunnable, the only thing that
            // lowers the count, runs on the UI thread, so waiting there would never end.
            while (nrOfMessagesToSend >= maxNrOfMessagesToSend && Looper.myLooper() != handler.getLooper()) {
                Thread.sleep(1000);// wait 1000 ms for sending queue to drop
                Logger.addRecordToLog("Thread.sleep(1000)//wait 1000 ms for sending queue to drop");
                Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend + ", maxNrOfMessagesToSend: " + maxNrOfMessagesToSend);
            }

            if (isBulkSend) {
                ExecutorService executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(300));
                senderSocket.executeOnExecutor(executor);
                // shutdown() lets the task already submitted finish, after which the pool's
                // threads end.
                executor.shutdown();
            }
            else
                senderSocket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        catch (IOException ex) {
            Logger.addRecordToLog("exception hit: " + ex.getMessage());

            senderSocket.cancel(true);
            if (senderSocket.socket != null) {
                try {
                    senderSocket.socket.close();
                }
                catch (IOException e) {
                    Logger.addRecordToLog("2nd layer exception hit: " + e.getMessage());
                }
            }
        }
        catch (Exception e) {
            Logger.addRecordToLog(e.toString());
        }
    }

    /**
     * Sends to every listed address except gHostIP. Each send is a bulk send with its own small
     * pool.
     */
    private void broadCast(String message) {
        Logger.addRecordToLog("broadcasting message: " + message + ", to " + myIPAddressesList.size() + " clients");
        for (int i = 0; i < myIPAddressesList.size(); i++) {
            // do not broadcast back to the host ip address
            if (myIPAddressesList.get(i).compareTo(gHostIP) != 0) {
                sendMessage(myIPAddressesList.get(i), gHostIP, BingoActivity.port, message, true, false);
            }
        }
    }

    /**
     * Cancels the listener task, the timer task and the timer, clears listening, then cancels the
     * last SenderSocket and closes every registered sender socket. The bound serverSocket is left
     * for closeListenerSocket.
     */
    public void closePage() {
        try {
            System.gc();
            if (serverListener != null) {
                serverListener.cancel(true);
            }

            if (timerRunnableListener != null)
                timerRunnableListener.cancel();
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            textRecvIn = "";
            listening = false;

            if (senderSocket != null) {

                senderSocket.cancel(true);
                // Closing a socket here makes a sender blocked on it fail; that sender's finally
                // block finds the list empty and skips its own close.
                while (senderSocketStack.size() > 0) {
                    Socket s = senderSocketStack.get(0);
                    if (s != null)
                        s.close();
                    senderSocketStack.remove(0);
                }
            }
        }
        catch (Exception ex) {
            Logger.addRecordToLog(ex.toString());
        }
    }

    /**
     * In server mode it closes the sender sockets. Otherwise it closes the bound serverSocket,
     * which frees the port and makes a blocked accept() throw.
     */
    public void closeListenerSocket() {
        try {
            if (isServerMode) {

                if (senderSocket != null) {
                    senderSocket.cancel(true);
                    while (senderSocketStack.size() > 0) {
                        Socket s = senderSocketStack.get(0);
                        if (s != null)
                            s.close();
                        senderSocketStack.remove(0);
                    }
                }
            }
            else {
                if (serverListener != null) {
                    if (serverListener.serverSocket != null)
                        serverListener.serverSocket.close();
                }
            }
        }
        catch (Exception ex) {
            Logger.addRecordToLog("error closing listener socket: " + ex.toString());
        }
    }


    /**
     * Runs on the UI thread and takes one message from the front of stackResponse. It splits the
     * message on '~' into type, source and message, and dispatches by sender type and this
     * device's role; host messages on the host and client messages on a client are ignored.
     */
    private Runnable responseRunnable = new Runnable() {
        public void run() {
            try {
                Logger.addRecordToLog("runnable executed, stack size: " + stackResponse.size());
                if (stackResponse.size() > 0) {
                    String serverIncomingMessage = stackResponse.get(0);
                    stackResponse.remove(0);
                    StringTokenizer st = new StringTokenizer(serverIncomingMessage, "~");

                    ArrayList<String> messageReceivedList = new ArrayList<String>();
                    Logger.addRecordToLog("tokenizer size: " + st.countTokens());
                    //iterate through tokens
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        messageReceivedList.add(token);
                    }


                    String hostOrClient = messageReceivedList.get(0);

                    if (hostOrClient.compareTo("host") == 0 && !isHost)//message from host, not myself
                        processMsgFromHost(messageReceivedList);
                    else if (hostOrClient.compareTo("client") == 0 && isHost)//message from a client
                        processMsgFromClient(messageReceivedList);
                }
            }
            catch (Exception ex) {
                Logger.addRecordToLog(ex.toString());
            }
        }
    };

    String textRecvIn = "";

    /**
     * Uses the same cleanup as the back-button path and destroys the banner before the Activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        closePage();
        closeListenerSocket();
        if (banner != null) {
            banner.destroy();
        }
        super.onDestroy();
    }

    TappxBanner banner;
    TappxInterstitial tappxInterstitial;

    /**
     * Finds the banner in the layout inflated by initGame, attaches a listener that only logs, and
     * sets a 45 s refresh; a missing view is just logged.
     */
    public void createBanner() {
        try {
            banner = (TappxBanner) findViewById(R.id.tappx_banner);
            if (banner != null) {
                banner.setListener(new TappxBannerListener() {
                    @Override
                    public void onBannerLoaded(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerLoaded");
                    }

                    @Override
                    public void onBannerLoadFailed(TappxBanner tappxBanner, TappxAdError tappxAdError) {
                        Logger.addRecordToLog("Tappx: onBannerLoadFailed " + tappxAdError);
                    }

                    @Override
                    public void onBannerClicked(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerClicked");
                    }

                    @Override
                    public void onBannerExpanded(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerExpanded");
                    }

                    @Override
                    public void onBannerCollapsed(TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerCollapsed");
                    }

                });
                banner.setRefreshTimeSeconds(45);
                Logger.addRecordToLog("finished setting banner");
            } else {
                Logger.addRecordToLog("banner null");
            }
        }
        catch (Exception ex) {
            Logger.addRecordToLog("Stupid Tappx error:" + ex.toString());
        }
    }

}
