/*
 * Exercises the driver-center HTTP endpoints. It reads the driver registry, switches the download
 * repository mode, and runs a background download of the first library of the sybase entry, then
 * checks the file recorded as installed. The repository mode is server-side state that all three
 * tests share. For that reason the download test sets INTERNATIONAL mode itself instead of relying
 * on whatever mode downloadConfigModes left behind, which may be CUSTOM pointing at the test host.
 */
package com.elravik.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elravik.ApiTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Driver center over HTTP: registry catalog, download config, one-click download of the curated jTDS driver (Maven Central). */
class DriverDownloadApiTest extends ApiTestBase {

    /**
     * Expected first resolved repository in INTERNATIONAL mode, written without a trailing slash.
     */
    static final String CENTRAL = "https://repo.maven.apache.org/maven2";

    @Test
    void registryCatalogListsBundledAndCuratedDrivers() {
        List<Map<String, Object>> drivers = data(get("/api/drivers"));
        // orElseThrow fails the test if the catalog has no mariadb entry at all.
        Map<String, Object> mariadb = drivers.stream().filter(d -> "mariadb".equals(d.get("id"))).findFirst().orElseThrow();
        assertEquals("BUNDLED", mariadb.get("distribution"));
        assertEquals("BUILT_IN", mariadb.get("availability"));
        Map<String, Object> sybase = data(get("/api/drivers/sybase"));
        assertEquals("CNB_CURATED", sybase.get("distribution"));
        assertEquals("net.sourceforge.jtds.jdbc.Driver", sybase.get("driverClass"));
        // An unknown id only has to be answered with a non-200 code; no specific error code is
        // checked.
        assertNotEquals(200, get("/api/drivers/no-such-driver").get("code"));
    }

    @Test
    void downloadConfigModes() {
        // A CUSTOM URL using plain http is rejected with 400, while the https URL on the next line
        // is accepted.
        assertEquals(400, put("/api/drivers/download-config", Map.of("mode", "CUSTOM", "customUrl", "http://repo.test/m2")).get("code"));
        Map<String, Object> custom = data(put("/api/drivers/download-config", Map.of("mode", "CUSTOM", "customUrl", "https://repo.test/m2/")));
        assertEquals("https://repo.test/m2", ((List<?>) custom.get("resolvedRepositories")).get(0));
        assertEquals("CUSTOM", ((Map<?, ?>) data(get("/api/drivers/download-config"))).get("mode"));
        Map<String, Object> international = data(put("/api/drivers/download-config", Map.of("mode", "INTERNATIONAL")));
        assertEquals(CENTRAL, ((List<?>) international.get("resolvedRepositories")).get(0));
    }

    @Test
    void downloadCuratedJtdsFromMavenCentral() throws Exception {
        // Resets the shared mode so the download resolves against Maven Central, whatever an
        // earlier test configured.
        data(put("/api/drivers/download-config", Map.of("mode", "INTERNATIONAL")));
        // The 0 in the path selects the first library of the sybase driver.
        Map<String, Object> task = data(post("/api/drivers/sybase/libraries/0/download-tasks", null));
        String taskId = (String) task.get("taskId");
        // Polls at most 240 times at 500 ms, about two minutes, and only while the status is
        // PENDING or RUNNING. Any other status ends the loop early, and the next assertion prints
        // the whole task map.
        for (int i = 0; i < 240 && List.of("PENDING", "RUNNING").contains(task.get("status")); i++) {
            Thread.sleep(500);
            task = data(get("/api/drivers/download-tasks/" + taskId));
        }
        assertEquals("COMPLETED", task.get("status"), "task: " + task);
        assertEquals("PASSED", task.get("verificationStatus"));
        // The task list filtered by driverKey must still contain the finished task.
        List<Map<String, Object>> tasks = data(get("/api/drivers/download-tasks?driverKey=sybase"));
        assertTrue(tasks.stream().anyMatch(t -> taskId.equals(t.get("taskId"))));

        Map<String, Object> sybase = data(get("/api/drivers/sybase"));
        assertEquals("INSTALLED", sybase.get("availability"));
        // Drills into libraries[0].files[0] of the driver detail to get the downloaded file's
        // local path.
        Map<?, ?> file = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) sybase.get("libraries")).get(0)).get("files")).get(0);
        // The file must exist and be non-empty; Files.size throws if the path is missing.
        assertTrue(Files.size(Path.of((String) file.get("path"))) > 0, () -> "file: " + file);
    }
}
