/*
 * Drives connection import and backup endpoints over HTTP, then checks the outcome through the
 * mapper and through the saved-connection test endpoint. Imported files go up as multipart
 * uploads, the passphrase being optional. Each test confirms that the stored passwords still log
 * in to a real MariaDB account that is created once before all tests. The backup test runs export,
 * inspect and restore in order: one exported file is reused by the later calls, and a row is
 * deleted between inspect and restore so that the restore has exactly one connection to create.
 */
package com.elravik.datasource;

import static com.elravik.datasource.DataSourceApiTest.MARIA_PASSWORD;
import static com.elravik.datasource.DataSourceApiTest.MARIA_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.ApiTestBase;
import com.elravik.entity.DataSource;
import com.elravik.mapper.DataSourceMapper;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/** Connection imports (Navicat / DBeaver / DataGrip / batch) and encrypted connection backups over HTTP. */
class ConnectionImportBackupApiTest extends ApiTestBase {

    /**
     * Reads rows straight from the table to check what an import or restore stored, without going
     * through the API.
     */
    @Autowired
    DataSourceMapper dataSourceMapper;

    @BeforeAll
    static void mariaUser() throws Exception {
        // Reuses the account setup from DataSourceApiTest, so that imported passwords are checked
        // against a login that needs a password.
        DataSourceApiTest.createMariaUser();
    }

