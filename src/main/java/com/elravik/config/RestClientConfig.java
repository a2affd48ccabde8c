/*
 * Builds the RestTemplate on the shared JDK HttpClient bean, so it inherits that client's connect
 * timeout and proxy selector, and adds a read timeout taken in seconds from AiModelProperties; the
 * request-factory supplier hands back the same factory instance each time.
 */
package com.elravik.config;

import java.net.http.HttpClient;
import java.time.Duration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestClientConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder,
                                     AiModelProperties aiModelProperties,
                                     HttpClient httpClient) {
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(httpClient);
        factory.setReadTimeout(Duration.ofSeconds(aiModelProperties.getTimeoutSeconds()));
        return builder
                .requestFactory(() -> factory)
                .build();
    }
}
