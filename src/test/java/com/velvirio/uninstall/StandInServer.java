/*
 * Starts SdkServer as a child Java process once per JVM and keeps it for the whole test run. A
 * daemon thread copies every line the server prints into LINES. start records a mark, so await
 * only matches lines printed after the current test called start. await polls those lines for up
 * to 10 seconds and parses the JSON body that follows the path and verdict.
 */
package com.velvirio.uninstall;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Runs stubs/server/SdkServer.java on the port of uninstall.server, once a test run, and reads what it prints. */
final class StandInServer {

    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    private static Process process;
    private static int mark;

    /** Starts the server if it is not running yet; later lines count from here on. */
    static synchronized void start() throws Exception {
        if (process == null) {
            // The port comes from the uninstall.server property. URL.getPort gives -1 when that
            // URL names no port.
            int port = new URL(System.getProperty("uninstall.server")).getPort();
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/SdkServer.java", String.valueOf(port)).redirectErrorStream(true).start();
            // The server is destroyed when the test JVM exits, not after each test.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the server prints its first line, which it does only after it has bound
            // the port.
            String first = reader.readLine();
            if (first == null || !first.contains("listening")) {
                fail("stand-in server did not start: " + first);
            }
            // Draining output on a separate thread keeps the child from stalling on a full pipe.
            // Being a daemon, the thread does not hold the JVM open.
            Thread pump = new Thread(() -> reader.lines().forEach(LINES::add));
            pump.setDaemon(true);
            pump.start();
        }
        // Set on every call, so each test sees only its own requests.
        mark = LINES.size();
    }

    /** The body of the first request line since start() that holds every part. */
    static JSONObject await(String... parts) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // synchronizedList does not lock iteration by itself, so the list is held while the
            // subList is walked.
            synchronized (LINES) {
                for (String line : LINES.subList(mark, LINES.size())) {
                    if (Arrays.stream(parts).allMatch(line::contains)) {
                        // Server lines read "path status verdict body", for example
                        // "/api/v1/clients/events 200 verified {...}", so the body starts at the
                        // first '{'.
                        return new JSONObject(line.substring(line.indexOf('{')));
                    }
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return after it is never reached.
        fail("no request line with " + Arrays.toString(parts) + " in " + LINES.subList(mark, LINES.size()));
        return null;
    }
}
