package com.elravik.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 出站网络代理配置（user_setting 键 network.proxy）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NetworkProxyConfigDTO {

    private ProxyMode mode;

    private ManualProxyConfig manual;

    public enum ProxyMode {
        SYSTEM, DIRECT, MANUAL
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ManualProxyConfig {

        /** HTTP | SOCKS4 | SOCKS5 */
        private String type;

        private String host;

        private Integer port;

        private String username;

        private String password;
    }
}
