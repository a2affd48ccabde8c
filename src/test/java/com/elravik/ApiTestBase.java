/*
 * Gives its subclasses one running application on a random port, with H2 in MySQL mode for
 * metadata and working folders under target/test-work. Tests send JSON through call or its
 * get/post/put/delete shortcuts, which return the response body as a map. They then pass that map
 * to data, which asserts code 200 and pulls out the payload. Every subclass inherits the same
 * annotation and properties, so Spring's test context cache can reuse one context for all of them.
 */
package com.elravik;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Base of the HTTP tests: one started application (shared context), in-memory metadata H2,
 * working folders under target/test-work.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:elravik;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1",
        "logging.file.name=target/test-work/backend.log",
        "app.drivers.dir=target/test-work/drivers",
        "app.plugins.dir=target/test-work/plugins",
        "data.export.output-dir=target/test-work/exports",
        "backup.output-dir=target/test-work/backups",
        "app.security.secret-key=test-secret-key"
})
public abstract class ApiTestBase {

    // Type token so exchange parses the JSON body into a Map instead of a raw type.
    protected static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {};

    @Autowired
    protected TestRestTemplate rest;

    /** Calls the endpoint with a JSON body (or none) and returns the Result body as a map. */
    protected Map<String, Object> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        // The content type is set to JSON even for GET and DELETE, where the body is null.
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), MAP).getBody();
    }

    protected Map<String, Object> get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    protected Map<String, Object> post(String path, Object body) {
        return call(HttpMethod.POST, path, body);
    }

    protected Map<String, Object> put(String path, Object body) {
        return call(HttpMethod.PUT, path, body);
    }

    protected Map<String, Object> delete(String path) {
        return call(HttpMethod.DELETE, path, null);
    }

    /** Asserts code 200 and returns data. */
    @SuppressWarnings("unchecked")
    protected static <T> T data(Map<String, Object> result) {
        // Compares against Integer 200 because Jackson reads a small JSON number as Integer; the
        // lazy message prints the whole result only on failure.
        org.junit.jupiter.api.Assertions.assertEquals(200, result.get("code"), () -> "result: " + result);
        // Unchecked cast: a wrong expected type shows up as a ClassCastException at the caller,
        // not here.
        return (T) result.get("data");
    }
}
