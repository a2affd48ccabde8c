/*
 * Opens SSH local port forwards for data sources through JSch, keeping one session per data source
 * id in a shared concurrent map. open(config) resolves the effective SSH settings and delegates to
 * the two-argument open. That method either adds a forward on a live session with the same host,
 * port and user, or connects a new session, registers it and disconnects the connected session it
 * replaced. Configs without an id are keyed by the negated current thread id, so closeUnsaved only
 * finds the tunnel when called on the thread that opened it. close and isOpen read the same map.
 */
package com.elravik.config;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.elravik.entity.DataSource;
import com.elravik.service.SshConfigResolver;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshTunnel {
    private static final Logger log = LoggerFactory.getLogger(SshTunnel.class);
    static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000;
    /**
     * Keyed by data source id, or by a negative thread id for unsaved configs; shared by every
     * caller and every thread.
     */
    static final Map<Long, Session> sessions = new ConcurrentHashMap<>();

    public static int open(DataSource config) throws Exception {
        SshConfigResolver.EffectiveSshConfig ssh = SshConfigResolver.resolve(config);
        // A null result means SSH is not enabled for this data source, so there is nothing to
        // tunnel through.
        if (ssh == null) {
            throw new IllegalStateException("数据源未启用 SSH（sshEnabled != 1），无法建立隧道");
        }
        return open(config, ssh);
    }

    public static int open(DataSource config, SshConfigResolver.EffectiveSshConfig ssh) throws Exception {
        // 未保存的数据源（连接测试）按线程登记，测试结束由 closeUnsaved() 断开
        Long id = config.getId() != null ? config.getId() : -Thread.currentThread().getId();
        // A missing SSH port falls back to the standard port 22, and the reuse check below
        // compares against this resolved value.
        int sshPort = ssh.port() != null ? ssh.port() : 22;
        Session live = sessions.get(id);
        // 同一数据源的新连接池复用仍存活且配置相同的会话，只新增本地转发，不断开其他连接池在用的隧道
        if (live != null && live.isConnected() && live.getHost().equals(ssh.host()) && live.getPort() == sshPort
                && Objects.equals(live.getUserName(), ssh.username())) {
            // Local port 0 lets JSch pick a free port, so each pool sharing the session gets its
            // own forward and its own returned port.
            return live.setPortForwardingL(0, config.getHost(), config.getPort());
        }
        JSch jsch = new JSch();
        if (ssh.privateKey() != null && !ssh.privateKey().isBlank()) {
            byte[] key = ssh.privateKey().getBytes();
            byte[] passphrase = ssh.passphrase() != null ? ssh.passphrase().getBytes() : null;
            // The passphrase stays null when none is configured, which the key load accepts for an
            // unencrypted key.
            jsch.addIdentity("key", key, null, passphrase);
        }

        Session session = jsch.getSession(ssh.username(), ssh.host(), sshPort);
        if (ssh.password() != null && !ssh.password().isBlank()) {
            session.setPassword(ssh.password());
        }

        // Host key checking is off, so a host missing from known_hosts does not fail the connect.
        session.setConfig("StrictHostKeyChecking", "no");
        // The configured timeout is in seconds: 5 becomes 5000 ms, while null, 0 or a negative
        // value uses the 10 000 ms default.
        int connectTimeout = ssh.timeout() != null && ssh.timeout() > 0
                ? ssh.timeout() * 1000
                : DEFAULT_CONNECT_TIMEOUT_MILLIS;
        session.connect(connectTimeout);

        int localPort;
        try {
            localPort = session.setPortForwardingL(0, config.getHost(), config.getPort());
        } catch (Exception e) {
            // The session is not yet in the map, so it is disconnected here or nothing else would
            // ever close it.
            session.disconnect();
            throw e;
        }

        // Replacing the entry drops the older session, for example one to a different host;
        // disconnecting it also ends every forward other pools held on it.
        Session previous = sessions.put(id, session);
        if (previous != null && previous != session && previous.isConnected()) {
            previous.disconnect();
        }
        log.info("SSH tunnel opened: localhost:{} -> {}:{}", localPort, config.getHost(), config.getPort());
        return localPort;
    }

    public static void close(Long id) {
        Session session = sessions.remove(id);
        if (session != null && session.isConnected()) {
            session.disconnect();
            log.info("SSH tunnel closed for datasource: {}", id);
        }
    }

    public static void closeUnsaved() {
        close(-Thread.currentThread().getId());
    }

    public static boolean isOpen(Long id) {
        Session s = sessions.get(id);
        return s != null && s.isConnected();
    }
}
