/*
 * Serves one generated file over HTTP on the loopback interface. start() binds a system-chosen
 * port and runs an accept loop on a daemon thread, giving each connection its own daemon thread.
 * serve() reads the request line and headers, lets the ManifestWriter fill an in-memory body,
 * writes a response with a Content-Length and closes the socket. getUrl() reflects the bound port,
 * so it is only usable after start().
 */
package com.longtailvideo.jwplayer.media.streaming;

import com.longtailvideo.jwplayer.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A loopback HTTP server for one file: a GET of getUrl() is answered with what the ManifestWriter
 * writes (404 when it writes nothing). Each request is served on its own daemon thread.
 */
public class StreamingServer {
    private static final String TAG = "StreamingServer";

    /** Writes the file's content for one request; may block until the content is known. */
    public interface ManifestWriter {
        void writeManifest(OutputStream os, String userAgent);
    }

    private final String mimeType;
    private final String fileName;
    private ManifestWriter manifestWriter;
    private ServerSocket serverSocket;

    public StreamingServer(String mimeType, String fileName) {
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    public void setManifestWriter(ManifestWriter manifestWriter) {
        this.manifestWriter = manifestWriter;
    }

    /** Listens on a free port of 127.0.0.1; does nothing when already listening. */
    public synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Logger.error(TAG, "Cannot listen: " + e);
            return;
        }
        final ServerSocket server = serverSocket;
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The loop ends only when accept() throws, for example once the socket is
                        // closed.
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "Stopped: " + e);
                }
            }
        });
    }

    public synchronized String getUrl() {
        // Until start() succeeds the port reads 0, giving a URL nothing listens on.
        return "http://127.0.0.1:" + (serverSocket == null ? 0 : serverSocket.getLocalPort()) + "/" + fileName;
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // String.valueOf turns a missing request line into "null", which splits into one part
            // and so ends as a 404.
            String[] request = String.valueOf(in.readLine()).split(" ");
            String userAgent = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("user-agent:")) {
                    // 11 is the length of "user-agent:"; the header name is matched
                    // case-insensitively.
                    userAgent = line.substring(11).trim();
                }
            }
            // Buffering the whole body first lets the header carry its exact Content-Length.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The query string is ignored, so "/name?x=1" matches "/name"; any other method or
            // path leaves the body empty.
            if (request.length > 1 && request[0].equals("GET") && request[1].split("\\?")[0].equals("/" + fileName)
                    && manifestWriter != null) {
                manifestWriter.writeManifest(body, userAgent);
            }
            OutputStream out = socket.getOutputStream();
            // An empty body, from a wrong request or from a writer that wrote nothing, becomes a
            // 404 with Content-Length 0.
            out.write(((body.size() > 0 ? "HTTP/1.1 200 OK\r\nContent-Type: " + mimeType : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            body.writeTo(out);
            out.flush();
        } catch (IOException e) {
            Logger.error(TAG, "Request failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, TAG);
        thread.setDaemon(true);
        thread.start();
    }
}