    /**
     * Returns the raw response envelope rather than the unwrapped data, so that error cases can
     * read its "code".
     */
    Map<String, Object> upload(String path, byte[] content, String passphrase) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename makes the multipart writer send the bytes as a file part. Without
        // a filename, the resource would not be sent as a file part, and the endpoints expect the
        // "file" field to be an uploaded file.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return "upload.bin";
            }
        });
        // Import endpoints pass null and send no passphrase field, while backup inspect and
        // restore need it to decrypt.
        if (passphrase != null) {
            form.add("passphrase", passphrase);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), MAP).getBody();
    }

    /**
     * Looks the row up by its unique test name. It returns null when nothing matches, so a failed
     * import shows up as a null pointer in the caller.
     */
    DataSource byName(String name) {
        return dataSourceMapper.selectOne(new LambdaQueryWrapper<DataSource>().eq(DataSource::getName, name));
    }

    boolean connects(DataSource ds) {
        // Boolean.TRUE.equals maps a null or non-boolean payload to false, so a failed connection
        // test becomes a false assertion rather than an exception.
        return Boolean.TRUE.equals(data(post("/api/datasource/" + ds.getId() + "/test", null)));
    }

    /** Navicat 12+ stores passwords as hex of AES-128-CBC with a fixed key and IV. */
    static String navicatEncrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("libcckeylibcckey".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec("libcciv libcciv ".getBytes(StandardCharsets.US_ASCII)));
        // PKCS5 padding rounds the UTF-8 bytes up to whole 16-byte blocks. The 10-byte
        // MARIA_PASSWORD becomes one block, which is 32 upper-case hex characters.
        return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void importNavicatNcx() throws Exception {
        // The file holds one valid MariaDB entry with an encrypted password and one entry with an
        // unknown ConnType, so the import should partly succeed.
        String ncx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Connections Ver=\"1.5\">"
                + "<Connection ConnectionName=\"dsapi-nav-maria\" ConnType=\"MARIADB\" Host=\"127.0.0.1\" Port=\"3306\""
                + " Database=\"test\" UserName=\"" + MARIA_USER + "\" Password=\"" + navicatEncrypt(MARIA_PASSWORD) + "\" SSH=\"false\"/>"
                + "<Connection ConnectionName=\"dsapi-nav-odd\" ConnType=\"NOSUCHDB\" Host=\"h\" Port=\"1\"/>"
                + "</Connections>";
        Map<String, Object> result = data(upload("/api/datasource/import/navicat", ncx.getBytes(StandardCharsets.UTF_8), null));
        // Counts are per entry: the bad entry is reported as failed without aborting the valid
        // one.
        assertEquals(1, result.get("success"));
        assertEquals(1, result.get("failed"));
        // Only entries that succeeded are listed in "names". The failed one appears only in
        // "errors", by its connection name.
        assertEquals(List.of("dsapi-nav-maria"), result.get("names"));
        assertTrue(String.valueOf(result.get("errors")).contains("dsapi-nav-odd"));

        DataSource imported = byName("dsapi-nav-maria");
        // The stored password differs from the plaintext, yet the connection test passes. This
        // shows that the import recovered the real password from the file's hex form.
        assertNotEquals(MARIA_PASSWORD, imported.getPassword());
        assertTrue(connects(imported));
        // A file that does not parse fails the whole request with code 500 instead of reporting
        // zero successes.
        assertEquals(500, upload("/api/datasource/import/navicat", "not xml".getBytes(StandardCharsets.UTF_8), null).get("code"));
    }

    @Test
    void importDBeaverDataSourcesJson() {
        // The MariaDB entry is declared with provider "mysql" and driver "mariaDB", and the dbType
        // assertion later checks that it still resolves to MARIADB. The PostgreSQL entry has no
        // password at all.
        String json = "{\"folders\":{},\"connections\":{"
                + "\"mariaDB-1\":{\"provider\":\"mysql\",\"driver\":\"mariaDB\",\"name\":\"dsapi-dbv-maria\",\"folder\":\"dbv\","
                + "\"configuration\":{\"host\":\"127.0.0.1\",\"port\":\"3306\",\"database\":\"test\",\"user\":\"" + MARIA_USER
                + "\",\"password\":\"" + MARIA_PASSWORD + "\"}},"
                + "\"postgres-jdbc-2\":{\"provider\":\"postgresql\",\"driver\":\"postgres-jdbc\",\"name\":\"dsapi-dbv-pg\","
                + "\"configuration\":{\"host\":\"127.0.0.1\",\"port\":\"5432\",\"database\":\"postgres\",\"user\":\"postgres\"}}}}";
        Map<String, Object> result = data(upload("/api/datasource/import/dbeaver", json.getBytes(StandardCharsets.UTF_8), null));
        // Both entries count as successes, including the one that has no password.
        assertEquals(2, result.get("success"));

        DataSource maria = byName("dsapi-dbv-maria");
        assertEquals("MARIADB", maria.getDbType());
        // The JSON "folder" value becomes the connection's folderPath.
        assertEquals("dbv", maria.getFolderPath());
        assertTrue(connects(maria));
        assertEquals("POSTGRESQL", byName("dsapi-dbv-pg").getDbType());
    }

    @Test
    void importDataGripAndBatch() {
        String xml = "<project version=\"4\"><component name=\"DataSourceManagerImpl\">"
                + "<data-source source=\"LOCAL\" name=\"dsapi-dg-pg\" uuid=\"u1\"><driver-ref>postgresql</driver-ref>"
                + "<jdbc-url>jdbc:postgresql://127.0.0.1:5432/test</jdbc-url><user-name>postgres</user-name></data-source>"
                + "</component></project>";
        // This endpoint takes the XML text in a JSON "content" field rather than as a multipart
        // upload.
        Map<String, Object> grip = data(post("/api/datasource/import/datagrip", Map.of("content", xml)));
        assertEquals(1, grip.get("success"));
        DataSource pg = byName("dsapi-dg-pg");
        assertEquals("POSTGRESQL", pg.getDbType());
        // Host, port and database are not separate XML elements, so they must come from parsing
        // the jdbc-url.
        assertEquals("127.0.0.1", pg.getHost());
        assertEquals(5432, pg.getPort());
        assertEquals("test", pg.getDatabaseName());
        assertTrue(connects(pg));

        // Three entries: a new valid connection, a name already taken by the earlier import, and a
        // map with only dbType. One success and two failures are expected.
        Map<String, Object> batch = data(post("/api/datasource/import/batch", Map.of("connections", List.of(
                DataSourceApiTest.maria("dsapi-bat-maria", MARIA_PASSWORD),
                DataSourceApiTest.postgres("dsapi-dg-pg"),
                Map.of("dbType", "MARIADB")))));
        assertEquals(1, batch.get("success"));
        assertEquals(2, batch.get("failed"));
        // Each error is prefixed with the offending connection name, followed by ": " and the
        // reason.
        assertTrue(String.valueOf(batch.get("errors")).contains("dsapi-dg-pg: 连接名称已存在"));
        assertTrue(connects(byName("dsapi-bat-maria")));
    }

    @Test
    void exportInspectRestoreBackup() {
        // Two connections are created: "keep" stays in the table, and "gone" is deleted before
        // restore to check that the restore recreates it.
        data(post("/api/datasource", DataSourceApiTest.maria("dsapi-bk-keep", MARIA_PASSWORD)));
        data(post("/api/datasource", DataSourceApiTest.maria("dsapi-bk-gone", MARIA_PASSWORD)));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The export comes back as raw bytes. The request carries the passphrase plus an app
        // version and client metadata (two tags, one group), which inspect must later report back.
        byte[] file = rest.exchange("/api/datasource/backup/export", HttpMethod.POST, new HttpEntity<>(Map.of(
                "passphrase", "dsapi-pass", "appVersion", "9.9",
                "clientMetadata", Map.of("tags", List.of("a", "b"), "groups", List.of(Map.of("name", "g")))), headers),
                byte[].class).getBody();
        // The file is JSON with a "ciphertext" field, and the plaintext password must not appear
        // in it.
        assertTrue(new String(file, StandardCharsets.UTF_8).contains("\"ciphertext\""));
        assertFalse(new String(file, StandardCharsets.UTF_8).contains(MARIA_PASSWORD));

        Map<String, Object> inspect = data(upload("/api/datasource/backup/inspect", file, "dsapi-pass"));
        assertEquals("9.9", inspect.get("appVersion"));
        assertEquals(2, inspect.get("tagCount"));
        assertEquals(1, inspect.get("groupCount"));
        List<Map<String, Object>> conflicts = (List<Map<String, Object>>) inspect.get("conflicts");
        // Every backed-up data source still exists at inspect time, so each one must be reported
        // as a DATA_SOURCE conflict. The filter is needed because conflicts of other types may
        // appear in the same list.
        assertEquals(inspect.get("dataSourceCount"), (int) conflicts.stream().filter(c -> "DATA_SOURCE".equals(c.get("type"))).count());
        assertTrue(conflicts.stream().anyMatch(c -> "dsapi-bk-gone".equals(c.get("name"))));

        // A wrong passphrase makes both inspect and restore fail with 500, and a JSON file without
        // backup fields is rejected the same way.
        Map<String, Object> wrong = upload("/api/datasource/backup/inspect", file, "not-the-pass");
        assertEquals(500, wrong.get("code"));
        assertEquals(500, upload("/api/datasource/backup/restore", file, "not-the-pass").get("code"));
        assertEquals(500, upload("/api/datasource/backup/inspect", "{\"a\":1}".getBytes(StandardCharsets.UTF_8), "dsapi-pass").get("code"));

        // Deletes through the mapper so that exactly one backed-up connection is missing when the
        // restore runs.
        dataSourceMapper.deleteById(byName("dsapi-bk-gone").getId());
        Map<String, Object> restored = data(upload("/api/datasource/backup/restore", file, "dsapi-pass"));
        assertEquals(1, restored.get("dataSourcesCreated"));
        // The expected counts are derived from dataSourceCount rather than fixed. For example, a
        // backup of 5 connections should give 1 created and 4 skipped.
        assertEquals((Integer) inspect.get("dataSourceCount") - 1, restored.get("dataSourcesSkipped"));
        // The recreated connection logs in, so the restore decrypted and stored its password.
        assertTrue(connects(byName("dsapi-bk-gone")));
        // An existing name is skipped rather than duplicated, so "keep" still has exactly one row.
        assertEquals(1L, dataSourceMapper.selectCount(
                new LambdaQueryWrapper<DataSource>().eq(DataSource::getName, "dsapi-bk-keep")));
    }
}
