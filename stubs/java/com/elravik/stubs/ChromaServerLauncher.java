/*
 * Launcher of a real Chroma server: the `chroma` command of the npm package chromadb installed in
 * stubs/chroma (cd stubs/chroma && npm ci; done here when missing), run on a loopback port with its
 * data in the given folder. Used in-process by the tests; by hand:
 *   cd stubs/chroma && npx chroma run --path ../../target/chroma-data --host 127.0.0.1 --port 18000
 */
package com.elravik.stubs;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class ChromaServerLauncher {

    private final Process process;
    private final int port;

    private ChromaServerLauncher(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts Chroma on a free loopback port and waits (up to 60 s) until its heartbeat answers. */
    public static ChromaServerLauncher start(File dataDir) throws Exception {
        File home = new File("stubs/chroma");
        File command = new File(home, "node_modules/.bin/chroma");
        if (!command.canExecute()) {
            // a clean clone: install the pinned package first (package-lock.json)
            dataDir.mkdirs();
            new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(home).redirectErrorStream(true)
                    .redirectOutput(new File(dataDir, "npm-ci.log")).start().waitFor();
        }
        if (!command.canExecute()) {
            throw new IllegalStateException("Chroma is not installed: run `npm ci` in " + home.getAbsolutePath());
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        dataDir.mkdirs();
        File log = new File(dataDir, "chroma.log");
        Process process = new ProcessBuilder(command.getAbsolutePath(), "run", "--path", dataDir.getAbsolutePath(),
                "--host", "127.0.0.1", "--port", String.valueOf(port))
                .directory(home).redirectErrorStream(true).redirectOutput(log).start();
        ChromaServerLauncher launcher = new ChromaServerLauncher(process, port);
        HttpClient client = HttpClient.newHttpClient();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Chroma exited, see " + log.getAbsolutePath());
            }
            try {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/api/v2/heartbeat")).timeout(Duration.ofSeconds(2)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    return launcher;
                }
            } catch (Exception notYet) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        launcher.stop();
        throw new IllegalStateException("Chroma did not answer within 60 s, see " + log.getAbsolutePath());
    }

    public int port() {
        return port;
    }

    public void stop() {
        process.destroy();
    }
}
