/*
 * Runs the bingo lobby screen, where a host gathers joining players before a game starts, either
 * over direct sockets between devices or through a relay server when server mode is selected. On
 * start, initWaitingPlayersActivity reads its settings from BingoActivity, seeds the host's own
 * entry or sends a client ping, and schedules a timer task. That task either keeps a
 * ServerListener accepting one connection at a time or, in server mode, polls the relay for queued
 * messages. Every received text is pushed onto stackResponse and handled on the main thread by
 * responseRunnable, which routes it by its role prefix. Outgoing texts go through sendMessage,
 * which wraps them and hands them to a SenderSocket task, and startGame copies the player lists to
 * static fields before opening GameActivity.
 */
package main.java.bingoapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Host and client run the same activity; isHost, decided from BingoActivity.textYourIP, selects
 * which branch of each handler applies.
 */
public class WaitingPlayersActivity extends FragmentActivity {

    boolean isSinglePlayerGame = false;

    ArrayList<String> hosts;
    /**
     * Synchronized FIFO of raw received texts: the listener and sender background threads append
     * to it, and each responseRunnable post on the main thread removes one entry from the front.
     */
    List<String> stackResponse;
    ArrayList<String> playerEntries;
    /**
     * Index-aligned with myNameList: position 0 is the host and later positions are clients in
     * join order. broadCast walks this list and startGame copies it into staticIPList.
     */
    ArrayList<String> myIPAddressesList;
    ArrayList<String> myNameList;
    /**
     * Static so the copied player lists outlive this activity after startGame calls finish().
     */
    static ArrayList<String> staticIPList;
    static ArrayList<String> staticNameList;
    ArrayAdapter adapter;
    SenderSocket senderSocket;
    ServerListener serverListener;
    /**
     * Each entry is "destination@source@port@message", the same arguments an earlier sendMessage
     * received, so the resync button can replay them all.
     */
    ArrayList<String> myMessageQueue;
    /**
     * Sockets of sends still in progress; closePage and closeListenerSocket close whatever is left
     * here.
     */
    List<Socket> senderSocketStack;

    Timer timer;
    TimerRunnableListener timerRunnableListener;
    Button buttonStartGame;
    Button buttonResync;
    ListView listViewPlayers;

    TappxBanner banner;

    //Global Var
    private String globalIP;
    private Boolean isHost;
    String gHostIP;
    /**
     * Relay endpoint used for every send when isServerMode is true; SenderSocket redirects to it
     * regardless of the destination passed in.
     */
    String serverModeAddress = "game-relay.example";
    int serverModePort = 88;
    public boolean isServerMode;

    String textRecvIn = "";
    /**
     * True while a ServerListener attempt is between accept and cleanup; the timer checks it
     * before starting another listen.
     */
    Boolean listening = false;

    /**
     * Created during field initialisation, which happens on the main thread, so posts run on the
     * main looper where views and the adapter may be touched.
     */
    Handler handler = new Handler();

