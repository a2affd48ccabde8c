/*
 * Launcher of a real Apache ZooKeeper server (standalone, from the org.apache.zookeeper:zookeeper
 * jar) on a loopback port, with the AdminServer off (it would take 8080) and a data folder given
 * on the command line.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.elravik.stubs.ZooKeeperStubServer -Dexec.args="2181 target/zookeeper-data"
 * Tests start it in-process with start(0, dir) (a free port).
 */
package com.elravik.stubs;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public final class ZooKeeperStubServer {

    private ZooKeeperStubServer() {
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); the bound port is getLocalPort(). */
    public static ServerCnxnFactory start(int port, File dataDir) throws Exception {
        System.setProperty("zookeeper.admin.enableServer", "false");
        dataDir.mkdirs();
        ZooKeeperServer server = new ZooKeeperServer(dataDir, dataDir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 60);
        factory.startup(server);
        return factory;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2181;
        File dir = new File(args.length > 1 ? args[1] : "target/zookeeper-data");
        ServerCnxnFactory factory = start(port, dir);
        System.out.println("ZooKeeper server listening on 127.0.0.1:" + factory.getLocalPort());
        Runtime.getRuntime().addShutdownHook(new Thread(factory::shutdown));
        factory.join();
    }
}
