// Stand-in for the AceStream engine, another app: the binder of its IAceStreamEngine service. On
// startEngine it reports starting, listens on loopback, speaks the engine's line protocol (HELLOBG /
// HELLOTS with a key, READY / AUTH, START with the stream url, STATUS lines, STOP / SHUTDOWN),
// serves each content's stream bytes over HTTP, then reports ready with its API port. A content id
// that is not 40 hex digits is not found: the engine answers with an error status.
package standin;

import android.os.RemoteException;

import org.acestream.engine.service.v0.IAceStreamEngine;
import org.acestream.engine.service.v0.IAceStreamEngineCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class AceEngineStandIn extends IAceStreamEngine.Stub {
    private final List<IAceStreamEngineCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private ServerSocket mApiSocket;
    private ServerSocket mHttpSocket;

    /**
     * The bytes of a content's stream.
     */
    public static byte[] content(String key) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < 4000; i++)
            bytes.writeBytes(("TS " + key + " " + i + "\n").getBytes(StandardCharsets.US_ASCII));
        return bytes.toByteArray();
    }

    @Override
    public void registerCallback(IAceStreamEngineCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IAceStreamEngineCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void startEngine() {
        new Thread(() -> {
            try {
                for (IAceStreamEngineCallback callback : mCallbacks)
                    callback.onStarting();
                synchronized (this) {
                    if (mApiSocket == null) {
                        mApiSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                        mHttpSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                        accept(mApiSocket, false);
                        accept(mHttpSocket, true);
                    }
                }
                for (IAceStreamEngineCallback callback : mCallbacks)
                    callback.onReady(mApiSocket.getLocalPort());
            } catch (IOException | RemoteException e) {
                throw new RuntimeException(e);
            }
        }, "AceEngineStandIn").start();
    }

    private void accept(ServerSocket server, boolean http) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            if (http)
                                serveStream(s);
                            else
                                speak(s);
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void speak(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "HELLOBG":
                    out.print("HELLOTS version=3.1 key=" + Long.toHexString(new Random().nextLong()) + "\r\n");
                    break;
                case "READY":
                    out.print("AUTH 1\r\nEVENT getuserdata\r\n");
                    break;
                case "START": {
                    String key = words.length > 2 ? words[2] : "";
                    if ("PID".equals(words[1]) && !key.matches("[0-9a-f]{40}")) {
                        out.print("STATUS main:err;1;content not found\r\n");
                        break;
                    }
                    out.print("STATUS main:starting\r\n");
                    out.print("STATUS main:prebuf;50;0;0;0;300;0;0;12;0;0;0\r\n");
                    out.print("START url=http%3A//127.0.0.1:" + mHttpSocket.getLocalPort() + "/content/" + key + "\r\n");
                    break;
                }
                case "SHUTDOWN":
                    return;
            }
            out.flush();
        }
    }

    private void serveStream(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        OutputStream out = socket.getOutputStream();
        String[] words = request != null ? request.split(" ") : new String[0];
        if (words.length < 2 || !words[1].startsWith("/content/")) {
            out.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] body = content(words[1].substring(9));
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }
}
