package com.elravik.pulsar.vo;

import java.util.List;

public record PulsarClustersVO(List<String> clusters) {
}