    /**
     * Static count of sends started but not yet finished, shared by all instances. sendMessage
     * increments it and waits while it reaches maxNrOfMessagesToSend; progressRunnable decrements
     * it.
     */
    static int nrOfMessagesToSend = 0;
    int maxNrOfMessagesToSend = 255;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Initialising in onStart rather than onCreate means every return to this screen rebuilds
        // the layout, the lists and the timer.
        initWaitingPlayersActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the lobby: listening and sending stop first, then in server mode the relay
        // is told this host is gone. Returning true only for the back key reports every other key
        // as unhandled.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            closePage();
            if(isServerMode){
                Logger.addRecordToLog("running server mode, sending Stop Hosting");
                sendMessage(serverModeAddress,BingoActivity.globalIP,serverModePort, "StopHosting:" + BingoActivity.name,false);
            }
            super.onKeyDown(keyCode, event);
        }
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK;

    }

    @Override
    public void onStop()
    {
        // Runs when the screen is no longer visible, including after startGame's finish(), so the
        // listening port and any open sender sockets are released.
        closePage();
        closeListenerSocket();
        if(isServerMode){
            Logger.addRecordToLog("running server mode, sending Stop Hosting");
            sendMessage(serverModeAddress,BingoActivity.globalIP,serverModePort, "StopHosting:" + BingoActivity.name,false);
        }
        super.onStop();
    }

    public void initWaitingPlayersActivity(){
        try{
            // Clears the old queue before replacing it, so replays queued during an earlier visit
            // are not repeated by resync.
            if(myMessageQueue != null){
                myMessageQueue.clear();
            }
            myMessageQueue = new ArrayList<String>();
            globalIP = BingoActivity.globalIP;
            isServerMode = BingoActivity.isServerModeSelected;
            // Synchronized wrappers because background threads add entries while the main thread
            // removes them.
            stackResponse = Collections.synchronizedList(new ArrayList<String>());
            senderSocketStack = Collections.synchronizedList(new ArrayList<Socket>());
            isSinglePlayerGame = BingoActivity.isSinglePlayerGame;
            setContentView(R.layout.activity_waiting_players);
            createBanner();

            //Listener that starts a new activity for the game
            buttonStartGame = (Button) findViewById(R.id.buttonStartGame);
            // Hidden until a client's ping is processed; processMsgFromClient makes it visible, so
            // the host cannot start an empty game.
            buttonStartGame.setVisibility(View.INVISIBLE);

            buttonStartGame.setOnClickListener(buttonStartGameOnClickListener);

            buttonResync = (Button) findViewById(R.id.buttonResync);

            buttonResync.setOnClickListener(buttonResyncOnClickListener);

            TextView tvPort = (TextView)findViewById(R.id.textViewPort);
            if(!isServerMode) {
                tvPort.setText("Port: "+ Integer.toString(BingoActivity.port));
            }else{
                tvPort.setText("Port: "+ Integer.toString(serverModePort));
            }

            //The following code will add the yourIP string recovered from the previous activity to the IP list
            //This code block will be used only if the user is the host

            isHost = (BingoActivity.textYourIP != null && BingoActivity.textYourIP.length() > 0) ;

            //This is the string list that holds the entries in the list view. It will be updated when a the host receives a
            //a message from a client
            playerEntries = new ArrayList<String>();
            if(isHost) {
                gHostIP = BingoActivity.textYourIP.getText().toString();
                BingoActivity.globalIP = gHostIP;
                // This "host player,\nP1:ip:name" shape is what clients parse after the host
                // broadcasts playerEntries.toString(), so the P-numbering and separators must stay
                // in step with processMsgFromHost.
                playerEntries.add("host player,\nP1:" + gHostIP + ":"+ BingoActivity.name);

                //playerEntries will be used to generate the list view entries
                myIPAddressesList = new ArrayList<String>();
                myNameList = new ArrayList<String>();

                //This list will hold the IP addresses of all the clients
                myIPAddressesList.add(gHostIP);
                myNameList.add(BingoActivity.name);
                // Single-player puts the host IP in twice, with "A.I" as the second name, and
                // starts at once, skipping all networking and the timer.
                if(isSinglePlayerGame){
                    myIPAddressesList.add(gHostIP);
                    myNameList.add("A.I");
                    startGame(BingoActivity.rowsToWin);
                }else if(isServerMode){
                    Logger.addRecordToLog("running server mode, sending I am Host");
                    // In server mode the relay is told this device hosts; clients are then learned
                    // through the GetMessages polling.
                    sendMessage(serverModeAddress,BingoActivity.globalIP,serverModePort, "IamHost:" + BingoActivity.name,false);
                }
            }else if(!isSinglePlayerGame)
            {
                //notify the host by sending it a message with your ip
                myIPAddressesList = new ArrayList<String>();
                myNameList = new ArrayList<String>();
                // A client starts with only the host IP; the list is replaced when the host's
                // broadcast arrives.
                myIPAddressesList.add(BingoActivity.textHostIP.getText().toString());
                playerEntries.add("connecting host...");
                sendMessage(BingoActivity.textHostIP.getText().toString(), BingoActivity.globalIP, BingoActivity.port, "ping:" + BingoActivity.name, false);
                // Recorded in the same "@"-separated form the resync button parses, so the ping
                // can be resent if the host was not listening yet.
                myMessageQueue.add(BingoActivity.textHostIP.getText().toString() + "@" + BingoActivity.globalIP + "@" + BingoActivity.port + "@" + "ping:" + BingoActivity.name);

            }else{
                // Reached when no local IP is shown but single-player was chosen; no game is
                // started and the lobby stays empty.
                Toast t = Toast.makeText(getApplicationContext(), "You need to enable Wi-Fi at minimum to play",
                        Toast.LENGTH_LONG);
                t.show();
            }

            if(!isSinglePlayerGame) {
                //Creating the array adapter which will take the string list containing the rows list
                //displayed in the list view
                adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, playerEntries);

                //setting the array adapter to the ListView
                listViewPlayers = (ListView) findViewById(R.id.listViewPlayers);
                listViewPlayers.setAdapter(adapter);

                timer = new Timer();
                timerRunnableListener = new TimerRunnableListener();
                // Server mode polls the relay every 300 ms, while direct mode re-checks the
                // listener every 500 ms; only direct mode creates a ServerListener because the
                // relay delivers messages on the polling connection instead.
                int delay = 300;
                if(!isServerMode) {
                    delay = 500;
                    try {
                        serverListener = new ServerListener(BingoActivity.port);
                    }catch(IOException ex){
                        Logger.addRecordToLog("Unable to start server listener: " + ex.toString());
                    }
                }

                // First run is immediate (delay 0), then repeats at the chosen period on the
                // Timer's own thread.
                timer.schedule(timerRunnableListener, 0, delay);
                Logger.addRecordToLog("timer.schedule(timerRunnableListener, 0, " + delay + ")");


            }
        }catch(Exception ex){
            Logger.addRecordToLog("Error on initWaitingPlayersActivity level: " + ex.getMessage());
        }
    }

    View.OnClickListener buttonStartGameOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(v instanceof Button)
            {
                Button b = (Button) v;
                if (b.getId() == R.id.buttonStartGame) {
                    // Disabling the button stops a second tap from broadcasting startGame again
                    // while this handler waits.
                    b.setEnabled(false);
                    b.setClickable(false);
                }
            }
            // Every client receives "startGame:N"; processMsgFromHost parses N as rowsToWin.
            broadCast("startGame:"+ BingoActivity.rowsToWin);

            try
            {
                Thread.sleep(2000);//to allow broadcasting to complete
                Logger.addRecordToLog("Thread.sleep(2000)//to allow broadcasting to complete");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // Started only after the wait because startGame closes the listener and finishes this
            // activity.
            startGame(BingoActivity.rowsToWin);
        }
    };


    View.OnClickListener buttonResyncOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            for (int i = 0; i < myMessageQueue.size(); i++) {
                StringTokenizer myTokens = new StringTokenizer(myMessageQueue.get(i),"@" );
                ArrayList<String> tokens = new ArrayList<String>();
                while(myTokens.hasMoreTokens()){
                    String temp =  myTokens.nextToken();
                    tokens.add(temp);
                }
                //0 IP destination
                //1 IP source
                //2 port
                //3 message
                sendMessage(tokens.get(0),tokens.get(1), Integer.parseInt(tokens.get(2)),tokens.get(3),true);
            }
        }
    };

    public void startGame(int rowsToWin){

            // A client stores the rowsToWin it received from the host; the host passes its own
            // BingoActivity value, so storing it again is not needed.
            if (!isHost) {
                BingoActivity.rowsToWin = rowsToWin;
                try {
                    Thread.sleep(1000);//to wait for host
                    Logger.addRecordToLog("Thread.sleep(1000)//to wait for host");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        //backup IP list
        if(myIPAddressesList.size() > 0 ) {
            staticIPList = new ArrayList<String>();
            for (int i = 0; i < myIPAddressesList.size(); i++) {
                staticIPList.add(myIPAddressesList.get(i));
            }
        }
        //backup name list
        if(myNameList.size()> 0 ) {
            staticNameList = new ArrayList<String>();
            for (int i = 0; i < myNameList.size(); i++) {
                staticNameList.add(myNameList.get(i));
            }
        }
        // Server mode has no ServerSocket, so closePage cancels the polling timer here; in direct
        // mode closeListenerSocket frees the port and onStop later runs closePage after finish().
        if(!isSinglePlayerGame) {
            if(isServerMode){
                closePage();
            }
            closeListenerSocket();
        }
        Intent myIntent1 = new Intent(this, GameActivity.class);
        startActivity(myIntent1);
        finish();
    }

    /**
     * Runs on the Timer thread, so its sends and listens never block the UI thread.
     */
    public class TimerRunnableListener extends TimerTask {
        public void run() {
            try {
                if (isServerMode && !isSinglePlayerGame) {
                    Thread.sleep(1000);
                    // Bulk send so each poll gets its own executor; replies carrying messages are
                    // fed into stackResponse by SenderSocket.
                    sendMessage(serverModeAddress, BingoActivity.globalIP, serverModePort, "GetMessages",true);
                } else if (!listening && serverListener != null) {
                    // An AsyncTask instance can be executed only once, so after the first run
                    // finishes, later listens call doInBackground directly on this timer thread;
                    // execute() is used only while the task is still pending.
                    if (serverListener.getStatus() == AsyncTask.Status.FINISHED) {
                        Logger.addRecordToLog("timer setting serverListener.doInBackground()");
                        serverListener.doInBackground();
                    } else if (serverListener.getStatus() != AsyncTask.Status.RUNNING) {
                        Logger.addRecordToLog("timer setting serverListener.execute()");
                        serverListener.execute();
                    }
                }
            }catch(Exception ex){
                Logger.addRecordToLog(ex.toString());
            }
        }
    }

    /**
     * Accepts one incoming connection per call and reads a single message from it, retrying up to
     * three times on failure.
     */
    public class ServerListener extends AsyncTask<Void, byte[], Boolean> {
        private ServerSocket serverSocket;
        private int port;

        public ServerListener(int portIn) throws IOException {

            port = portIn;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.addRecordToLog("listening: " + listening + ", cancelled?: " + this.isCancelled());
            Boolean success = false;
            int trials = 0;
            int retry = 3;
            // Skipped entirely when another attempt is already listening or the task was cancelled
            // by closePage, returning false.
            if(!listening && !this.isCancelled()) {

                Socket socket = null;
                DataInputStream dataInputStream = null;
                DataOutputStream dataOutputStream = null;

                while (!success && trials < retry) {
                    try {
                        listening = true;
                        try {
                            // Looper.prepare throws when the thread already has a looper, which
                            // happens on every repeat call from the same timer thread; catching it
                            // lets the listen continue.
                            Looper.prepare(); //For Preparing Message Pool for the child Thread
                        }catch(RuntimeException ex){
                            Logger.addRecordToLog("runtime exception: " + ex.getMessage());
                            ex.printStackTrace();
                        }
                        // The ServerSocket is created once and kept across calls so the port stays
                        // bound between accepts; closeListenerSocket closes it, which also makes a
                        // blocked accept() throw and end the attempt.
                        if(serverSocket == null) {
                            serverSocket = new ServerSocket(port);
                            serverSocket.setReuseAddress(true);
                        }
                        socket = serverSocket.accept();

                        dataInputStream = new DataInputStream(
                                socket.getInputStream());
                        dataOutputStream = new DataOutputStream(
                                socket.getOutputStream());
                        //Sending ack response
                        dataOutputStream.writeUTF("acknowledged by:" + globalIP);
                        Logger.addRecordToLog("acknowledged by:" + globalIP);
                        dataOutputStream.flush();
                        String read_data = dataInputStream.readUTF();
                        stackResponse.add(read_data);
                        Logger.addRecordToLog("read data:" + read_data);
                        // Processing is handed to the main thread because responseRunnable changes
                        // the adapter and may start an activity.
                        handler.post(responseRunnable);
                        Logger.addRecordToLog("runnable posted");
                        success = true;
                    } catch (IOException ex) {

                        try {
                            Thread.sleep(500);//for port to be freed
                            Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.addRecordToLog(ex.getMessage());
                        Logger.addRecordToLog("Failed to host, port used by other applications");
                        success = false;

                        // Any failure, including a port already in use, counts as one of the three
                        // tries after a 500 ms pause.
                        trials++;
                    } catch (Exception ex) {
                        try {
                            Thread.sleep(500);//for port to be freed
                            Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.addRecordToLog(ex.toString());
                        success = false;

                        trials++;
                    } finally {
                        Logger.addRecordToLog("run finally block for: " + this.getClass().getName());
                        if (socket != null) {
                            try {
                                socket.close();
                                Logger.addRecordToLog("Listener's socket closed");
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("Listener's socket closing attempt error:" + e.getMessage());
                            }
                        }

                        if (dataInputStream != null) {
                            try {
                                dataInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("dataInputStream closing attempt error:" + e.getMessage());
                            }catch(Exception e){
                                Logger.addRecordToLog(e.toString());
                            }
                        }

                        if (dataOutputStream != null) {

                            try {
                                dataOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.addRecordToLog("dataOutputStream closing attempt error:" + e.getMessage());
                            }catch(Exception e){
                                Logger.addRecordToLog(e.toString());
                            }
                        }
                        // Reset in finally so the timer can start the next listen whether or not
                        // this attempt succeeded.
                        listening = false;
                    }
                }
            }
            // False when the attempt was skipped or all three tries failed; the timer ignores the
            // value either way.
            return success;
        }
    }

    private Runnable responseRunnable = new Runnable() {
        public void run() {
            try {
                Logger.addRecordToLog("runnable executed, stack size: " + stackResponse.size());
                // Each post consumes one entry, and SenderSocket posts once per entry it adds, so
                // posts and entries stay matched.
                if(stackResponse.size() > 0) {
                    String textToProcess = stackResponse.get(0);
                    stackResponse.remove(0);

                    StringTokenizer myTokens = new StringTokenizer(textToProcess, "~");
                    ArrayList<String> tokens = new ArrayList<String>();
                    Logger.addRecordToLog("tokenizer size: " + myTokens.countTokens());
                    while (myTokens.hasMoreTokens()) {
                        String temp = myTokens.nextToken();
                        tokens.add(temp);
                    }
                    //0 host or client
                    //1 IP source
                    //2 message
                    String hostOrClient = tokens.get(0);

                    // Only messages from the opposite role are handled; a device receiving its own
                    // role's messages drops them silently.
                    if(hostOrClient.compareTo("host")==0 && !isHost) {
                        processMsgFromHost(tokens);

                    } else if(hostOrClient.compareTo("client")==0 && isHost) {
                        processMsgFromClient(tokens);
                    }

                }
            }
            catch (Exception ex){
                Logger.addRecordToLog(ex.toString());
            }
        }
    };

    public void processMsgFromHost(ArrayList<String> tokens){
        Logger.addRecordToLog("processing messages received from host!");
        // Payload "startGame:3" starts the game with rowsToWin 3; anything else is taken as the
        // host's player list.
        if(tokens.get(2).split(":")[0].compareTo("startGame")==0)
        {
            Logger.addRecordToLog("starting game!");
            int rowsToWin = Integer.parseInt(tokens.get(2).split(":")[1]);
            startGame(rowsToWin);
        }else {
            // Lists are emptied in place rather than replaced because the adapter holds a
            // reference to this same playerEntries object.
            while (playerEntries.size() > 0) {
                playerEntries.remove(0);
            }
            while (myIPAddressesList.size() > 0) {
                myIPAddressesList.remove(0);
            }
            while (myNameList.size() > 0) {
                myNameList.remove(0);
            }
            String inputString = tokens.get(2);
            String[] entriesArray = inputString.substring(inputString.indexOf("[")).split(",");

            for (int i = 1; i < entriesArray.length; i++) {
                String temp = entriesArray[i];
                if (i == entriesArray.length - 1) {
                    temp = entriesArray[i].replace("]", "");
                }
                if(i == 1)
                {
                    playerEntries.add("host player,\n" + temp.trim());
                }else {
                    playerEntries.add(temp.trim());
                }
                temp = temp.replace("P" + i + ":","");
                myIPAddressesList.add(temp.trim().split(":")[0]);
                myNameList.add(temp.trim().split(":")[1]);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void processMsgFromClient(ArrayList<String> tokens){
        Logger.addRecordToLog("processing messages received from client!");
        String requestType = "";
        String value = "";
        // Payloads without a "type:value" shape are ignored; a value containing ":" keeps only its
        // first piece.
        if(tokens.get(2).split(":").length > 1) {
            requestType = tokens.get(2).split(":")[0];
            value = tokens.get(2).split(":")[1];
        }else{
            return;
        }
        if(requestType.compareTo("ping")==0)
        {
            Logger.addRecordToLog("processing connection received from client!");
            //add client IP to list
            if(!myIPAddressesList.contains(tokens.get(1))) {
                // The label number is the row count plus one, e.g. with only the host row present
                // the new client becomes "P2:ip:name", matching the Pi parse on clients.
                playerEntries.add("P" + (playerEntries.size() + 1) + ":" + tokens.get(1) + ":" + value);
                myIPAddressesList.add(tokens.get(1));
                myNameList.add(value);
                adapter.notifyDataSetChanged();
            }

            //send list of connected clients and their IPs
            try {
                Thread.sleep(1000);
                Logger.addRecordToLog("Thread.sleep(1000)//wait for client to start listening");
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // The full list goes to every client, so all of them rebuild their lobby, not just the
            // one that pinged.
            broadCast(playerEntries.toString());
            Toast t = Toast.makeText(getApplicationContext(), "Update sent to:" + playerEntries.toString(),
                    Toast.LENGTH_LONG);
            t.show();
            buttonStartGame.setVisibility(View.VISIBLE);

        }else if(requestType.compareTo("PingHost")==0)
        {
            Logger.addRecordToLog("processing ping received from client!");
            try {
                Thread.sleep(1000);
                Logger.addRecordToLog("Thread.sleep(1000)//wait for client to start listening");
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // For PingHost the value is the client's own IP; the reply "HostResponse:hostIP-name"
            // goes straight back to it and is queued for resync.
            sendMessage(value, gHostIP, BingoActivity.port, "HostResponse:"+ gHostIP+"-"+ BingoActivity.name, false);
            myMessageQueue.add(value + "@" + gHostIP + "@" + BingoActivity.port + "@" + "HostResponse:"+ gHostIP+"-"+ BingoActivity.name);

            Toast t = Toast.makeText(getApplicationContext(), "Response sent to:" + value,
                    Toast.LENGTH_LONG);
            t.show();

        }
    }

    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Synchronizes on the class object, the same lock sendMessage uses to increment,
            // because the counter is static.
            synchronized (WaitingPlayersActivity.class) { nrOfMessagesToSend--; }
            Logger.addRecordToLog("nrOfMessagesToSend: " +nrOfMessagesToSend);
        }
    };

    public void executeJobProgress(){
        Logger.addRecordToLog("executing sent job progress!");
        // Called from SenderSocket's finally block, so the counter drops for every send, whether
        // it succeeded or failed.
        handler.post(progressRunnable);
    }

    /**
     * One-shot sender: connects, writes one message, reads one reply, then closes everything.
     */
    public class SenderSocket extends AsyncTask<Void, byte[], Boolean> {
        private Socket socket;
        private String destination;
        private int port;
        private String message;

        public SenderSocket(String dest, int listenPort, String msg) throws IOException {
            destination = dest;
            port = listenPort;
            message = msg;
        }



        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.addRecordToLog("sending: " + message + ", to destination: " + destination + ", on port: "+port);
            Boolean success = true;
            if(!this.isCancelled()) {
                socket = null;
                DataOutputStream dataOutputStream = null;
                DataInputStream dataInputStream = null;

                try {
                    //change destination IP and port if you are in "service mode" so jobs can be sent to service
                    if(isServerMode)
                    {
                        message = message + "~" + destination;
                        destination = serverModeAddress;
                        port = serverModePort;
                    }
                    socket = new Socket(destination, port);
                    // Tracked so closePage can close the socket while this task is still blocked
                    // in connect or read.
                    senderSocketStack.add(socket);
                    dataOutputStream = new DataOutputStream(
                            socket.getOutputStream());
                    dataInputStream = new DataInputStream(
                            socket.getInputStream());
                    dataOutputStream.writeUTF(message);
                    dataOutputStream.flush();
                    String read_data = dataInputStream.readUTF();
                    // The relay may return several messages joined by "@"; each is queued and
                    // posted separately. In direct mode the reply is only the listener's
                    // acknowledgement and is discarded.
                    if(isServerMode) {
                        StringTokenizer myTokens = new StringTokenizer(read_data, "@");
                        while (myTokens.hasMoreTokens()) {
                            String temp = myTokens.nextToken();
                            stackResponse.add(temp);
                            Logger.addRecordToLog("read data:" + temp);
                            handler.post(responseRunnable);
                            Logger.addRecordToLog("runnable posted");
                        }
                    }
                } catch (UnknownHostException ex) {
                    Logger.addRecordToLog("Unable to find to host!" + ex.toString());
                } catch (ConnectException ex) {
                    Logger.addRecordToLog("Connection refused!" + ex.toString());
                } catch (IOException ex) {
                    Logger.addRecordToLog("Failed to connect to host!" + ex.toString());
                } catch (Exception ex) {
                    Logger.addRecordToLog(ex.toString());
                } finally {
                    Logger.addRecordToLog("run finally block for: " + this.getClass().getName());
                    executeJobProgress();
                    if (socket != null) {
                        try {
                            // Skipped when closePage has already emptied the list, since that
                            // socket was closed there.
                            if (senderSocketStack.size() > 0) {
                                senderSocketStack.remove(socket);
                                socket.close();
                                Logger.addRecordToLog("SenderSocket closed");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket closing attempt error:" + e.getMessage());
                        }catch(Exception e){Logger.addRecordToLog(e.toString());}
                    }
                    try {
                        this.cancel(true);
                    }catch (Exception e){
                        e.printStackTrace();
                        Logger.addRecordToLog("SenderSocket cancelling and closing attempt error:"+ e.getMessage());
                    }

                    if(dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataOutputStream closing attempt error:" + e.getMessage());
                        }catch(Exception e){Logger.addRecordToLog(e.toString());}
                    }

                    if(dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataInputStream closing attempt error:" + e.getMessage());
                        }catch(Exception e){Logger.addRecordToLog(e.toString());}
                    }

                }
            }
            return success;
        }
    }

    public void sendMessage(String destination, String source ,int port, String message, boolean isBulkSend)
    {
        // Counted before anything can fail, so the throttle below sees this send too.
        synchronized (WaitingPlayersActivity.class) { nrOfMessagesToSend++; }
        //Asynchronously sending data
        String hostOrClient = "host";
        if(!isHost)
        {
            hostOrClient = "client";
        }
        message = hostOrClient + "~" + source + "~" + message;

        try {
            senderSocket = new SenderSocket(destination, port, message);

        // Waits only off the main thread: progressRunnable decrements the counter on the main
        // looper, so sleeping there would keep the counter from ever dropping.
        while(nrOfMessagesToSend >= maxNrOfMessagesToSend && Looper.myLooper() != handler.getLooper()) {
            Thread.sleep(1000);
            Logger.addRecordToLog("Thread.sleep(1000)//wait 1000 ms for sending queue to drop");
            Logger.addRecordToLog("nrOfMessagesToSend: " +nrOfMessagesToSend + ", maxNrOfMessagesToSend: " + maxNrOfMessagesToSend);
        }
            if (isBulkSend) {
                //build special thread pool executor
                ExecutorService executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(300));
                //use executor object
                senderSocket.executeOnExecutor(executor);
                executor.shutdown();
            }else{
                // Single sends use the shared AsyncTask pool.
                senderSocket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (IOException ex) {
            Logger.addRecordToLog("exception hit: " + ex.getMessage());
            senderSocket.cancel(true);
            if(senderSocket.socket!= null) {
                try {
                    senderSocket.socket.close();
                } catch (IOException e) {

                    Logger.addRecordToLog("2nd layer exception hit: " + e.getMessage());
                }
            }
        }catch(Exception ex){
            Logger.addRecordToLog(ex.toString());
        }
    }

    private void broadCast(String message)
    {
        Logger.addRecordToLog("broadcasting message: " + message + ", to " + myIPAddressesList.size() + " clients");
        for(int i = 0; i<myIPAddressesList.size(); i++)
        {
            // Entries equal to the host IP are skipped so the host never sends to itself; every
            // send is bulk.
            if(myIPAddressesList.get(i).compareTo(gHostIP)!=0)
            {
                sendMessage(myIPAddressesList.get(i), gHostIP, BingoActivity.port, message, true);
            }
        }
    }

    public void closePage(){
        try {
            // Cancelling marks the listener task cancelled, so a later doInBackground call returns
            // at once without listening.
            System.gc();
            //close listener and release port to be used by other processes
            if(serverListener != null){
                serverListener.cancel(true);
            }
            if(timerRunnableListener != null) {
                timerRunnableListener.cancel();
            }
            if(timer != null){
                // Stops both the polling and the listening schedule; the cleared timer cannot be
                // rescheduled, so initWaitingPlayersActivity creates a new one.
                timer.cancel();
                timer.purge();
            }
            textRecvIn = "";
            listening = false;

            //cancel sending, release port
            if(senderSocket != null) {
                // cancel only affects the most recent sender task, but every socket still in
                // senderSocketStack is closed; the block runs only if at least one send was ever
                // made.
                senderSocket.cancel(true);

                while(senderSocketStack.size() > 0){
                    Socket socketToClose = senderSocketStack.get(0);
                    if(socketToClose != null){
                        socketToClose.close();
                    }
                    senderSocketStack.remove(0);
                }
            }

        }catch(Exception ex){
            Logger.addRecordToLog(ex.toString());
        }
    }

    public void closeListenerSocket(){
        try{
            // Server mode holds no ServerSocket, so only outgoing sockets are closed; direct mode
            // closes the ServerSocket, which frees the port and makes a pending accept() throw.
            if(isServerMode) {
                if(senderSocket != null) {
                    senderSocket.cancel(true);

                    while(senderSocketStack.size() > 0){
                        Socket socketToClose = senderSocketStack.get(0);
                        if(socketToClose != null){
                            socketToClose.close();
                        }
                        senderSocketStack.remove(0);
                    }
                }
            }else {
                if (serverListener != null) {
                    if (serverListener.serverSocket != null) {
                        serverListener.serverSocket.close();
                    }
                }
            }
        }catch(Exception ex){
            Logger.addRecordToLog("error closing listener socket: " + ex.toString());
        }
    }

    @Override
    public void onDestroy()
    {
        if(banner != null) {
            // Releases the banner view's resources before the activity goes away.
            banner.destroy();
        }

        super.onDestroy();
    }

    /**
     * Finds the optional banner in the layout, attaches a listener that only logs its events, and
     * sets its refresh interval; a missing banner is only logged.
     */
    public void createBanner() {

        try {
            banner = (TappxBanner) findViewById(R.id.tappx_banner);
            if(banner != null) {
                banner.setListener(new TappxBannerListener() {

                    @Override
                    public void onBannerLoaded(TappxBanner banner) {
                        Logger.addRecordToLog("Tappx: onBannerLoaded");
                    }

                    @Override
                    public void onBannerLoadFailed(TappxBanner banner, TappxAdError error) {
                        Logger.addRecordToLog("Tappx: onBannerLoadFailed " + error);
                    }

                    @Override
                    public void onBannerClicked(TappxBanner banner) {
                        Logger.addRecordToLog("Tappx: onBannerClicked");
                    }

                    @Override
                    public void onBannerExpanded(TappxBanner banner) {
                        Logger.addRecordToLog("Tappx: onBannerExpanded");
                    }

                    @Override
                    public void onBannerCollapsed(TappxBanner banner) {
                        Logger.addRecordToLog("Tappx: onBannerCollapsed");
                    }
                });

                banner.setRefreshTimeSeconds(45); // Seconds to refresh
                Logger.addRecordToLog("finished setting banner");
            }else{
                Logger.addRecordToLog("banner null");
            }
        }catch(Exception ex){
            // Any banner setup failure is logged and swallowed, so the lobby still loads without
            // the banner.
            Logger.addRecordToLog("Stupid Tappx error:"+ex.toString());
        }
    }

}
