/*
 * Runs the entry screen of a networked bingo game and hands off to WaitingPlayersActivity. It has
 * a main page for the name and mode, a host page showing this device's IP, and a join page that
 * finds hosts. Outgoing messages are type~source~text strings sent by SenderSocket tasks, either
 * straight to peers on the local subnet or, in server mode, through one relay address. Replies and
 * incoming messages are queued in stackResponse and handled one per responseRunnable post on the
 * handler's thread. A timer drives relay polling or the one-connection ServerListener,
 * nrOfMessagesToSend counts outstanding sends, and progressRunnable updates the search status as
 * sends finish.
 */
package main.java.bingoapp;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxBanner;
import com.tappx.sdk.android.TappxBannerListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as the NumberPicker listener for both settings dialogs. Those dialogs read the chosen
 * value when OK is pressed, so the change callback does nothing. The public static fields are
 * process-wide and outlive any single page of this activity.
 */
public class BingoActivity extends FragmentActivity implements NumberPicker.OnValueChangeListener{

    /**
     * Set by the single-player button and cleared by initMain. While it is true,
     * TimerRunnableListener skips the relay poll even in server mode and takes the listener branch
     * instead.
     */
    public static boolean isSinglePlayerGame = false;
    /**
     * Loaded from Settings when the options menu is built and flipped by the sound menu item. It
     * is saved both on each toggle and when the exit dialog opens.
     */
    public static boolean soundOn = true;
    /**
     * Read from Settings in onCreate, and when it is true there the log is cleared at startup. The
     * menu item toggles it and saves it.
     */
    public static boolean alwaysResetLog = true;

    /**
     * Chooses between relaying every message through serverModeAddress and talking to peers
     * directly. onCreate starts it as true. The mode button flips it and copies it to the static
     * field below, so the choice is also visible through the class.
     */
    public boolean isServerMode;
    public static boolean isServerModeSelected;

    /**
     * Port used by the peer listener and by direct peer sends. It is 8888 until initMain replaces
     * it with the saved value, and the settings dialog lets it range from 0 to 99999.
     */
    public static int port = 8888;
    public static String name = "";
    /**
     * This device's address as getLocalIpAddress returns it. That is an empty string when no
     * address is found, or null when the hotspot lookup finds none. It is the source field of each
     * message and the base for mySubNet.
     */
    public static String globalIP = "";
    public static String mySubNet = "";
    /**
     * Lines needed to win, chosen from 1 to 5 in showRowsToWin and saved through Settings.
     */
    public static int rowsToWin  = 1;
    /**
     * Sends started but not yet reported finished. sendMessage increments it and progressRunnable
     * decrements it, both under the class lock. sendMessage holds its caller once this count
     * reaches maxNrOfMessagesToSend.
     */
    static int nrOfMessagesToSend = 0;

    /**
     * Layout id of the page last shown. It is set before each setContentView so that
     * onContentChanged and handleAdFragments see the new page. onKeyDown uses it to pick the back
     * action.
     */
    int currentViewID;

    /**
     * Host entries added by processMsgFromHost. It is the backing list of adapter, so it must be
     * replaced only together with adapter, as initMain does.
     */
    ArrayList<String> hosts;
    ServerListener serverListener;
    SenderSocket senderSocket;
    /**
     * Sockets opened by SenderSocket tasks and not yet closed. It is a synchronized list because
     * the tasks add and remove from worker threads while closePage drains it on the main thread.
     */
    List<Socket> senderSocketStack;

    /**
     * FIFO of raw received strings. Background tasks append an entry and post one responseRunnable
     * for it, and each run removes the head, so posts and entries stay paired.
     */
    List<String> stackResponse;

    ArrayAdapter adapter;

    Timer timer;
    TimerRunnableListener timerRunnableListener;

    ArrayList<String> myIPAddressesList;

    /**
     * Records the answer given to the confirmation prompt shown before a search without Wi-Fi.
     */
    public boolean forceSearch;

    /**
     * Address that broadCast uses as the source field and skips among its targets.
     */
    String gHostIP;
    /**
     * Boxed, and null until a start-hosting, connect or search action sets it. It picks the host
     * or client tag for outgoing messages and decides which incoming tag responseRunnable accepts.
     */
    private Boolean isHost;

    /**
     * Application context kept statically so the static getLocalIpAddress can reach the Wi-Fi
     * service. It is set at the start of onCreate, so that method can only be used after that
     * point.
     */
    static Context context;

    /**
     * Request code passed with the storage permission request.
     */
    private int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;

