package main.java.bingoapp;

import android.os.Looper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The other phone of a peer-to-peer game, played by the test on its own loopback address and the
 * app's port: it takes each message as ServerListener does, with an acknowledgement, and sends as
 * SenderSocket does, to the app's listener on 127.0.0.1.
 */
class FakePhone implements Closeable {

    /**
     * The address this phone binds, also written as the source of every message it sends.
     */
    final String ip;
    /**
     * One port for both sides: this phone binds it on its own address and sends to it on
     * 127.0.0.1.
     */
    private final int port;
    private final ServerSocket serverSocket;
    /**
     * Shared by the listen thread, which adds, and the test thread, which takes; every access
     * locks it.
     */
    private final List<String> received = new ArrayList<>();
    /** What the phone does with a message before it acknowledges it. */
    volatile Consumer<String> onMessage = message -> { };

    FakePhone(String ip, int port) throws IOException {
        this.ip = ip;
        this.port = port;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(ip, port));
        // The thread lives until close: after that, accept throws, the catch swallows it, and the
        // loop test ends the loop.
        new Thread(this::listen).start();
    }

    private void listen() {
        while (!serverSocket.isClosed()) {
            // Each connection carries exactly one writeUTF message; the socket is closed after the
            // reply.
            try (Socket socket = serverSocket.accept()) {
                String message = new DataInputStream(socket.getInputStream()).readUTF();
                synchronized (received) {
                    received.add(message);
                }
                // The handler runs before the acknowledgement, so a sender blocks until it
                // returns. A test can use this to keep the app waiting.
                onMessage.accept(message);
                // The reply is the text the app reads as its acknowledgement, naming this phone's
                // address.
                new DataOutputStream(socket.getOutputStream()).writeUTF("acknowledged by:" + ip);
            } catch (IOException e) {
                // the app hung up, or the phone is closed
            }
        }
    }

    /** Waits, while the app runs, for a message whose text starts so; returns its text. */
    String expect(String start) throws InterruptedException {
        final String[] found = {null};
        // waitUntil idles the main looper between polls, so the app keeps handling its sockets
        // while this waits.
        AppTest.waitUntil(start, () -> {
            synchronized (received) {
                return (found[0] = AppTest.takeMessage(received, start)) != null;
            }
        });
        return found[0];
    }

    /**
     * Sends "type~ip~message" to the app once its listener takes connections, and waits for the
     * acknowledgement. On the test's thread the app's main looper runs meanwhile: the listener
     * takes the next connection only after the last one has been handed to it.
     */
    void send(String type, String message) {
        long end = System.currentTimeMillis() + 20000;
        // Off the main thread, for example from onMessage on the listen thread, the looper is not
        // idled here: only the main thread may idle it.
        boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                new DataOutputStream(socket.getOutputStream()).writeUTF(type + "~" + ip + "~" + message);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Polling available, instead of a blocking read, lets the app's looper run while
                // the reply is pending. Without idling, the app would never hand the message on
                // and never acknowledge it.
                while (in.available() == 0) {
                    if (System.currentTimeMillis() > end)
                        throw new AssertionError("no acknowledgement of " + message);
                    if (onMainThread)
                        AppTest.idle();
                    Thread.sleep(20);
                }
                in.readUTF();
                return;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("the app does not listen", e);
                sleep();
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
