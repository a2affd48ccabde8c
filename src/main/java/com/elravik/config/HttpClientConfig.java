/*
 * Builds the shared JDK HttpClient bean with a 30-second connect timeout and a proxy selector
 * taken from NetworkProxyConfigService; the ObjectProvider defers that lookup until this bean
 * method runs, and getObject fails startup if no such service bean exists.
 */
package com.elravik.config;

import com.elravik.service.NetworkProxyConfigService;

import java.net.http.HttpClient;
import java.time.Duration;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpClientConfig {

    private final ObjectProvider<NetworkProxyConfigService> networkProxyConfigProvider;

    public HttpClientConfig(ObjectProvider<NetworkProxyConfigService> networkProxyConfigProvider) {
        this.networkProxyConfigProvider = networkProxyConfigProvider;
    }

    @Bean
    public HttpClient httpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .proxy(networkProxyConfigProvider.getObject().dynamicProxySelector())
                .build();
    }

}
