/*
 * Turns a saved data-source ID or a connection form into a DataSource whose type must equal an
 * expected Native type. Saved records are read through the mapper, copied, type-checked and have
 * their stored secrets decrypted. Forms without an ID are used as sent, while forms with an ID are
 * laid over the decrypted saved record. Every path ends by parsing the properties JSON and walking
 * it recursively, refusing any non-empty value under a key that looks like a secret.
 */
package com.elravik.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.DataSourceDTO;
import com.elravik.entity.DataSource;
import com.elravik.enums.DbTypeEnum;
import com.elravik.mapper.DataSourceMapper;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Native connection request resolver.
 *
 * <p>Resolves saved or unsaved Native data sources, decrypts saved secrets and rejects
 * plaintext secrets stored in the connection properties.</p>
 */
@Service
@RequiredArgsConstructor
public class NativeDataSourceResolver {
	/**
	 * Lower-case fragments matched as substrings of each normalized key, so a key such as
	 * dbPassword, normalized to dbpassword, counts as secret.
	 */
	private static final Set<String> SECRET_KEY_FRAGMENTS = Set.of("password", "passwd", "token", "secret", "credential", "apikey", "privatekey",
			"passphrase", "cookie", "authorization", "accesskeysecret");
	/**
	 * Whole normalized keys that are exempt from the secret check; they are tested before the
	 * fragment match.
	 */
	private static final Set<String> SAFE_FALSE_POSITIVES = Set.of("tlsskipverify");

	private final DataSourceMapper dataSourceMapper;
	private final DataSourcePasswordCrypto passwordCrypto;
	private final ObjectMapper objectMapper;

	/**
	 * Throws BusinessException on a null ID, a missing record, or a record whose deleted flag
	 * equals 1. It also throws on a type mismatch or on a plaintext secret in the properties.
	 */
	public DataSource resolveSaved(Long id, DbTypeEnum expectedType) {
		if (id == null) {
			throw new BusinessException("数据源 ID 不能为空");
		}
		DataSource stored = dataSourceMapper.selectById(id);
		if (stored == null || Integer.valueOf(1).equals(stored.getDeleted())) {
			throw new BusinessException("数据源不存在");
		}
		// Later steps modify a copy, so decryption changes only the returned object and not the
		// entity the mapper returned.
		DataSource resolved = detached(stored);
		validateType(resolved, expectedType);
		decryptSecrets(resolved);
		rejectPlaintextSecrets(resolved.getProperties());
		return resolved;
	}

	/**
	 * Without an ID, the form alone is used and nothing is decrypted. With an ID, the form's
	 * values replace the saved ones according to the rules in overlay.
	 */
	public DataSource resolve(DataSourceDTO dto, DbTypeEnum expectedType) {
		if (dto == null) {
			throw new BusinessException("连接配置不能为空");
		}
		if (dto.getId() == null) {
			DataSource unsaved = new DataSource();
			BeanUtils.copyProperties(dto, unsaved);
			validateType(unsaved, expectedType);
			rejectPlaintextSecrets(unsaved.getProperties());
			return unsaved;
		}
		DataSource resolved = resolveSaved(dto.getId(), expectedType);
		overlay(resolved, dto);
		// Checked again because overlay may have replaced dbType with the form's value.
		validateType(resolved, expectedType);
		rejectPlaintextSecrets(resolved.getProperties());
		return resolved;
	}

	private DataSource detached(DataSource source) {
		DataSource copy = new DataSource();
		BeanUtils.copyProperties(source, copy);
		return copy;
	}

	private void decryptSecrets(DataSource value) {
		value.setPassword(passwordCrypto.decryptIfPresent(value.getPassword()));
		value.setSshPassword(passwordCrypto.decryptIfPresent(value.getSshPassword()));
		value.setSshPassphrase(passwordCrypto.decryptIfPresent(value.getSshPassphrase()));
		value.setHttpProxyPassword(passwordCrypto.decryptIfPresent(value.getHttpProxyPassword()));
	}

