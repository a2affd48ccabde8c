package com.elravik.pulsar.vo;

import java.util.List;

/**
 * One page of topic names; nextToken is null on the last page.
 */
public record PulsarTopicsVO(List<String> topics, String nextToken) {
}
