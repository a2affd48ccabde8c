package com.elravik.pulsar.vo;

import java.util.List;

public record PulsarTenantsVO(List<String> tenants) {
}
