package com.elravik.pulsar.vo;

import java.util.List;

public record PulsarNamespacesVO(List<String> namespaces) {
}
