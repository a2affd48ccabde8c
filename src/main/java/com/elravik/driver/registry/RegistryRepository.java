/*
 * Registry entry for one artifact repository, bound from JSON with unknown fields ignored; the
 * record performs no validation of its own.
 */
package com.elravik.driver.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 注册表中的仓库条目。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RegistryRepository(String id,
                                 int order,
                                 String url,
                                 String urlEnvironmentVariable,
                                 boolean anonymousReadOnly,
                                 String publishCredentials) {

    /** 兼容构造：publishCredentials 为 null。 */
    public RegistryRepository(String id, int order, String url,
                              String urlEnvironmentVariable, boolean anonymousReadOnly) {
        // Five-argument callers get a null publishCredentials.
        this(id, order, url, urlEnvironmentVariable, anonymousReadOnly, null);
    }
}
