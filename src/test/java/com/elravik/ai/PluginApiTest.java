/*
 * Tests the plugin API over HTTP in three areas. The first is the built-in market with install,
 * and the tool catalog fed by installed plugins. The second is a remote market and download served
 * from an in-process JDK HttpServer on loopback. The third is create, read, update and delete of
 * registry entries. The remote test points PluginService at that server by writing its marketUrl
 * field on the unproxied bean. It sets the field back to an empty string afterwards, so later
 * tests in the same context are not left pointing at a stopped server.
 */
package com.elravik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.service.PluginService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/** Plugin market, install from a loopback download, tool catalog and the plugin registry. */
class PluginApiTest extends AiApiTestSupport {

    @Autowired
    PluginService pluginService;

    @Test
    void builtinMarketInstallAndToolCatalog() {
        // Without a remote market URL, the market lists five built-in entries.
        List<Map<String, Object>> market = data(get("/api/plugins/market"));
        assertEquals(5, market.size());
        // Installing a built-in entry enables it at once. Its entryClass records the page route
        // with a route: prefix.
        Map<String, Object> installed = data(post("/api/plugins/market/magic.schema-compare-shortcut/install", null));
        assertEquals("ENABLED", installed.get("status"));
        assertEquals("route:/schema-compare", installed.get("entryClass"));
        // After install, the market listing marks that entry as installed.
        List<Map<String, Object>> after = data(get("/api/plugins/market"));
        assertEquals(true, after.stream().filter(m -> "magic.schema-compare-shortcut".equals(m.get("pluginKey")))
                .findFirst().orElseThrow().get("installed"));
        // The installed page plugin shows up in the tool catalog as a page launch, with its route
        // given without the route: prefix.
        List<Map<String, Object>> tools = data(get("/api/plugins/tools/catalog"));
        Map<String, Object> tool = tools.stream().filter(t -> "magic.schema-compare-shortcut".equals(t.get("pluginKey"))).findFirst().orElseThrow();
        assertEquals("page", tool.get("launchType"));
        assertEquals("/schema-compare", tool.get("route"));
        // post returns the whole answer here rather than data(...), because an unknown market key
        // is an error whose message is checked.
        assertTrue(String.valueOf(post("/api/plugins/market/no.such/install", null).get("message")).contains("not found"));
    }

    @Test
    void remoteMarketDownloadWithChecksum() throws Exception {
        // nanoTime makes the package content unique per run, so the file read back later cannot be
        // a leftover from an earlier run.
        byte[] pkg = ("plugin-package-" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        // The hex SHA-256 of the package goes into the good entry. The bad entry's "00" can never
        // equal a 64-digit digest.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pkg));
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String market = "[{\"pluginKey\":\"ai.remote-ok\",\"name\":\"Remote\",\"version\":\"2.0.0\",\"category\":\"ops\",\"entryType\":\"external\","
                + "\"entryRef\":\"https://x\",\"downloadUrl\":\"" + base + "/files/remote.zip\",\"checksumSha256\":\"" + sha + "\"},"
                + "{\"pluginKey\":\"ai.remote-bad\",\"version\":\"1\",\"downloadUrl\":\"" + base + "/files/remote.zip\",\"checksumSha256\":\"00\"}]";
        // Each handler sends a fixed-length body and closes the exchange. Both market entries
        // download the same bytes from the /files/ context, so they differ only in their checksum.
        server.createContext("/market.json", ex -> {
            byte[] b = market.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/files/", ex -> {
            ex.sendResponseHeaders(200, pkg.length);
            ex.getResponseBody().write(pkg);
            ex.close();
        });
        server.start();
        // pluginService may be a Spring proxy. getTargetObject unwraps it so the private field is
        // set on the bean that does the work.
        Object target = AopTestUtils.getTargetObject(pluginService);
        ReflectionTestUtils.setField(target, "marketUrl", base + "/market.json");
        try {
            List<Map<String, Object>> items = data(get("/api/plugins/market"));
            // The market follows the order of the remote JSON array, with the built-in entries
            // replaced.
            assertEquals(List.of("ai.remote-ok", "ai.remote-bad"), items.stream().map(i -> i.get("pluginKey")).toList());
            Map<String, Object> plugin = data(post("/api/plugins/market/ai.remote-ok/install", null));
            // The download is stored under pluginKey/version/ with the file name taken from the
            // URL, and its location is reported as jarPath.
            Path file = Path.of((String) plugin.get("jarPath"));
            assertTrue(file.endsWith(Path.of("ai.remote-ok", "2.0.0", "remote.zip")), file::toString);
            assertEquals(new String(pkg, StandardCharsets.UTF_8), Files.readString(file));
            // The same bytes against a wrong checksum are refused with a checksum mismatch
            // message.
            Map<String, Object> bad = post("/api/plugins/market/ai.remote-bad/install", null);
            assertTrue(String.valueOf(bad.get("message")).contains("checksum mismatch"), bad::toString);
        } finally {
            // Reset in finally so that later tests fall back to the built-in market even if an
            // assertion fails.
            ReflectionTestUtils.setField(target, "marketUrl", "");
            server.stop(0);
        }
    }

    @Test
    void registryCrud() {
        // A unique key per run avoids the duplicate check catching rows from earlier runs.
        String key = "ai.crud-" + System.nanoTime();
        // Entries created by hand start as PENDING, unlike market installs, which start ENABLED.
        Map<String, Object> created = data(post("/api/plugins", Map.of("pluginKey", key, "name", "Crud", "category", "ops")));
        assertEquals("PENDING", created.get("status"));
        long id = ((Number) created.get("id")).longValue();
        // A second create with the same key is refused; its message must contain the marker text.
        assertTrue(String.valueOf(post("/api/plugins", Map.of("pluginKey", key)).get("message")).contains("插件已存在"));
        List<Map<String, Object>> ops = data(get("/api/plugins?category=ops"));
        assertTrue(ops.stream().anyMatch(p -> key.equals(p.get("pluginKey"))));
        // The new status is passed as a query parameter with an empty body.
        data(post("/api/plugins/" + id + "/status?status=DISABLED", null));
        assertEquals("DISABLED", ((Map<?, ?>) data(get("/api/plugins/" + key))).get("status"));
        data(delete("/api/plugins/" + id));
        // After delete, a lookup by key returns no data.
        assertEquals(null, get("/api/plugins/" + key).get("data"));
    }
}
