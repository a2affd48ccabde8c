/*
 * Stand-in for a MongoDB server: starts mongo-java-server (a real MongoDB wire-protocol server,
 * de.bwaldvogel, in-memory backend, no auth) on a loopback port. State lives in memory only.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.elravik.stubs.MongoStubServer -Dexec.args="27017"
 * Tests start it in-process with start(0) (a free port).
 */
package com.elravik.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public final class MongoStubServer {

    private MongoStubServer() {
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); the bound port is getLocalAddress().getPort(). */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static int port(MongoServer server) {
        return ((InetSocketAddress) server.getLocalAddress()).getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = start(port);
        System.out.println("MongoDB stand-in (mongo-java-server) listening on 127.0.0.1:" + port(server));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        Thread.currentThread().join();
    }
}