    AdapterView.OnItemClickListener itemOnClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            Logger.addRecordToLog("list item clicked!");
            textHostIP.setText(hosts.get(position).split("-")[0]);
            Logger.addRecordToLog("host: " + hosts.get(position).split("-")[0] + " set!");
            buttonConnectOnClickListener.onClick(view);
        }
    };

    /**
     * Saves the trimmed text when the field loses focus. The log line prints the static name
     * field, which this listener does not update.
     */
    View.OnFocusChangeListener txtNameOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus)
            {
                Settings.setSavedName(txtName.getText().toString().trim());
                Logger.addRecordToLog("Focus changed, name: " + name.trim() + " saved");
            }
        }
    };

    View.OnClickListener buttonHostOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            Logger.addRecordToLog("host game clicked!");
            goesToHostPage(view);
        }
    };

    View.OnClickListener buttonJoinOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            Logger.addRecordToLog("join game clicked!");
            goesToJoinPage(view);
        }
    };

    /**
     * Flips the mode and its static copy, then relabels the button. The choice holds until
     * onCreate runs again, which sets server mode.
     */
    View.OnClickListener buttonModeOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            Logger.addRecordToLog("mode switch clicked!");
            isServerMode = !isServerMode;
            isServerModeSelected = isServerMode;
            if (isServerMode)
                buttonMode.setText("Server mode");
            else
                buttonMode.setText("Peer-to-peer mode");
        }
    };

    View.OnClickListener buttonSingleGameOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            Logger.addRecordToLog("single game clicked!");
            isSinglePlayerGame = true;
            goesToHostPage(view);
            // In server mode goesToHostPage has already started hosting.
            if (!isServerMode)
                buttonStartHostingOnClickListener.onClick(view);
        }
    };

    /**
     * The clip label is the trimmed IP text and the clip content is the untrimmed text.
     */
    View.OnClickListener buttonCopyToClipBoardOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(textYourIP.getText().toString().trim(), textYourIP.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast t = Toast.makeText(getApplicationContext(),
                    "IP copied to clipboard", Toast.LENGTH_LONG);
            t.show();
        }
    };

    /**
     * Also runs at the start of every search, while the search button is still enabled. So the
     * waiting notice appears only when the user clears during a running search.
     */
    View.OnClickListener buttonClearIPOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            Logger.addRecordToLog("clear ip clicked!");
            textHostIP.setText("");

            listHosts.setAdapter(null);
            hosts.clear();

            if (!buttonSearchHost.isEnabled())
            {
                textIPSearch.setText("Waiting search host process to finish...");
            }
        }
    };

    /**
     * A device that is neither sharing a hotspot nor joined to a Wi-Fi network (Wi-Fi off, or
     * network id -1) is asked to confirm first. Otherwise the search starts at once.
     */
    View.OnClickListener buttonSearchHostOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();

            globalIP = getLocalIpAddress(true);

            //confirm if search host running using 4G mobile data
            if (!isSharingWiFi(wifi) && (!wifi.isWifiEnabled() || wifiInfo.getNetworkId()<=-1)) {
                processConfirmationSearchHost(view);
            } else {
                processSearchHost(view);
            }
        }
    };

    /**
     * Server mode stops the polling timer and listener before leaving. closeListenerSocket then
     * closes the sender sockets or the listening socket, depending on the mode.
     */
    View.OnClickListener buttonStartHostingOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View view) {
            Logger.addRecordToLog("start hosting clicked!");
            try
            {
                if (isServerMode)
                    closePage();

                closeListenerSocket();

                Intent myIntent1 = new Intent(BingoActivity.this, WaitingPlayersActivity.class);
                // startActivity returns at once, so currentViewID holds the waiting-page id only
                // briefly. It is then reset to the host page, the layout this activity still
                // shows.
                currentViewID = R.layout.activity_waiting_players;
                BingoActivity.this.startActivity(myIntent1);
                currentViewID = R.layout.activity_host_game;
                isHost = true;
            }
            catch (Exception e)
            {
                Logger.addRecordToLog("Error on starting to host level: " + e.getMessage());
            }
        }
    };

    /**
     * textYourIP is static and may still point at the host page's field, so it is emptied here.
     * The rest matches start hosting, except that server mode rebuilds the main page so it is the
     * page shown on return.
     */
    View.OnClickListener buttonConnectOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(final View v) {
            Logger.addRecordToLog("connect clicked!");
            try
            {
                if (textYourIP != null)
                {
                    if (textYourIP.length() > 0)
                        textYourIP.setText("");
                }

                if (isServerMode)
                    closePage();

                closeListenerSocket();

                Intent myIntent1 = new Intent(BingoActivity.this, WaitingPlayersActivity.class);
                currentViewID = R.layout.activity_waiting_players;
                BingoActivity.this.startActivity(myIntent1);
                currentViewID = R.layout.activity_join_game;

                if (isServerMode)
                    initMain();

                isHost = false;
            }
            catch (Exception e)
            {
                Logger.addRecordToLog("Error on connect to host level: " + e.getMessage());
            }
        }
    };

    /**
     * Runs on the handler's thread once per finished send. While sends remain, it keeps the first
     * status line and adds a second one such as 12 host's response pending.... When the count
     * reaches zero during a search, it re-enables the search button, and if no host answered it
     * reports the empty result for the current mode.
     */
    private Runnable progressRunnable = new Runnable(){
        @Override
        public void run(){
            synchronized (BingoActivity.class) { nrOfMessagesToSend--; }
            Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend);
            try
            {
                if (nrOfMessagesToSend > 0)
                {
                    Logger.addRecordToLog("runnable job progress executed!");

                    // Drops any earlier count line so that only one count line is ever shown.
                    if (textIPSearch.getText().toString().split("\n").length > 1)
                        textIPSearch.setText(textIPSearch.getText().toString().split("\n")[0]);

                    textIPSearch.setText(textIPSearch.getText() + "\n" + nrOfMessagesToSend + " host's response pending...");
                }
                else
                {
                    Logger.addRecordToLog("runnable job done executed!");

                    if (!buttonSearchHost.isEnabled())
                    {
                        Logger.addRecordToLog("re-enable search host runnable executed!");

                        if (hosts.size() == 0)
                        {
                            if (isServerMode)
                            {
                                textIPSearch.setText("Completed search via server\nNo hosts found!");
                                Logger.addRecordToLog("Completed search via server, no hosts found!");
                            }
                            else
                            {
                                textIPSearch.setText("Completed search within the subnet: " + mySubNet + ".x\nNo hosts found!");
                                Logger.addRecordToLog("Completed search within the subnet: " + mySubNet + ".x, no hosts found!");
                            }

                            buttonSearchHost.setEnabled(true);
                        }
                        else{
                            // Hosts were found, so the list stays and the count line shows the
                            // final count before the button is re-enabled.
                            if (textIPSearch.getText().toString().split("\n").length > 1)
                                textIPSearch.setText(textIPSearch.getText().toString().split("\n")[0]);

                            textIPSearch.setText(textIPSearch.getText() + "\n" + nrOfMessagesToSend + " host's response pending...");

                            buttonSearchHost.setEnabled(true);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Logger.addRecordToLog(ex.toString());
            }

      }
    };

    /**
     * Relay endpoint for server mode. SenderSocket redirects every send there, and
     * processSearchHost and the timer also address their requests to it directly.
     */
    String serverModeAddress = "bingo-server.example";

    int serverModePort = 88;

    Button buttonHost;
    Button buttonJoin;
    Button buttonMode;
    Button buttonSingleGame;
    public static EditText txtName;
    Button buttonStartHosting;
    Button buttonCopyToClipBoard;
    Button buttonConnect;
    Button buttonClearIP;
    Button buttonSearchHost;
    public static EditText textYourIP;
    public static EditText textHostIP;
    public static TextView textIPSearch;
    ListView listHosts;

    String textRecvIn = "";

    /**
     * True while a ServerListener attempt is running, and the timer will not restart the listener
     * while it is set. It is a plain field shared by the timer and listener threads.
     */
    Boolean listening = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there and may
     * touch views.
     */
    Handler handler = new Handler();
    /**
     * Cap on outstanding sends; once it is reached, sendMessage makes its caller wait.
     */
    int maxNrOfMessagesToSend = 255;

    private Runnable responseRunnable = new Runnable(){
        @Override
        public void run() {

            try
            {
                Logger.addRecordToLog("runnable executed, stack size: " + stackResponse.size());
                if (stackResponse.size() > 0)
                {
                    String textToProcess = stackResponse.get(0);
                    stackResponse.remove(0);

                    StringTokenizer tokenizer = new StringTokenizer(textToProcess , "~");
                    ArrayList<String> tokens = new ArrayList<String>();

                    Logger.addRecordToLog("tokenizer size: " + tokenizer.countTokens());

                    while (tokenizer.hasMoreTokens())
                    {
                        String token = tokenizer.nextToken();
                        tokens.add(token);
                    }

                    String type = tokens.get(0);

                    if (type.compareTo("host") == 0 && !isHost)
                        processMsgFromHost(tokens);
                    else if (type.compareTo("client") == 0 && isHost)
                        processMsgFromClient(tokens);
                }
            }
            catch (Exception ex)
            {
                Logger.addRecordToLog(ex.toString());
            }
        }
    };

    /**
     * Without storage permission, the app asks for it and ends the process, so setup continues
     * only on a later launch once permission is granted. Otherwise it defaults to server mode,
     * starts the StartApp SDK and optionally clears the log. It then builds the main page and
     * attaches the banner, which needs that layout to exist.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            context = getApplicationContext();

            boolean permissionGranted = false;

            int writeExternalCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            permissionGranted = (writeExternalCheck == PackageManager.PERMISSION_GRANTED);

            if (!permissionGranted)
            {
                Toast t0 = Toast.makeText(getApplicationContext(),
                                                "BingoApp pre-requisite not yet granted, please choose to Allow / Deny and restart the app.", Toast.LENGTH_LONG);
                t0.show();

                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    Toast t = Toast.makeText(getApplicationContext(),
                            "BingoApp needs to access external storage to save file into a folder named BingoApp" +
                                    " or BingoAppPro for the settings to be remembered the next time you open the app.", Toast.LENGTH_LONG);
                    t.show();
                }
                // System.exit does not return, so everything below runs only with the permission
                // granted.
                System.exit(0);
            }

            isServerMode = true;
            isServerModeSelected = true;

            if (permissionGranted)
            {
                StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

                Toast t = Toast.makeText(getApplicationContext(),
                        "BingoApp settings are saved in BingoApp folder.", Toast.LENGTH_LONG);
                t.show();

                alwaysResetLog = Settings.getSavedResetLog();
                if (alwaysResetLog)
                    Logger.clearLogs();
            }

            initMain();

            createBanner();
        } catch (Exception e)
        {
            Logger.addRecordToLog("Error onCreate app level: " + e.getMessage());
        }
    }

    /**
     * Builds the menu, sets the sound and log titles from saved settings, and syncs the static
     * flags to them. The titles then serve as the toggle state that onOptionsItemSelected compares
     * against.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.bingo, menu);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem mnuItem = menu.getItem(i);

                switch (mnuItem.getItemId()) {
                    case R.id.action_sound:
                        if (Settings.getSavedSoundOn()) {
                            mnuItem.setTitle(getText(R.string.action_soundon).toString());
                            soundOn = true;
                        }
                        else {
                            mnuItem.setTitle(getText(R.string.action_soundoff).toString());
                            soundOn = false;
                        }
                        break;
                    case R.id.action_resetlog:
                        if (Settings.getSavedResetLog()) {
                            mnuItem.setTitle(getText(R.string.action_always_resetlog).toString());
                            alwaysResetLog = true;
                        }
                        else {
                            mnuItem.setTitle(getText(R.string.action_never_resetlog).toString());
                            alwaysResetLog = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e)
        {
            Logger.addRecordToLog("Error onCreateOptionsMenu level: " + e.getMessage());
        }

        return true;
    }

    /**
     * Left empty because both dialogs read the picker value when OK is pressed.
     */
    @Override
    public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
    }

    /**
     * Called after each setContentView. currentViewID already names the new page, so
     * handleAdFragments runs first and removes the ad fragments that belong to the other pages.
     */
    @Override
    public void onContentChanged() {
        handleAdFragments();
        super.onContentChanged();
    }

    /**
     * The sound and log toggles decide the new state from the current title text, flip both title
     * and flag, and save at once. Help replaces the content directly, and back from it lands in
     * onKeyDown's default branch, which rebuilds the main page. Unknown items go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try{
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.action_settings:
                    showSettings();
                    break;
                case R.id.action_sound:
                    if (item.getTitle().toString().compareTo(getText(R.string.action_soundon).toString()) == 0) {
                        item.setTitle(getText(R.string.action_soundoff).toString());
                        soundOn = false;
                    }
                    else {
                        item.setTitle(getText(R.string.action_soundon).toString());
                        soundOn = true;
                    }
                    Settings.setSavedSoundOn(soundOn);
                    break;
                case R.id.action_resetlog:
                    if (item.getTitle().toString().compareTo(getText(R.string.action_always_resetlog).toString()) == 0) {
                        item.setTitle(getText(R.string.action_never_resetlog).toString());
                        alwaysResetLog = false;
                    }
                    else {
                        item.setTitle(getText(R.string.action_always_resetlog).toString());
                        alwaysResetLog = true;
                    }
                    Settings.setSavedResetLog(alwaysResetLog);
                    break;
                case R.id.action_rowstowin:
                    showRowsToWin();
                    break;
                case R.id.action_help:
                    currentViewID = R.layout.activity_help;
                    setContentView(R.layout.activity_help);
                    break;
                case R.id.action_removeAds:
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://play.google.com/store/apps/details?id=main.java.bingoapppro"));
                    startActivity( browse );
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
            return result;
        }catch(Exception e){
            Logger.addRecordToLog("Error onOptionsItemSelected level: " + e.getMessage());
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the back key is handled and reported as consumed; other keys return false without
     * reaching the base class. closePage runs first on every back press, stopping the timer and
     * listener before the page decision is made.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = false;
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                closePage();

                if (currentViewID == R.layout.activity_join_game)
                {
                    // While the search button is disabled a search is running, and back offers
                    // only to exit.
                    if (!buttonSearchHost.isEnabled()) {
                        showExitDialogConfirmation("Search host running, can only be terminated by exiting.\nWould you like to exit?");
                    } else {
                        initMain();
                    }
                }
                else if (currentViewID == R.layout.activity_main)
                {
                    showExitDialogConfirmation(null);
                }
                else
                    initMain();
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                result = true;

        }catch(Exception e){
            Logger.addRecordToLog("Error onKeyDown level: " + e.getMessage());
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                result = true;
        }
        return result;
    }


    /**
     * Rebuilds the main page from scratch with a new host list, adapter, response queue and socket
     * list. It clears the single-player flag, rewires the buttons, and loads the name, port and
     * lines to win from Settings.
     */
    public void initMain() {
        try
        {
            hosts = new ArrayList<String>();
            adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, hosts);

            stackResponse = Collections.synchronizedList(new ArrayList<String>());
            senderSocketStack = Collections.synchronizedList(new ArrayList<Socket>());

            isSinglePlayerGame = false;

            currentViewID = R.layout.activity_main;
            setContentView(R.layout.activity_main);

            buttonHost = (Button) findViewById(R.id.buttonHost);
            buttonJoin = (Button) findViewById(R.id.buttonJoin);
            buttonMode = (Button) findViewById(R.id.buttonMode);
            buttonSingleGame = (Button) findViewById(R.id.buttonSinglePlayerGame);

            buttonHost.setOnClickListener(buttonHostOnClickListener);
            buttonJoin.setOnClickListener(buttonJoinOnClickListener);
            buttonMode.setOnClickListener(buttonModeOnClickListener);
            buttonSingleGame.setOnClickListener(buttonSingleGameOnClickListener);

            txtName = (EditText) findViewById(R.id.editTextName);
            txtName.setOnFocusChangeListener(txtNameOnFocusChangeListener);

            Logger.addRecordToLog("getting saved name");

            // The trimmed value is written back, so a stored name with surrounding spaces is saved
            // trimmed.
            name = Settings.getSavedName().trim();

            if (name != null)
            {
                if (name.length() > 0)
                    txtName.setText(name);
            }

            Logger.addRecordToLog("name: " + name.trim() + " obtained");

            Settings.setSavedName(name);

            Logger.addRecordToLog("name: " + name.trim() + " saved");

            // Refreshed on every return to the main page.
            globalIP = getLocalIpAddress(true);

            port = Settings.getSavedPort();
            rowsToWin = Settings.getSavedRowsToWin();


            if (isServerMode)
                buttonMode.setText("Server mode");
            else
                buttonMode.setText("Peer-to-peer mode");

        } catch (Exception e)
        {
            Logger.addRecordToLog("Error on initMain level: " + e.getMessage());
        }
    }

    /**
     * forceSearch starts false and becomes true only on OK, which then runs the search. Cancel
     * just closes the dialog.
     */
    public void processConfirmationSearchHost(final View view){
        try
        {
            final Dialog d = new Dialog(this);
            d.setTitle("Confirm search for host?");
            d.setContentView(R.layout.dialog_confirm_search4g);
            Button b1 = (Button) d.findViewById(R.id.buttonOk);
            Button b2 = (Button) d.findViewById(R.id.buttonCancel);

            forceSearch = false;

            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    forceSearch = true;
                    d.dismiss();
                    processSearchHost(v);
                }
            });
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    forceSearch = false;
                    d.dismiss();
                }
            });
            d.show();
        } catch(Exception e){
            Logger.addRecordToLog("Error on processConfirmationSearchHost level: "  + e.getMessage());
        }
    }

    /**
     * Saves the port, lines to win, the name currently typed, the log choice and the sound setting
     * before asking, so they persist whichever answer is given. A null question keeps the layout's
     * default text. Yes finishes the activity and ends the process.
     */
    public void showExitDialogConfirmation(final String exitQuestion){
        Settings.setSavedPort(port);
        Settings.setSavedRowsToWin(rowsToWin);

        name = txtName.getText().toString().trim();

        Settings.setSavedName(name);
        Settings.setSavedResetLog(alwaysResetLog);
        Settings.setSavedSoundOn(soundOn);

        final Dialog d = new Dialog(this);
        d.setTitle("Exit application");
        d.setContentView(R.layout.dialog_exit);

        if (exitQuestion != null)
        {
            TextView tv1 = (TextView) d.findViewById(R.id.textViewQuestion);
            tv1.setText(exitQuestion);
        }

        Button b1 = (Button) d.findViewById(R.id.buttonYes);
        Button b2 = (Button) d.findViewById(R.id.buttonNo);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
                System.exit(0);
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * The steps run in order: clear the host list, start or restart the timer, derive the subnet,
     * disable the button, and only then send. So progressRunnable sees a disabled button when
     * replies finish. A cancelled Timer cannot be rescheduled, which is why a repeat search stops
     * the old one through closePage and builds a new one.
     */
    public void processSearchHost(final View view){
        Logger.addRecordToLog("search host clicked!");
        try
        {
            isHost = false;

            buttonClearIPOnClickListener.onClick(view);

            if (timer  == null) {
                timer = new Timer();
                timerRunnableListener = new TimerRunnableListener();

                // Timer period is 300 ms between relay polls in server mode and 500 ms between
                // listener checks in peer mode. Peer mode also creates a fresh ServerListener on
                // the saved port.
                int delay = 300;

                if (!isServerMode) {
                    delay = 500;
                    try {
                        serverListener = new ServerListener(port);
                    } catch (final IOException e) {
                        Logger.addRecordToLog("Unable to start server listener: " + e.toString());
                    }
                }

                timer.schedule(timerRunnableListener, 0, delay);
                Logger.addRecordToLog("timer.schedule(timerRunnableListener, 0, " + delay + ")");
            } else {
                closePage();
                closeListenerSocket();

                timer = new Timer();
                timerRunnableListener = new TimerRunnableListener();

                int delay = 300;

                if (!isServerMode) {
                    delay = 500;
                    try {
                        serverListener = new ServerListener(port);
                    } catch (final IOException e) {
                        Logger.addRecordToLog("Unable to start server listener: " + e.toString());
                    }
                }

                timer.schedule(timerRunnableListener, 0, delay);
                Logger.addRecordToLog("timer.schedule(timerRunnableListener, 0, " + delay + ")");
            }

            final String myIP = globalIP;
            mySubNet = myIP.substring(0, myIP.lastIndexOf("."));

            Logger.addRecordToLog("disabling search host button");

            buttonSearchHost.setEnabled(false);

            if (isServerMode) {
                textIPSearch.setText("Requesting host list from server");
                // One non-bulk request carrying this device's address; the relay's reply comes
                // back through SenderSocket.
                sendMessage(serverModeAddress, myIP, serverModePort, "GetHost:" + myIP, false);
            }
            else{
                // Pings every host number 1 to 255 in the subnet, skipping this device's own
                // address. That is up to 254 bulk sends, one under the 255-message cap above.
                for (int i = 1; i <= 255; i++) {
                    final String targetIP = mySubNet + "." + i;

                    if (targetIP.compareTo(myIP) != 0) {
                        sendMessage(targetIP, myIP, port, "PingHost:" + myIP, true);
                    }
                }

                if (hosts.size() == 0) {
                    if (isServerMode)
                        textIPSearch.setText("Sending ping to hosts via server...");
                    else
                        textIPSearch.setText("Sending ping to hosts within the subnet: " + mySubNet + ".x...");
                }
            }
        }catch(final Exception e){
            Logger.addRecordToLog("Error on processSearchHost level: " + e.getMessage());
        }
    }

    /**
     * Returns the first non-loopback 4-byte address on an interface whose name contains wlan.
     * Returns null when there is no such address or the interface list cannot be read.
     */
    public static String getWifiApIpAddress() {
        try {
            for (final Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {

                final NetworkInterface intf = en.nextElement();

                if (intf.getName().contains("wlan")) {

                    for (final Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {

                        final InetAddress inetAddress = enumIpAddr.nextElement();

                        if (!inetAddress.isLoopbackAddress()
                                && (inetAddress.getAddress().length == 4)) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (final SocketException ex) {
            Logger.addRecordToLog(ex.toString());
        }

        return null;
    }

    /**
     * Calls WifiManager's hidden isWifiApEnabled method by reflection. Any failure, including the
     * method being absent, counts as not sharing.
     */
    public static boolean isSharingWiFi(final WifiManager manager) {
        boolean isSharing;
        try {
            final Method method = manager.getClass().getDeclaredMethod(
                    "isWifiApEnabled");
            method.setAccessible(true);
            isSharing = (Boolean) method.invoke(manager);

        } catch (final Throwable ignored) {
            isSharing = false;
        }
        return isSharing;
    }

    /**
     * In hotspot mode this defers to getWifiApIpAddress. Otherwise it walks every interface in
     * platform order and returns the first non-loopback match. With useIPv4 that is an IPv4
     * address other than 10.0.2.15. Without it, it is an IPv6 address with its zone removed, e.g.
     * fe80::1%wlan0 gives FE80::1 after upper-casing. No match, or an error, yields an empty
     * string.
     */
    public static String getLocalIpAddress(final boolean useIPv4) {
        final WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (isSharingWiFi(wifi)) {
            return getWifiApIpAddress();
        } else {
            try {
                List<NetworkInterface> interfaces = Collections
                        .list(NetworkInterface.getNetworkInterfaces());
                for (final NetworkInterface intf : interfaces) {
                    final List<InetAddress> addrs = Collections.list(intf
                            .getInetAddresses());
                    for (final InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            final String sAddr = addr.getHostAddress()
                                    .toUpperCase();
                            final boolean isIPv4 = addr instanceof Inet4Address;
                            if (useIPv4) {
                                if (isIPv4 && !"10.0.2.15".equals(sAddr))
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    final int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr : sAddr.substring(
                                            0, delim);
                                }
                            }
                        }
                    }
                }
            } catch (final Exception ex) {
                Logger.addRecordToLog(ex.toString());
            }
        }
        return "";
    }

    /**
     * Port picker from 0 to 99999, seeded with the current port. OK stores the value in port and
     * in Settings; Cancel leaves both unchanged.
     */
    public void showSettings(){
        try
        {
            final Dialog d = new Dialog(this);
            d.setTitle("Select port");
            d.setContentView(R.layout.dialog_settings);
            final Button b1 = (Button) d.findViewById(R.id.button1);
            final Button b2 = (Button) d.findViewById(R.id.button2);
            final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
            np.setMaxValue(99999);
            np.setValue(port);
            np.setMinValue(0);
            np.setWrapSelectorWheel(false);
            np.setOnValueChangedListener(this);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    port = np.getValue();
                    d.dismiss();
                    Settings.setSavedPort(port);
                }
            });
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    d.dismiss();
                }
            });
            d.show();
        }
        catch (Exception ex)
        {
            Logger.addRecordToLog(ex.toString());
        }
    }

    /**
     * Same dialog layout as the port picker, limited to 1 to 5 lines.
     */
    public void showRowsToWin(){
        try
        {
            final Dialog d = new Dialog(this);
            d.setTitle("Set number of lines to win");
            d.setContentView(R.layout.dialog_settings);
            final Button b1 = (Button) d.findViewById(R.id.button1);
            final Button b2 = (Button) d.findViewById(R.id.button2);
            final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
            np.setMaxValue(5);
            np.setValue(rowsToWin);
            np.setMinValue(1);
            np.setWrapSelectorWheel(false);
            np.setOnValueChangedListener(this);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    rowsToWin = np.getValue();
                    d.dismiss();
                    Settings.setSavedRowsToWin(rowsToWin);
                }
            });
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    d.dismiss();
                }
            });
            d.show();
        }
        catch (Exception ex)
        {
            Logger.addRecordToLog(ex.toString());
        }
    }

    /**
     * Reads the name from the main page before setContentView replaces it, then shows this
     * device's address. In server mode the copy button is hidden and hosting starts immediately.
     */
    private void goesToHostPage(final View v){
        try
        {
            txtName =  (EditText)findViewById(R.id.editTextName);
            name = txtName.getText().toString();

            currentViewID = R.layout.activity_host_game;
            setContentView(R.layout.activity_host_game);

            textYourIP =  (EditText)findViewById(R.id.textYourIP);
            globalIP = getLocalIpAddress(true);
            textYourIP.setText(globalIP, TextView.BufferType.EDITABLE);

            buttonCopyToClipBoard = (Button) findViewById(R.id.buttonCopyToClipBoard);

            buttonStartHosting = (Button) findViewById(R.id.buttonStartHosting);
            buttonCopyToClipBoard.setOnClickListener(buttonCopyToClipBoardOnClickListener);
            buttonStartHosting.setOnClickListener(buttonStartHostingOnClickListener);

            if (isServerMode)
            {
                buttonCopyToClipBoard.setVisibility(View.INVISIBLE);
                buttonStartHostingOnClickListener.onClick(v);
            }
        }
        catch (Exception ex)
        {
            Logger.addRecordToLog(ex.toString());
        }
    }

    /**
     * Reads the name before the layout changes, then binds the join page's views. In server mode
     * it hides the search button and starts the search at once. That call must come after the
     * binding because processSearchHost uses these views.
     */
    public void goesToJoinPage(final View v){
        try {
            txtName =  (EditText)findViewById(R.id.editTextName);
            name = txtName.getText().toString();

            currentViewID = R.layout.activity_join_game;
            setContentView(R.layout.activity_join_game);
            globalIP = getLocalIpAddress(true);

            buttonConnect = (Button) findViewById(R.id.buttonConnect);
            buttonClearIP = (Button) findViewById(R.id.buttonClearIP);
            buttonSearchHost = (Button) findViewById(R.id.buttonSearchHost);

            buttonConnect.setOnClickListener(buttonConnectOnClickListener);
            buttonClearIP.setOnClickListener(buttonClearIPOnClickListener);
            buttonSearchHost.setOnClickListener(buttonSearchHostOnClickListener);

            textHostIP =  (EditText)findViewById(R.id.editTextIP);
            textIPSearch = (TextView)findViewById(R.id.textViewIPSearch);

            listHosts = (ListView) findViewById(R.id.listView);
            listHosts.setOnItemClickListener(itemOnClickListener);

            if (isServerMode)
            {
                buttonSearchHost.setVisibility(View.INVISIBLE);
                processSearchHost(v);
            }
        }
        catch (Exception ex)
        {
            Logger.addRecordToLog(ex.toString());
        }
    }

    public void processMsgFromHost(final ArrayList<String> message){
        Logger.addRecordToLog("processing messages received from host!");
        try
        {
            if (message.get(2).split(":").length > 1)
            {
                final String message1 = message.get(2).split(":")[0];
                final String value1 = message.get(2).split(":")[1];
                if (message1.compareTo("HostResponse") == 0 && !buttonSearchHost.isEnabled())
                {
                    hosts.add(value1);

                    Logger.addRecordToLog("host:" + value1 + ", added to list!");

                    listHosts.setAdapter(adapter);
                    textIPSearch.setText("Found: Click on a host or type the IP & click 'Connect'");
                }
            }
        }
        catch (Exception ex)
        {
            Logger.addRecordToLog(ex.toString());
        }
    }

    public void processMsgFromClient(final ArrayList<String> message){
    }

    /**
     * Called from a SenderSocket worker thread. Posting moves the counter update and the view
     * changes onto the handler's thread.
     */
    public void executeJobProgress(){
        Logger.addRecordToLog("executing sent job progress!");
        handler.post(progressRunnable);
    }

    public void sendMessage(final String destination, final String source, final int port, final String message, final boolean isBulkSend){
        synchronized (BingoActivity.class) { nrOfMessagesToSend++; }

        String type = "host";

        if (!isHost)
            type = "client";

        final String s = type + "~" + source + "~" + message;

        try {
            senderSocket = new SenderSocket(destination, port, s);

            // Holds the caller while 255 or more sends are outstanding. The count only falls when
            // progressRunnable runs on the handler's thread, so that thread never waits here.
            while(nrOfMessagesToSend >= maxNrOfMessagesToSend && Looper.myLooper() != handler.getLooper())
            {
                Thread.sleep(1000);//wait 1000 ms for sending queue to drop
                Logger.addRecordToLog("Thread.sleep(1000)//wait 1000 ms for sending queue to drop");
                Logger.addRecordToLog("nrOfMessagesToSend: " + nrOfMessagesToSend + ", maxNrOfMessagesToSend: " + maxNrOfMessagesToSend);
            }

            if (isBulkSend) {
                ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(300));
                senderSocket.executeOnExecutor(executor);
                executor.shutdown();
            }
            else {
                senderSocket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (final IOException ex) {
            // On an I/O failure while starting, the task is cancelled and its socket, if one was
            // opened, is closed.
            Logger.addRecordToLog("exception hit: " + ex.getMessage());
            senderSocket.cancel(true);
            if (senderSocket.socket != null) {
                try {
                    senderSocket.socket.close();
                }  catch (final IOException e2) {
                    Logger.addRecordToLog("2nd layer exception hit: " + e2.getMessage());
                }
            }
        } catch (Exception ex)
        {
            Logger.addRecordToLog(ex.toString());
        }
    }

    /**
     * Sends the message in bulk to every address in myIPAddressesList except gHostIP, with gHostIP
     * as the source, on the peer port.
     */
    private void broadCast(final String message) {
        Logger.addRecordToLog("broadcasting message: " + message + ", to " + myIPAddressesList.size() + " clients");
        for (int i = 0; i < myIPAddressesList.size(); i++) {
            if (myIPAddressesList.get(i).compareTo(gHostIP) != 0)
                sendMessage(myIPAddressesList.get(i), gHostIP, this.port, message, true);
        }
    }

    /**
     * Stops everything that keeps a search or poll running: the listener task, the timer task, the
     * timer and the listening flag. Sockets recorded by sender tasks are closed one by one, which
     * makes any I/O blocked on them fail so those tasks reach their cleanup. The stack is drained
     * only when a sender task was created.
     */
    public void closePage(){
        try
        {
            System.gc();

            if (serverListener != null)
                serverListener.cancel(true);
            if (timerRunnableListener != null)
                timerRunnableListener.cancel();
            if (timer != null)
            {
                timer.cancel();
                timer.purge();
            }

            textRecvIn = "";
            listening = false;

            if (senderSocket != null) {
                senderSocket.cancel(true);

                while (senderSocketStack.size() > 0)
                {
                    Socket socket = senderSocketStack.get(0);

                    if (socket != null)
                        socket.close();

                    senderSocketStack.remove(0);
                }
            }
        } catch (final Exception e)
        {
            Logger.addRecordToLog(e.toString());
        }
    }

    /**
     * Server mode has no listening socket, so it cancels the last sender task and closes the
     * recorded sender sockets. Peer mode closes the listener's ServerSocket, which makes a blocked
     * accept throw.
     */
    public void closeListenerSocket(){
        try
        {
            if (isServerMode)
            {
                if (senderSocket != null)
                {
                    senderSocket.cancel(true);

                    while (senderSocketStack.size() > 0)
                    {
                        Socket socket = senderSocketStack.get(0);

                        if (socket != null)
                            socket.close();

                        senderSocketStack.remove(0);
                    }
                }
            }
            else
            {
                if (serverListener != null)
                {
                    if (serverListener.serverSocket != null)
                        serverListener.serverSocket.close();
                }
            }
        }catch (final Exception ex)
        {
            Logger.addRecordToLog("error closing listener socket: " + ex.toString());
        }
    }

    /**
     * Holds one Mobile Ads banner view. The ad is requested once the activity exists, and the
     * view's pause, resume and destroy follow the fragment lifecycle.
     */
    public static class AdFragment extends Fragment {

        private AdView mAdView;

        @Override
        public void onActivityCreated(final Bundle bundle) {
            super.onActivityCreated(bundle);

            mAdView = (AdView) getView().findViewById(R.id.adView);
            // The emulator is registered as a test device for this request.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            mAdView.loadAd(adRequest);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Reuses an existing view; otherwise it inflates fragment_ad attached to the
            // container.
            View view = getView();
            if (view == null) {
                view = inflater.inflate(R.layout.fragment_ad, container, true);
            }
            return view;
        }

        @Override
        public void onPause() {
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            if (mAdView != null) {
                mAdView.resume();
            }
            super.onResume();
        }

        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
        }
    }

    /**
     * On any page but main, removes the fragment at adFragmentMain; on main, removes those at
     * adFragmentHost and adFragmentJoin. A fragment is removed only if it is found and still
     * added, so repeated calls change nothing further.
     */
    public void handleAdFragments(){
        Logger.addRecordToLog("handleAdFragments called!");

        if (currentViewID != R.layout.activity_main) {
            AdFragment adFragment = (AdFragment) getSupportFragmentManager().findFragmentById(R.id.adFragmentMain);
            if (adFragment != null) {
                if (adFragment.isAdded())
                    getSupportFragmentManager().beginTransaction().remove(adFragment).commit();
            }
        } else {
            AdFragment adFragment = (AdFragment) getSupportFragmentManager().findFragmentById(R.id.adFragmentHost);
            if (adFragment != null) {
                if (adFragment.isAdded())
                    getSupportFragmentManager().beginTransaction().remove(adFragment).commit();
            }

            adFragment = (AdFragment) getSupportFragmentManager().findFragmentById(R.id.adFragmentJoin);
            if (adFragment != null) {
                if (adFragment.isAdded())
                    getSupportFragmentManager().beginTransaction().remove(adFragment).commit();
            }
        }
    }

    TappxBanner banner;

    /**
     * Releases the banner before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if( banner != null ) {
            banner.destroy();
        }
        super.onDestroy();
    }

    /**
     * Looks up the banner in the current layout, so it must run after setContentView. If the
     * layout has none, only a log line is written. The listener only logs ad events.
     */
    public void createBanner(){
        try
        {
            // One way to show an banner is via layout XML
            banner = (TappxBanner) findViewById(R.id.tappx_banner);

            if (banner != null) {

                banner.setListener(new TappxBannerListener() {

                    @Override
                    public void onBannerLoaded(final TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerLoaded");
                    }

                    @Override
                    public void onBannerLoadFailed(final TappxBanner tappxBanner, final TappxAdError tappxAdError) {
                        Logger.addRecordToLog("Tappx: onBannerLoadFailed " + tappxAdError);
                    }

                    @Override
                    public void onBannerClicked(final TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerClicked");
                    }

                    @Override
                    public void onBannerExpanded(final TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerExpanded");
                    }

                    @Override
                    public void onBannerCollapsed(final TappxBanner tappxBanner) {
                        Logger.addRecordToLog("Tappx: onBannerCollapsed");
                    }
                });

                // Added following line in order to set a refresh rate of 45 seconds
                banner.setRefreshTimeSeconds(45);

                Logger.addRecordToLog("finished setting banner");
            }
            else
            {
                Logger.addRecordToLog("banner null");
            }
        }
        catch (Exception ex)
        {
            Logger.addRecordToLog("Stupid Tappx error:" + ex.toString());
        }
    }


    public class SenderSocket extends AsyncTask<Void, byte[], Boolean> {


        private String destination;
        private String message;
        private int port;
        private Socket socket;

        /**
         * Only stores the arguments; the connection is opened in doInBackground.
         */
        public SenderSocket(final String dest, final int listenPort, final String message) throws IOException {
            super();
            this.destination = dest;
            this.port = listenPort;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            Logger.addRecordToLog("sending: " + message + ", to destination: " + this.destination + ", on port: " + this.port);

            Boolean success = true;
            // A task that is already cancelled skips the whole body, the progress post included.
            if (!isCancelled()){

                socket = null;
                DataInputStream dataInputStream = null;
                DataOutputStream dataOutputStream = null;

                try {
                    if (isServerMode) {
                        this.message += "~" + this.destination;
                        this.destination = serverModeAddress;
                        this.port = serverModePort;
                    }

                    socket = new Socket(this.destination, this.port);
                    senderSocketStack.add(socket);

                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataInputStream = new DataInputStream(socket.getInputStream());

                    // Writes before reading, as the peer listener also does, so neither side waits
                    // for the other to speak first.
                    dataOutputStream.writeUTF(this.message);
                    dataOutputStream.flush();

                    String read_data = dataInputStream.readUTF();

                    // The relay may pack several messages into one reply, separated by @, and each
                    // one is queued with its own responseRunnable post. In peer mode the reply is
                    // read and not used.
                    if (isServerMode) {
                        StringTokenizer tokenizer = new StringTokenizer(read_data, "@");
                        while (tokenizer.hasMoreTokens()) {
                            String serverMsg = tokenizer.nextToken();

                            stackResponse.add(serverMsg);

                            Logger.addRecordToLog("read data:" + serverMsg);

                            handler.post(responseRunnable);

                            Logger.addRecordToLog("runnable posted");
                        }
                    }

                } catch (final UnknownHostException e) {
                    Logger.addRecordToLog("Unable to find to host!" + e.toString());
                } catch (final ConnectException e) {
                    Logger.addRecordToLog("Connection refused!" + e.toString());
                } catch (final IOException e) {
                    Logger.addRecordToLog("Failed to connect to host!" + e.toString());
                } catch (final Exception e) {
                    Logger.addRecordToLog(e.toString());
                }finally {
                    // Runs on every outcome. The progress post balances the count taken in
                    // sendMessage. The socket leaves the stack and is closed unless closePage
                    // already emptied the stack. Finally the streams are closed.
                    Logger.addRecordToLog("run finally block for: " + getClass().getName());
                    executeJobProgress();
                    if (socket != null) {
                        try {
                            if (senderSocketStack.size() > 0)
                            {
                                senderSocketStack.remove(socket);
                                socket.close();
                                Logger.addRecordToLog("SenderSocket closed");
                            }
                        } catch (IOException io) {
                            io.printStackTrace();
                            Logger.addRecordToLog("SenderSocket closing attempt error:" + io.getMessage());
                        } catch (final Exception e) {
                            Logger.addRecordToLog(e.toString());
                        }
                    }

                    try {
                        // Marks this task cancelled, so its result goes to onCancelled rather than
                        // onPostExecute.
                        cancel(true);
                    }catch (final Exception io) {
                        io.printStackTrace();
                        Logger.addRecordToLog("SenderSocket cancelling and closing attempt error:" + io.getMessage());
                    }

                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException io) {
                            io.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataOutputStream closing attempt error:" + io.getMessage());
                        } catch (final Exception e) {
                            Logger.addRecordToLog(e.toString());
                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException io) {
                            io.printStackTrace();
                            Logger.addRecordToLog("SenderSocket dataInputStream closing attempt error:" + io.getMessage());
                        } catch (final Exception e) {
                            Logger.addRecordToLog(e.toString());
                        }
                    }
                }
            }
            return success;
        }
    }

    /**
     * Runs on the Timer thread. In server mode, when not single player, it waits one second and
     * then asks the relay for messages. With fixed-delay scheduling, a 300 ms period therefore
     * gives a poll about every 1.3 s, and sendMessage may also hold this thread while the send cap
     * is reached. Otherwise it keeps the peer listener going.
     */
    public class TimerRunnableListener extends TimerTask{
        @Override
        public void run() {
            try
            {
                if (isServerMode && !isSinglePlayerGame)
                {
                    Thread.sleep(1000);
                    sendMessage(serverModeAddress, globalIP, serverModePort, "GetMessages", true);
                }
                else
                {
                    if (!listening) {
                        if (serverListener != null) {
                            // An AsyncTask can be executed only once, so a finished listener is
                            // rerun by calling doInBackground directly on this timer thread. That
                            // thread then blocks in accept until a peer connects. A task not yet
                            // started is executed normally.
                            if (serverListener.getStatus() == AsyncTask.Status.FINISHED) {
                                Logger.addRecordToLog("timer setting serverListener.doInBackground()");
                                serverListener.doInBackground();
                            } else if (serverListener.getStatus() != AsyncTask.Status.RUNNING) {
                                Logger.addRecordToLog("timer setting serverListener.execute()");
                                serverListener.execute();
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Logger.addRecordToLog(ex.toString());
            }
        }
    }

    /**
     * Each successful attempt accepts one peer connection, answers acknowledged by:<globalIP>
     * before reading the peer's single message, and queues that message for responseRunnable. Up
     * to three attempts are made, each failure followed by a 500 ms pause. It returns true after
     * the first success and false if all three attempts fail.
     */
    public class ServerListener extends AsyncTask<Void, byte[], Boolean> {

        private int port;
        private ServerSocket serverSocket;

        public ServerListener(final int listenPort) throws IOException {
            super();
            this.port = listenPort;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;

            Logger.addRecordToLog("listening: " + listening + ", cancelled?: " + isCancelled());

            // The listening flag makes an entry made while another attempt runs return false at
            // once.
            if (!listening && !isCancelled())
            {
                Socket socket = null;
                DataInputStream dataInputStream = null;
                DataOutputStream dataOutputStream = null;

                int retry = 3;
                int trials = 0;


                while (!success && trials < retry) {
                    try {

                        // Set for the whole attempt and cleared in finally, so the timer does not
                        // start another run meanwhile.
                        listening = true;

                        try {
                            // Looper.prepare throws on a thread that already has a looper, as on a
                            // repeated call on the same timer thread; that exception is caught and
                            // logged.
                            Looper.prepare();
                        }catch (final RuntimeException re)
                        {
                            Logger.addRecordToLog("runtime exception: " + re.getMessage());
                            re.printStackTrace();
                        }

                        try
                        {

                            // The ServerSocket is created on the first attempt and kept for later
                            // attempts and later reruns of this task.
                            if (serverSocket == null) {
                                serverSocket = new ServerSocket(port);
                                serverSocket.setReuseAddress(true);
                            }

                            socket = serverSocket.accept();

                            dataInputStream = new DataInputStream(socket.getInputStream());
                            dataOutputStream = new DataOutputStream(socket.getOutputStream());

                            dataOutputStream.writeUTF("acknowledged by:" + globalIP);

                            Logger.addRecordToLog("acknowledged by:" + globalIP);

                            dataOutputStream.flush();

                            String read_data = dataInputStream.readUTF();
                            stackResponse.add(read_data);

                            Logger.addRecordToLog("read data:" + read_data);

                            handler.post(responseRunnable);

                            Logger.addRecordToLog("runnable posted");

                            // Set only after the message is queued, and it ends the retry loop.
                            success = true;
                        }
                        catch (final IOException ioex)
                        {
                            // An I/O failure, such as the port being in use or the socket closed
                            // by closeListenerSocket, waits 500 ms before the next of the three
                            // attempts.
                            try {
                                Thread.sleep(500);
                                Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                            }  catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            Logger.addRecordToLog(ioex.getMessage());
                            Logger.addRecordToLog("Failed to host, port used by other applications");
                            success = false;
                        } catch (final Exception e) {
                            try {
                                Thread.sleep(500);
                                Logger.addRecordToLog("Thread.sleep(500)//for port to be freed");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            success = false;
                            Logger.addRecordToLog(e.toString());
                        }
                        trials++;
                    } finally {
                        Logger.addRecordToLog("run finally block for: " + getClass().getName());
                        if (socket != null) {
                            try {
                                socket.close();
                                Logger.addRecordToLog("Listener's socket closed");
                            } catch (IOException io) {
                                io.printStackTrace();
                                Logger.addRecordToLog("Listener's socket closing attempt error:" + io.getMessage());
                            }
                        }
                        if (dataInputStream != null) {
                            try {
                                dataInputStream.close();
                            } catch (IOException io) {
                                io.printStackTrace();
                                Logger.addRecordToLog("dataInputStream closing attempt error:" + io.getMessage());
                            } catch (final Exception e) {
                                Logger.addRecordToLog(e.toString());
                            }
                        }
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.close();
                            } catch (IOException io) {
                                io.printStackTrace();
                                Logger.addRecordToLog("dataOutputStream closing attempt error:" + io.getMessage());
                            } catch (final Exception e) {
                                Logger.addRecordToLog(e.toString());
                            }
                        }

                        // Cleared after each attempt so the next attempt or timer run may proceed.
                        listening = false;
                    }
                }
            }
            return success;
        }
    }
}
