/*
 * Sends prompts to a named or default language model provider, returning text, text with token
 * usage in ChatResult, or streamed tokens through callbacks. The default overloads fill a missing
 * temperature with null and forward to the longer abstract forms.
 */
package com.elravik.service;

import com.elravik.dto.agent.AiChatRequest;
import com.elravik.dto.agent.AiChatResponse;
import com.elravik.vo.TokenUsageVO;

import java.util.function.Consumer;

public interface LlmGatewayService {

    default AiChatResponse chat(AiChatRequest request) {
        // Agent-style chat is optional: unless an implementation overrides this method, it always
        // throws UnsupportedOperationException.
        throw new UnsupportedOperationException("\u5f53\u524d LLM \u7f51\u5173\u672a\u5b9e\u73b0 Agent chat \u80fd\u529b");
    }

    String chat(String systemPrompt, String userPrompt);

    String chat(String systemPrompt, String userPrompt, String provider);

    ChatResult chatWithUsage(String systemPrompt, String userPrompt, String provider);

    /**
     * 指定最大 token 数的调用。
     * 默认实现委托到带温度参数的版本，温度传 null。
     */
    default ChatResult chatWithUsage(String systemPrompt, String userPrompt, String provider, Integer maxTokens) {
        // A null temperature leaves the choice of temperature to the implementation of the
        // five-argument overload.
        return chatWithUsage(systemPrompt, userPrompt, provider, maxTokens, null);
    }

    /**
     * 指定最大 token 数和温度的调用。
     */
    ChatResult chatWithUsage(String systemPrompt, String userPrompt, String provider, Integer maxTokens, Double temperature);

    /**
     * 流式调用：逐 token 回调 onToken，完成时回调 onComplete，错误时回调 onError。
     * 默认实现委托到带 temperature 的版本，temperature 传 null。
     */
    default void chatStream(
            String systemPrompt,
            String userPrompt,
            String provider,
            Consumer<String> onToken,
            Runnable onComplete,
            Consumer<Throwable> onError
    ) {
        // Null temperature is placed before the callbacks, matching the parameter order of the
        // abstract overload.
        chatStream(systemPrompt, userPrompt, provider, null, onToken, onComplete, onError);
    }

    /**
     * 流式调用（支持 temperature）。
     */
    void chatStream(
            String systemPrompt,
            String userPrompt,
            String provider,
            Double temperature,
            Consumer<String> onToken,
            Runnable onComplete,
            Consumer<Throwable> onError
    );

    String[] listProviders();

    String defaultProvider();

    /**
     * Pairs the reply text with the TokenUsageVO for the same call.
     */
    record ChatResult(String content, TokenUsageVO usage) {
    }
}
