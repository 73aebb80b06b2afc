/*
 * Runs the RMS socket.io stand-in (stubs/rms/server.js, node with npm's socket.io 0.9.19) for
 * the start and the tests, and sends events into its rooms as the game's servers would.
 */
package jp.cyriria.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class RmsServer {

    public static final int PORT = 18081;

    final Process process;

    RmsServer(Process process) {
        this.process = process;
    }

    /** Starts the server and waits until it listens. */
    public static RmsServer start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/rms/server.js").redirectErrorStream(true);
        builder.environment().put("RMS_PORT", String.valueOf(PORT));
        Process process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("rms listening")) {
            process.destroy();
            throw new IOException("the RMS stand-in did not start: " + line);
        }
        return new RmsServer(process);
    }

    public String url() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    /** Sends the event to the channel's room; returns how many clients were in it. */
    public int emit(String channel, String event, JSONObject data) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + "emit").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(new JSONObject().put("channel", channel).put("event", event).put("data", data).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return new JSONObject(in.readLine()).getInt("delivered");
        }
    }

    public void stop() {
        process.destroy();
    }
}