	/**
	 * Name, dbType, host and password are taken only when they are non-blank. Port, databaseName,
	 * environment, username, properties and url are taken whenever they are non-null, so an empty
	 * string replaces the saved value. The SSH and HTTP proxy secrets are never overlaid.
	 */
	private void overlay(DataSource target, DataSourceDTO source) {
		if (hasText(source.getName())) {
			target.setName(source.getName());
		}
		if (hasText(source.getDbType())) {
			target.setDbType(source.getDbType());
		}
		if (hasText(source.getHost())) {
			target.setHost(source.getHost());
		}
		if (source.getPort() != null) {
			target.setPort(source.getPort());
		}
		if (source.getDatabaseName() != null) {
			target.setDatabaseName(source.getDatabaseName());
		}
		if (source.getEnvironment() != null) {
			target.setEnvironment(source.getEnvironment());
		}
		if (source.getUsername() != null) {
			target.setUsername(source.getUsername());
		}
		if (hasText(source.getPassword())) {
			// Keep the saved password when the form sends a blank value.
			target.setPassword(source.getPassword());
		}
		if (source.getProperties() != null) {
			target.setProperties(source.getProperties());
		}
		if (source.getUrl() != null) {
			target.setUrl(source.getUrl());
		}
	}

	/**
	 * A null or non-Native expected type raises IllegalArgumentException. A dbType that fromName
	 * rejects, or that names a different type, raises BusinessException.
	 */
	private void validateType(DataSource value, DbTypeEnum expectedType) {
		if (expectedType == null || !expectedType.isNative()) {
			throw new IllegalArgumentException("expectedType 必须是 Native 数据源类型");
		}
		final DbTypeEnum actual;
		try {
			actual = DbTypeEnum.fromName(value.getDbType());
		} catch (RuntimeException e) {
			throw new BusinessException("不支持的数据源类型: " + value.getDbType());
		}
		if (actual != expectedType) {
			throw new BusinessException("数据源类型不匹配，期望 " + expectedType.getDisplayName() + "，实际 " + actual.getDisplayName());
		}
	}

	/**
	 * Null or blank properties pass. Otherwise the text must parse as JSON, and any parse failure
	 * becomes a BusinessException.
	 */
	private void rejectPlaintextSecrets(String rawProperties) {
		if (rawProperties == null || rawProperties.isBlank()) {
			return;
		}
		final JsonNode root;
		try {
			root = objectMapper.readTree(rawProperties);
		} catch (Exception e) {
			throw new BusinessException("Native 连接 properties 必须是有效 JSON");
		}
		// The root label starts the dotted path reported in errors, such as properties.auth.token.
		inspectProperties(root, "properties");
	}

	private void inspectProperties(JsonNode node, String path) {
		if (node == null) {
			return;
		}
		if (node.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				// Removes every non-alphanumeric character and lower-cases the key, so Api_Key and
				// api-key both become apikey and match that fragment.
				String normalized = field.getKey().replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
				boolean secret = !SAFE_FALSE_POSITIVES.contains(normalized) && SECRET_KEY_FRAGMENTS.stream().anyMatch(normalized::contains);
				// A secret key passes only when its value is JSON null or a blank string; numbers,
				// booleans, objects and arrays are refused. For example,
				// {"ssh":{"passphrase":"x"}} fails at properties.ssh.passphrase.
				if (secret && !field.getValue().isNull() && (!field.getValue().isTextual() || !field.getValue().asText().isBlank())) {
					throw new BusinessException("Native 连接秘密字段不能明文存入 properties: " + path + "." + field.getKey());
				}
				// Recursion reaches every value; scalars match neither branch and simply return.
				inspectProperties(field.getValue(), path + "." + field.getKey());
			}
			return;
		}
		if (node.isArray()) {
			// Array elements are labelled by index, for example properties.hosts[0].
			for (int i = 0; i < node.size(); i++) {
				inspectProperties(node.get(i), path + "[" + i + "]");
			}
		}
	}

	private boolean hasText(String value) {
		return value != null && !value.isBlank();
	}
}
