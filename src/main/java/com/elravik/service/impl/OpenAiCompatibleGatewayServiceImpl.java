/*
 * Sends chat-completion requests to OpenAI-style HTTP endpoints and maps the replies back into the
 * application's chat DTOs. Every call first resolves a provider by taking database row values
 * first, then per-provider properties, then global properties, and it aborts with
 * BusinessException when the API key, base URL or model is missing. Blocking calls post through
 * RestTemplate using private Jackson records and translate tool names between internal and wire
 * form in both directions. Streaming calls go through the HttpClient, read server-sent event
 * lines, and report every content delta, the completion or an error only through the caller's
 * callbacks.
 */
package com.elravik.service.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.config.AiModelProperties;
import com.elravik.dto.agent.AiChatMessage;
import com.elravik.dto.agent.AiChatRequest;
import com.elravik.dto.agent.AiChatResponse;
import com.elravik.dto.agent.AiToolCall;
import com.elravik.dto.agent.AiToolDefinition;
import com.elravik.entity.AiProviderConfig;
import com.elravik.service.AiProviderConfigService;
import com.elravik.service.LlmGatewayService;
import com.elravik.service.tool.AiToolNameCodec;
import com.elravik.service.tool.AiToolSanitizer;
import com.elravik.service.tool.ProviderErrorDescriber;
import com.elravik.vo.AiProviderConfigVO;
import com.elravik.vo.TokenUsageVO;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class OpenAiCompatibleGatewayServiceImpl implements LlmGatewayService {

    private static final Logger log = LoggerFactory.getLogger(OpenAiCompatibleGatewayServiceImpl.class);

    /**
     * Used only by the blocking request path in the private chat method.
     */
    private final RestTemplate restTemplate;
    private final AiModelProperties aiModelProperties;
    private final AiProviderConfigService aiProviderConfigService;
    /**
     * Used only by chatStream for asynchronous line-by-line reading.
     */
    private final HttpClient httpClient;

    public OpenAiCompatibleGatewayServiceImpl(RestTemplate restTemplate,
                                              AiModelProperties aiModelProperties,
                                              AiProviderConfigService aiProviderConfigService,
                                              HttpClient httpClient) {
        this.restTemplate = restTemplate;
        this.aiModelProperties = aiModelProperties;
        this.aiProviderConfigService = aiProviderConfigService;
        this.httpClient = httpClient;
    }

    @Override
    public String chat(String systemPrompt, String userPrompt) {
        return chat(systemPrompt, userPrompt, null);
    }

    @Override
    public String chat(String systemPrompt, String userPrompt, String provider) {
        return chatWithUsage(systemPrompt, userPrompt, provider).content();
    }

    @Override
    public LlmGatewayService.ChatResult chatWithUsage(String systemPrompt, String userPrompt, String provider) {
        return chatWithUsage(systemPrompt, userPrompt, provider, null);
    }

    @Override
    public LlmGatewayService.ChatResult chatWithUsage(String systemPrompt, String userPrompt, String provider, Integer maxTokens, Double temperature) {
        AiChatRequest request = new AiChatRequest(
                List.of(AiChatMessage.system(systemPrompt), AiChatMessage.user(userPrompt)),
                null,
                null,
                provider,
                maxTokens,
                temperature);
        AiChatResponse response = chat(request, true);
        String content = response.message() == null ? null : response.message().content();
        // A reply that carries only tool calls and no text also lands here, because prompt-only
        // callers need text.
        if (content == null || content.isBlank()) {
            throw new BusinessException("模型未返回有效内容");
        }
        return new LlmGatewayService.ChatResult(content, response.usage());
    }

    @Override
    public AiChatResponse chat(AiChatRequest request) {
        return chat(request, false);
    }

    /**
     * Validates the input, resolves the provider, builds the wire payload, posts it, and maps only
     * the first choice. Transport and HTTP failures both surface as BusinessException.
     */
    private AiChatResponse chat(AiChatRequest request, boolean legacyText) {
        if (request == null || request.messages() == null || request.messages().isEmpty()) {
            throw new BusinessException("模型请求缺少消息内容");
        }
        ResolvedProvider resolvedProvider = resolveProvider(request.provider());
        String url = normalizeUrl(resolvedProvider.baseUrl(), resolvedProvider.completionsPath());
        // Per-call overrides take precedence over provider defaults.
        // A value of -1 means "use model default" (null = omit the field from the request).
        Integer requestedMaxTokens = request.maxTokens();
        // Worked cases: a request value of 512 sends 512; -1 gives null, and NON_NULL then drops
        // max_tokens; null falls back to the provider's maxTokens, which may itself be null.
        Integer effectiveMaxTokens = requestedMaxTokens != null
                ? (requestedMaxTokens == -1 ? null : requestedMaxTokens)
                : resolvedProvider.maxTokens();
        // The request temperature overrides the provider default before normalizeTemperature can
        // still force a fixed value.
        Double effectiveTemperature = normalizeTemperature(
                resolvedProvider,
                request.temperature() != null ? request.temperature() : resolvedProvider.temperature());
        // With no tools, both tools and tool_choice stay null and are left out of the JSON;
        // tool_choice is never sent alone.
        List<ToolPayload> tools = request.hasTools() ? toToolPayloads(request.tools()) : null;
        String toolChoice = tools == null ? null : normalizeToolChoice(request.toolChoice());
        // Set only on the legacy text path and only when both the provider-name literal and the
        // model literal match. Otherwise it is null and omitted.
        Map<String, String> thinking = legacyText
                && "deepseek".equalsIgnoreCase(resolvedProvider.providerName())
                && "deepseek-v4-flash".equals(resolvedProvider.model())
                ? Map.of("type", "disabled")
                : null;
        ChatCompletionRequest payload = new ChatCompletionRequest(
                resolvedProvider.model(),
                toMessagePayloads(request.messages()),
                effectiveTemperature,
                effectiveMaxTokens,
                tools,
                toolChoice,
                thinking);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // resolveProvider has already guaranteed that the key is not blank.
        headers.setBearerAuth(resolvedProvider.apiKey());

        try {
            ResponseEntity<ChatCompletionResponse> response = restTemplate.postForEntity(
                    url,
                    new HttpEntity<>(payload, headers),
                    ChatCompletionResponse.class);
            ChatCompletionResponse body = response.getBody();
            // Null body, missing choices and an empty choices array all give the same
            // empty-response error.
            if (body == null || body.choices == null || body.choices.isEmpty()) {
                throw new BusinessException("模型响应为空");
            }
            // Any choices after the first are ignored.
            Choice choice = body.choices.get(0);
            if (choice == null || choice.message == null) {
                throw new BusinessException("模型响应为空");
            }
            // Prefers the model name the server reports and falls back to the configured one when
            // the body omits it.
            return new AiChatResponse(
                    toChatMessage(choice.message),
                    toTokenUsage(body.usage),
                    choice.finishReason,
                    resolvedProvider.providerName(),
                    body.model != null ? body.model : resolvedProvider.model());
        } catch (HttpStatusCodeException e) {
            // HttpStatusCodeException is a subclass of RestClientException, so this handler must
            // stay before the general one or it would never run. The detail text is built from the
            // status code and the raw response body.
            String detail = ProviderErrorDescriber.describe(e.getStatusCode().value(), e.getResponseBodyAsString());
            log.error("LLM request failed (HTTP {}): {}", e.getStatusCode().value(), detail);
            throw new BusinessException("模型调用失败: " + detail);
        } catch (RestClientException e) {
            // Covers non-status failures such as connection or body-decoding errors. The message
            // is sanitized before it is both logged and embedded in the thrown exception.
            String sanitizedMessage = AiToolSanitizer.sanitize(e.getMessage());
            log.error("LLM request failed ({}): {}", e.getClass().getSimpleName(), sanitizedMessage);
            throw new BusinessException("模型调用失败: " + sanitizedMessage);
        }
    }

    /**
     * Null or blank becomes "auto"; anything else is only trimmed, so " required " becomes
     * "required" without any check of the value.
     */
    private static String normalizeToolChoice(String toolChoice) {
        if (toolChoice == null || toolChoice.isBlank()) {
            return "auto";
        }
        return toolChoice.trim();
    }

    /**
     * A null temperature stays null. For the one provider key whose base URL contains the fragment
     * checked below, any value is replaced, so 0.2 becomes 1.0.
     */
    private static Double normalizeTemperature(ResolvedProvider provider, Double temperature) {
        if (temperature == null) {
            return null;
        }
        if ("kimi".equalsIgnoreCase(provider.providerName())
                && provider.baseUrl() != null
                && provider.baseUrl().toLowerCase().contains("api.kimi.com/coding")) {
            return 1.0;
        }
        return temperature;
    }

    /**
     * Each definition becomes a "function" tool whose name is converted to wire form, while the
     * description and schema pass through unchanged. A null schema is dropped by NON_NULL on
     * parameters.
     */
    private static List<ToolPayload> toToolPayloads(List<AiToolDefinition> definitions) {
        List<ToolPayload> payloads = new ArrayList<>(definitions.size());
        for (AiToolDefinition def : definitions) {
            payloads.add(new ToolPayload(
                    "function",
                    new ToolFunctionPayload(AiToolNameCodec.toWire(def.name()), def.description(), def.inputSchema())));
        }
        return payloads;
    }

    /**
     * tool_calls is built only when the message reports tool calls; otherwise it stays null so
     * NON_NULL leaves the field out. The message name and each call name go through the same
     * wire-name conversion as tool definitions, so they match what the server was told.
     */
    private static List<Message> toMessagePayloads(List<AiChatMessage> messages) {
        List<Message> payloads = new ArrayList<>(messages.size());
        for (AiChatMessage m : messages) {
            List<ToolCallPayload> toolCalls = null;
            if (m.hasToolCalls()) {
                toolCalls = new ArrayList<>(m.toolCalls().size());
                for (AiToolCall call : m.toolCalls()) {
                    toolCalls.add(new ToolCallPayload(
                            call.id(),
                            "function",
                            new FunctionPayload(AiToolNameCodec.toWire(call.name()), call.arguments())));
                }
            }
            payloads.add(new Message(m.role(), m.content(), AiToolNameCodec.toWire(m.name()), m.toolCallId(), toolCalls));
        }
        return payloads;
    }

    /**
     * Reverses the wire conversion for the reply. Calls with no function part are skipped, and a
     * list left empty becomes null so callers see "no tool calls" rather than an empty list.
     */
    private static AiChatMessage toChatMessage(Message message) {
        List<AiToolCall> toolCalls = null;
        if (message.toolCalls() != null && !message.toolCalls().isEmpty()) {
            toolCalls = new ArrayList<>(message.toolCalls().size());
            for (ToolCallPayload call : message.toolCalls()) {
                if (call == null || call.function() == null) {
                    continue;
                }
                toolCalls.add(new AiToolCall(
                        call.id(),
                        AiToolNameCodec.toInternal(call.function().name()),
                        call.function().arguments()));
            }
            if (toolCalls.isEmpty()) {
                toolCalls = null;
            }
        }
        // A reply without a role is treated as coming from the assistant.
        String role = message.role() != null ? message.role() : "assistant";
        return new AiChatMessage(null, role, message.content(), null, null, toolCalls);
    }

    /**
     * A missing usage block yields null; otherwise each count is copied as is and may individually
     * be null.
     */
    private static TokenUsageVO toTokenUsage(Usage usage) {
        if (usage == null) {
            return null;
        }
        TokenUsageVO vo = new TokenUsageVO();
        vo.setPromptTokens(usage.promptTokens);
        vo.setCompletionTokens(usage.completionTokens);
        vo.setTotalTokens(usage.totalTokens);
        return vo;
    }

    /**
     * Database providers win whenever at least one is enabled, and their keys are returned.
     * Otherwise the keys of the property map are returned, and if that map is empty too, a
     * single-element array holding the configured default.
     */
    @Override
    public String[] listProviders() {
        List<AiProviderConfigVO> dbProviders = aiProviderConfigService.listAll();
        List<AiProviderConfigVO> enabled = dbProviders.stream().filter(p -> p.getEnabled()).toList();
        if (!enabled.isEmpty()) {
            return enabled.stream().map(AiProviderConfigVO::getProviderKey).toArray(String[]::new);
        }
        Map<String, AiModelProperties.ProviderConfig> providers = aiModelProperties.getProviders();
        if (providers == null || providers.isEmpty()) {
            return new String[]{aiModelProperties.getDefaultProvider()};
        }
        return providers.keySet().toArray(new String[0]);
    }

    @Override
    public String defaultProvider() {
        AiProviderConfig dbDefault = aiProviderConfigService.getDefault();
        if (dbDefault != null && dbDefault.getEnabled() != null && dbDefault.getEnabled() == 1) {
            return dbDefault.getProviderKey();
        }
        return aiModelProperties.getDefaultProvider();
    }

    @Override
    public void chatStream(String systemPrompt, String userPrompt, String provider,
                           Double temperature,
                           Consumer<String> onToken, Runnable onComplete, Consumer<Throwable> onError) {
        try {
            ResolvedProvider rp = resolveProvider(provider);
            String url = normalizeUrl(rp.baseUrl(), rp.completionsPath());
            Double effectiveTemperature = normalizeTemperature(rp, temperature != null ? temperature : rp.temperature());
            Map<String, String> thinking = "deepseek".equalsIgnoreCase(rp.providerName())
                    && "deepseek-v4-flash".equals(rp.model()) ? Map.of("type", "disabled") : null;

            // A serialization failure here is caught by the outer catch and reported through
            // onError.
            String requestBody = new ObjectMapper().writeValueAsString(
                    new StreamingChatCompletionRequest(
                            rp.model(),
                            List.of(Message.text("system", systemPrompt), Message.text("user", userPrompt)),
                            effectiveTemperature,
                            rp.maxTokens(),
                            true,
                            thinking));

            // The timeout comes from the resolved provider; a null timeoutSeconds fails unboxing
            // here and also reaches onError through the outer catch.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + rp.apiKey())
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                    .timeout(Duration.ofSeconds(rp.timeoutSeconds()))
                    .build();

            // Returns at once; onToken, onComplete and onError later run on a thread chosen by the
            // HttpClient's async completion, not on the caller's thread.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofLines())
                    .thenAccept(response -> {
                        // For a non-200 status, the whole body is joined for the error detail, and
                        // onComplete is not called.
                        if (response.statusCode() != 200) {
                            String body = response.body().collect(Collectors.joining("\n"));
                            String detail = ProviderErrorDescriber.describe(response.statusCode(), body);
                            log.error("LLM stream request failed (HTTP {}): {}", response.statusCode(), detail);
                            onError.accept(new BusinessException("模型调用失败: " + detail));
                            return;
                        }
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            // Only lines starting with "data:" are read, and the five-character
                            // prefix is cut off. For data
                            // {"choices":[{"delta":{"content":"Hel"}}]}, onToken receives "Hel". A
                            // "[DONE]" line is skipped rather than ending the loop, so reading
                            // stops only when the body ends.
                            response.body().forEach(line -> {
                                String trimmed = line.trim();
                                if (trimmed.isEmpty() || !trimmed.startsWith("data:")) return;
                                String data = trimmed.substring(5).trim();
                                if ("[DONE]".equals(data)) return;
                                try {
                                    JsonNode node = mapper.readTree(data);
                                    JsonNode choices = node.get("choices");
                                    if (choices != null && choices.isArray() && !choices.isEmpty()) {
                                        JsonNode delta = choices.get(0).get("delta");
                                        // Deltas with no content, a JSON null or an empty string,
                                        // such as role-only chunks, produce no token.
                                        if (delta != null && delta.has("content") && !delta.get("content").isNull()) {
                                            String content = delta.get("content").asText();
                                            if (!content.isEmpty()) {
                                                onToken.accept(content);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A single unparseable data line is logged and skipped, and
                                    // the rest of the stream keeps flowing.
                                    log.warn("Skip malformed SSE line: {}", trimmed);
                                }
                            });
                            // Runs once the body is fully read, even if no token was delivered.
                            onComplete.run();
                        } catch (Exception e) {
                            // A failure while reading the body goes to onError instead of
                            // onComplete.
                            log.error("Error parsing stream response: {}", AiToolSanitizer.sanitize(e.getMessage()), e);
                            onError.accept(e);
                        }
                    })
                    .exceptionally(ex -> {
                        // Failures of the asynchronous send reach this handler wrapped by
                        // CompletableFuture, so the cause is unwrapped before it is handed to
                        // onError.
                        log.error("LLM stream request failed ({}): {}",
                                ex.getClass().getSimpleName(), AiToolSanitizer.sanitize(ex.getMessage()));
                        onError.accept(ex.getCause() != null ? ex.getCause() : ex);
                        return null;
                    });
        } catch (Exception e) {
            // Covers synchronous setup failures such as provider resolution, serialization or
            // building the request.
            log.error("Failed to initiate stream request: {}", AiToolSanitizer.sanitize(e.getMessage()), e);
            onError.accept(e);
        }
    }

    /**
     * Each field is chosen in the order database row, provider property, global property. For
     * example, a row with model "m1" and a blank baseUrl takes "m1" and the provider-level base
     * URL, or the global one if that is null too. Blank database strings count as unset, but
     * property strings are checked only for null.
     */
    private ResolvedProvider resolveProvider(String provider) {
        // A blank or null name uses defaultProvider(); otherwise it is trimmed, so " x " looks up
        // "x" in both the database and the property map.
        String providerName = provider == null || provider.isBlank() ? defaultProvider() : provider.trim();
        AiProviderConfig dbConfig = aiProviderConfigService.findByKey(providerName);
        Map<String, AiModelProperties.ProviderConfig> providers = aiModelProperties.getProviders();
        AiModelProperties.ProviderConfig config = providers == null ? null : providers.get(providerName);

        String defaultBaseUrl = config != null && config.getBaseUrl() != null ? config.getBaseUrl() : aiModelProperties.getBaseUrl();
        String defaultCompletionsPath = config != null && config.getCompletionsPath() != null ? config.getCompletionsPath() : aiModelProperties.getCompletionsPath();
        String defaultModel = config != null && config.getModel() != null ? config.getModel() : aiModelProperties.getModel();
        String defaultApiKey = config != null && config.getApiKey() != null ? config.getApiKey() : aiModelProperties.getApiKey();
        Double defaultTemperature = config != null && config.getTemperature() != null ? config.getTemperature() : aiModelProperties.getTemperature();
        Integer defaultMaxTokens = config != null && config.getMaxTokens() != null ? config.getMaxTokens() : aiModelProperties.getMaxTokens();
        Integer defaultTimeoutSeconds = config != null && config.getTimeoutSeconds() != null ? config.getTimeoutSeconds() : aiModelProperties.getTimeoutSeconds();

        String baseUrl, completionsPath, model, apiKey;
        Double temperature;
        Integer maxTokens, timeoutSeconds;
        if (dbConfig != null) {
            baseUrl = dbConfig.getBaseUrl() != null && !dbConfig.getBaseUrl().isBlank() ? dbConfig.getBaseUrl() : defaultBaseUrl;
            completionsPath = dbConfig.getCompletionsPath() != null && !dbConfig.getCompletionsPath().isBlank() ? dbConfig.getCompletionsPath() : defaultCompletionsPath;
            model = dbConfig.getModel() != null && !dbConfig.getModel().isBlank() ? dbConfig.getModel() : defaultModel;
            apiKey = dbConfig.getApiKey() != null && !dbConfig.getApiKey().isBlank() ? dbConfig.getApiKey() : defaultApiKey;
            temperature = dbConfig.getTemperature() != null ? dbConfig.getTemperature() : defaultTemperature;
            maxTokens = dbConfig.getMaxTokens() != null ? dbConfig.getMaxTokens() : defaultMaxTokens;
            timeoutSeconds = dbConfig.getTimeoutSeconds() != null ? dbConfig.getTimeoutSeconds() : defaultTimeoutSeconds;
        } else {
            baseUrl = defaultBaseUrl;
            completionsPath = defaultCompletionsPath;
            model = defaultModel;
            apiKey = defaultApiKey;
            temperature = defaultTemperature;
            maxTokens = defaultMaxTokens;
            timeoutSeconds = defaultTimeoutSeconds;
        }

        // Only the API key, base URL and model are required; completionsPath, temperature,
        // maxTokens and timeoutSeconds may still be null after resolution.
        if (apiKey == null || apiKey.isBlank()) {
            throw new BusinessException("未配置 AI 提供商 API Key: " + providerName);
        }
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new BusinessException("未配置 AI 提供商 baseUrl: " + providerName);
        }
        if (model == null || model.isBlank()) {
            throw new BusinessException("未配置 AI 提供商 model: " + providerName);
        }
        return new ResolvedProvider(providerName, baseUrl, completionsPath, model, apiKey, temperature, maxTokens, timeoutSeconds);
    }

    /**
     * Joins the parts with exactly one slash: "base/" with "/path" gives "base/path", and "base"
     * with "path" gives "base/path". When only one side has a slash, the parts are concatenated as
     * they are. A null path becomes empty, so "base" gives "base/".
     */
    private String normalizeUrl(String baseUrl, String path) {
        String normalizedBase = Objects.requireNonNullElse(baseUrl, "").trim();
        String normalizedPath = Objects.requireNonNullElse(path, "").trim();
        if (normalizedBase.endsWith("/") && normalizedPath.startsWith("/")) {
            return normalizedBase.substring(0, normalizedBase.length() - 1) + normalizedPath;
        }
        if (!normalizedBase.endsWith("/") && !normalizedPath.startsWith("/")) {
            return normalizedBase + "/" + normalizedPath;
        }
        return normalizedBase + normalizedPath;
    }

    /**
     * Result of resolveProvider; providerName, baseUrl, model and apiKey are never blank in
     * instances built there.
     */
    private record ResolvedProvider(
            String providerName,
            String baseUrl,
            String completionsPath,
            String model,
            String apiKey,
            Double temperature,
            Integer maxTokens,
            Integer timeoutSeconds
    ) {
    }

    /**
     * Wire body for the blocking call. temperature carries no NON_NULL annotation, so under
     * Jackson's default inclusion it is written even when null, whereas the annotated fields are
     * left out.
     */
    private record ChatCompletionRequest(
            String model,
            List<Message> messages,
            Double temperature,
            @JsonProperty("max_tokens")
            @JsonInclude(JsonInclude.Include.NON_NULL)
            Integer maxTokens,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            List<ToolPayload> tools,
            @JsonProperty("tool_choice")
            @JsonInclude(JsonInclude.Include.NON_NULL)
            String toolChoice,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            Map<String, String> thinking
    ) {
    }

    /**
     * Wire body for chatStream; stream is always set to true there, and no tools are sent.
     */
    private record StreamingChatCompletionRequest(
            String model,
            List<Message> messages,
            Double temperature,
            @JsonProperty("max_tokens")
            @JsonInclude(JsonInclude.Include.NON_NULL)
            Integer maxTokens,
            boolean stream,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            Map<String, String> thinking
    ) {
    }

    /**
     * Tool definition in wire form; type is always "function" where toToolPayloads builds it.
     */
    private record ToolPayload(String type, ToolFunctionPayload function) {
    }

    private record ToolFunctionPayload(
            String name,
            String description,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            Map<String, Object> parameters
    ) {
    }

    /**
     * Shared by outgoing messages and the parsed reply message; unknown reply fields are ignored
     * instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record Message(String role,
                           String content,
                           @JsonInclude(JsonInclude.Include.NON_NULL) String name,
                           @JsonProperty("tool_call_id")
                           @JsonInclude(JsonInclude.Include.NON_NULL) String toolCallId,
                           @JsonProperty("tool_calls")
                           @JsonInclude(JsonInclude.Include.NON_NULL) List<ToolCallPayload> toolCalls) {

        /**
         * Plain role/content message with no name, tool call id or tool calls, all of which are
         * omitted from the JSON.
         */
        static Message text(String role, String content) {
            return new Message(role, content, null, null, null);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record ToolCallPayload(String id,
                                   @JsonInclude(JsonInclude.Include.NON_NULL) String type,
                                   FunctionPayload function) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record FunctionPayload(String name, String arguments) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ChatCompletionResponse {
        public List<Choice> choices;
        public Usage usage;
        public String model;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Choice {
        public Message message;
        @JsonProperty("finish_reason")
        public String finishReason;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Usage {
        @JsonProperty("prompt_tokens")
        public Integer promptTokens;
        @JsonProperty("completion_tokens")
        public Integer completionTokens;
        @JsonProperty("total_tokens")
        public Integer totalTokens;
    }
}
