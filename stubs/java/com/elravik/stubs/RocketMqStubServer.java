/*
 * Launcher of a real Apache RocketMQ name server (rocketmq-namesrv) and one master broker
 * (rocketmq-broker) in one JVM, both listening on 127.0.0.1, the broker registering itself as
 * 127.0.0.1 (brokerIP1), with a small commit log and its store under the given folder. Topics are
 * not auto-created. The broker's HA (replication) acceptor listens on a free loopback port.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.elravik.stubs.RocketMqStubServer -Dexec.args="9876 10911 target/rocketmq-data"
 * Tests start it in-process with start(0, 0, dir) (free ports).
 */
package com.elravik.stubs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.DefaultMessageStore;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.apache.rocketmq.store.ha.DefaultHAService;

public final class RocketMqStubServer {

    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final int namesrvPort;

    private RocketMqStubServer(NamesrvController namesrv, BrokerController broker, int namesrvPort) {
        this.namesrv = namesrv;
        this.broker = broker;
        this.namesrvPort = namesrvPort;
    }

    /** Starts the name server and the broker (port 0 = a free port). */
    public static RocketMqStubServer start(int namesrvPort, int brokerPort, File dir) throws Exception {
        dir.mkdirs();
        String home = dir.getAbsolutePath();
        System.setProperty("rocketmq.home.dir", home);
        // as the brokers' and name servers' own start-up classes do; unset (no client in this JVM), the broker
        // registers as version 0 and the name server reads no topic from its registrations
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        namesrvPort = namesrvPort > 0 ? namesrvPort : freePort();
        brokerPort = brokerPort > 0 ? brokerPort : freePort();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setRocketmqHome(home);
        namesrvConfig.setKvConfigPath(home + "/namesrv/kvConfig.json");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setBindAddress("127.0.0.1");
        namesrvNetty.setListenPort(namesrvPort);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty, new NettyClientConfig());
        if (!namesrv.initialize()) {
            throw new IllegalStateException("RocketMQ name server failed to initialize");
        }
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setRocketmqHome(home);
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerClusterName("DefaultCluster");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
        brokerConfig.setAutoCreateTopicEnable(false);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setBindAddress("127.0.0.1");
        brokerNetty.setListenPort(brokerPort);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(home + "/store");
        store.setStorePathCommitLog(home + "/store/commitlog");
        store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(30_000 * 20);
        store.setMappedFileSizeTimerLog(4 * 1024 * 1024);
        store.setTimerWheelEnable(false);
        store.setHaListenPort(0);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            namesrv.shutdown();
            throw new IllegalStateException("RocketMQ broker failed to initialize");
        }
        broker.start();
        // the broker registers with the name server asynchronously: answer only once it is routable
        for (int i = 0; i < 300 && namesrv.getRouteInfoManager().getAllClusterInfo().getBrokerAddrTable().isEmpty(); i++) {
            Thread.sleep(100);
        }
        return new RocketMqStubServer(namesrv, broker, namesrvPort);
    }

    public int namesrvPort() {
        return namesrvPort;
    }

    public void stop() {
        broker.shutdown();
        namesrv.shutdown();
    }

    /**
     * The broker's HA acceptor has no bind-address setting and would listen on every interface; the
     * broker loads this HA service instead (src/test/resources/META-INF/service/...HAService), which
     * points the acceptor at a free loopback port before it starts.
     */
    public static class LoopbackHAService extends DefaultHAService {
        @Override
        public void init(DefaultMessageStore store) throws java.io.IOException {
            super.init(store);
            try {
                Field address = Class.forName("org.apache.rocketmq.store.ha.DefaultHAService$AcceptSocketService")
                        .getDeclaredField("socketAddressListen");
                address.setAccessible(true);
                address.set(acceptSocketService, new InetSocketAddress("127.0.0.1", 0));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        RocketMqStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9876,
                args.length > 1 ? Integer.parseInt(args[1]) : 10911,
                new File(args.length > 2 ? args[2] : "target/rocketmq-data"));
        System.out.println("RocketMQ name server on 127.0.0.1:" + server.namesrvPort() + " with broker-a");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
