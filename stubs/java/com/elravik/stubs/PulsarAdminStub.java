/*
 * Stand-in for the Apache Pulsar admin REST API (v2), answering only the calls the project makes:
 * clusters, tenants, namespaces of a tenant, persistent and non-persistent topics of a namespace,
 * and creating (PUT) or deleting (DELETE) a topic. It starts like a standalone cluster: cluster
 * "standalone", tenant "public" with namespace "default". State lives in memory. When started with
 * a token, every call must carry "Authorization: Bearer <token>".
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.elravik.stubs.PulsarAdminStub -Dexec.args="18081 [token]"
 */
package com.elravik.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class PulsarAdminStub extends JsonHttpStub {

    private final String token;
    /** tenant -> namespace -> full topic names (persistent://t/ns/x). */
    private final Map<String, Map<String, TreeSet<String>>> tenants = new TreeMap<>();

    public PulsarAdminStub(String token) {
        this.token = token;
        tenants.computeIfAbsent("public", t -> new TreeMap<>()).put("default", new TreeSet<>());
    }

    @Override
    protected Reply handle(Call call) {
        if (token != null && !("Bearer " + token).equals(call.authorization())) {
            return status(401, "Unauthorized");
        }
        List<String> parts = segments(call.path());
        if (parts.size() < 3 || !"admin".equals(parts.get(0)) || !"v2".equals(parts.get(1))) {
            return status(404, "Not found");
        }
        String head = parts.get(2);
        if ("clusters".equals(head) && parts.size() == 3 && "GET".equals(call.method())) {
            return ok(List.of("standalone"));
        }
        if ("tenants".equals(head) && parts.size() == 3 && "GET".equals(call.method())) {
            return ok(new ArrayList<>(tenants.keySet()));
        }
        if ("namespaces".equals(head) && parts.size() == 4 && "GET".equals(call.method())) {
            Map<String, TreeSet<String>> namespaces = tenants.get(parts.get(3));
            if (namespaces == null) {
                return status(404, "Tenant does not exist");
            }
            return ok(namespaces.keySet().stream().map(ns -> parts.get(3) + "/" + ns).toList());
        }
        if (("persistent".equals(head) || "non-persistent".equals(head)) && parts.size() >= 5) {
            TreeSet<String> topics = tenants.getOrDefault(parts.get(3), Map.of()).get(parts.get(4));
            if (topics == null) {
                return status(404, "Namespace does not exist");
            }
            String prefix = head + "://" + parts.get(3) + "/" + parts.get(4) + "/";
            if (parts.size() == 5 && "GET".equals(call.method())) {
                return ok(topics.stream().filter(t -> t.startsWith(prefix)).toList());
            }
            if (parts.size() == 6) {
                String topic = prefix + parts.get(5);
                if ("PUT".equals(call.method())) {
                    return topics.add(topic) ? new Reply(204, null) : status(409, "This topic already exists");
                }
                if ("DELETE".equals(call.method())) {
                    return topics.remove(topic) ? new Reply(204, null) : status(404, "Topic not found");
                }
            }
        }
        return status(405, "Unsupported " + call.method() + " " + call.path());
    }

    public static void main(String[] args) throws Exception {
        int port = new PulsarAdminStub(args.length > 1 ? args[1] : null).start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("Pulsar admin stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
