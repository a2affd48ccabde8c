package com.elravik.service;

import com.elravik.dto.NetworkProxyConfigDTO;
import com.elravik.dto.SystemProxyInfo;

import java.net.Authenticator;
import java.net.ProxySelector;

/**
 * 统一网络代理配置服务。
 *
 * <p>提供代理配置的读写，以及 {@link ProxySelector} / {@link Authenticator} 的构造。</p>
 */
public interface NetworkProxyConfigService {

	/** 密码掩码常量。 */
	String PASSWORD_MASK = "********";

	/** 读取当前持久化的代理配置。 */
	NetworkProxyConfigDTO getProxyConfig();

	/** 读取供前端编辑用的代理配置。 */
	NetworkProxyConfigDTO getProxyConfigForApi();

	/** 保存代理配置。 */
	void saveProxyConfig(NetworkProxyConfigDTO config);

	/** 按当前配置构造代理选择器。 */
	ProxySelector buildProxySelector();

	/** 返回读取当前配置的动态 ProxySelector。 */
	ProxySelector dynamicProxySelector();

	/** 构造 java.net.Authenticator，用于代理认证。 */
	Authenticator proxyAuthenticator();

	/** 返回当前生效的代理信息。 */
	SystemProxyInfo getEffectiveProxy();
}
