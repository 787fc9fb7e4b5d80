// Stand-in for the game's relay server of server mode, which is not rebuilt here: it only lets the
// app's server mode run on this machine. It listens on port 88 (or the port given); each connection
// brings one writeUTF message "type~source~message~destination" and gets one writeUTF reply, the
// messages for the sender joined by "@", or "" when there are none. Hosts and queues live in memory.
// Start: java -cp target/classes relay.RelayServer [port]
package relay;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelayServer implements Runnable, Closeable {

    private final ServerSocket serverSocket;
    private final Map<String, String> hostNames = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> queues = new HashMap<String, List<String>>();

    public RelayServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 88).run();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(5000);
                String request = new DataInputStream(socket.getInputStream()).readUTF();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(reply(request));
                out.flush();
            } catch (IOException e) {
                // A sender that hung up or the relay closing: go on with the next connection.
            }
        }
    }

    private String reply(String request) {
        String[] fields = request.split("~");
        if (fields.length != 4) {
            return "";
        }
        String type = fields[0];
        String source = fields[1];
        String message = fields[2];
        String command = message.split(":")[0];
        String value = message.substring(message.indexOf(':') + 1);

        if (command.equals("IamHost")) {
            hostNames.put(source, value);
        } else if (command.equals("StopHosting")) {
            hostNames.remove(source);
        } else if (command.equals("GetHost")) {
            List<String> hosts = new ArrayList<String>();
            for (Map.Entry<String, String> host : hostNames.entrySet()) {
                hosts.add("host~" + host.getKey() + "~HostResponse:" + host.getKey() + "-" + host.getValue());
            }
            return String.join("@", hosts);
        } else if (command.equals("GetMessages")) {
            List<String> queued = queues.remove(source);
            return queued == null ? "" : String.join("@", queued);
        } else {
            queues.computeIfAbsent(fields[3], k -> new ArrayList<String>()).add(type + "~" + source + "~" + message);
        }
        return "";
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
