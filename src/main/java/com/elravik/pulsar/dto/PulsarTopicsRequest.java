/*
 * Selects the namespace whose topics are listed, with the page size and the opaque token of the
 * next page.
 */
package com.elravik.pulsar.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PulsarTopicsRequest extends PulsarBaseRequest {

    private String tenant;

    private String namespace;

    private Integer limit;

    private String continuationToken;
}
