/*
 * Turns exported connection settings from three database tools, plus a plain list, into stored
 * data sources. Navicat and DataGrip input is parsed as XML with any DOCTYPE declaration rejected,
 * and DBeaver input is parsed as JSON. Each connection is mapped onto a DataSourceDTO and handed
 * to importOne, which calls DataSourceService.create and records the outcome. One ImportResultVO
 * per call collects success and failure counts, imported names and messages. A failing connection
 * is counted and the loop goes on, while an unreadable or unparsable file aborts the whole call
 * with a BusinessException.
 */
package com.elravik.service.impl;

import com.elravik.common.BusinessException;
import com.elravik.dto.BatchImportDTO;
import com.elravik.dto.DataGripImportDTO;
import com.elravik.dto.DataSourceDTO;
import com.elravik.enums.DbTypeEnum;
import com.elravik.service.DataSourceService;
import com.elravik.service.ImportService;
import com.elravik.vo.ImportResultVO;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 连接配置导入：Navicat (.ncx)、DBeaver (data-sources.json)、DataGrip (dataSources.xml) 与批量列表。
 * 每个连接都走 {@link DataSourceService#create}，与手工新建一致（口令加密落库、同名拒绝）。
 */
@Service
@RequiredArgsConstructor
public class ImportServiceImpl implements ImportService {

    /** Navicat 12+ 导出口令使用的 AES-128-CBC 密钥与 IV。 */
    private static final byte[] NAVICAT_KEY = "libcckeylibcckey".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NAVICAT_IV = "libcciv libcciv ".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern JDBC_URL = Pattern.compile("^jdbc:([a-zA-Z0-9]+):(?://([^:/?;]+)(?::(\\d+))?(?:/([^?;]*))?)?.*$");

    private final DataSourceService dataSourceService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public ImportResultVO importNavicat(MultipartFile file) {
        // Entries come from every Connection element at any depth. Each attribute goes through
        // attr, so a missing or blank attribute leaves its DTO field null. ConnType is stored as
        // given, without going through resolveDbType.
        Document document = parseXml(readFile(file), "Navicat");
        ImportResultVO result = newResult();
        NodeList connections = document.getElementsByTagName("Connection");
        for (int i = 0; i < connections.getLength(); i++) {
            Element conn = (Element) connections.item(i);
            DataSourceDTO dto = new DataSourceDTO();
            dto.setName(attr(conn, "ConnectionName"));
            dto.setDbType(attr(conn, "ConnType"));
            dto.setHost(attr(conn, "Host"));
            dto.setPort(parsePort(attr(conn, "Port")));
            dto.setDatabaseName(attr(conn, "Database"));
            dto.setUsername(attr(conn, "UserName"));
            // A decryption failure does not stop the connection: decryptNavicat adds a note to
            // errors and returns null, so the entry is still created without a password and
            // counted as a success. The name is read after setName so the note can carry it.
            dto.setPassword(decryptNavicat(attr(conn, "Password"), dto.getName(), result));
            // SSH fields are filled only when the SSH attribute is "true" in any letter case;
            // otherwise sshEnabled keeps the DTO default.
            if ("true".equalsIgnoreCase(attr(conn, "SSH"))) {
                dto.setSshEnabled(1);
                dto.setSshHost(attr(conn, "SSH_Host"));
                dto.setSshPort(parsePort(attr(conn, "SSH_Port")));
                dto.setSshUsername(attr(conn, "SSH_UserName"));
                dto.setSshPassword(decryptNavicat(attr(conn, "SSH_Password"), dto.getName(), result));
            }
            importOne(dto, result);
        }
        return result;
    }

    @Override
    public ImportResultVO importDBeaver(MultipartFile file) {
        JsonNode root;
        try {
            root = objectMapper.readTree(readFile(file));
        } catch (IOException e) {
            throw new BusinessException("DBeaver 配置文件解析失败: " + e.getMessage());
        }
        // Input without a connections object, such as a top-level array, becomes one error for the
        // whole file rather than an empty result.
        JsonNode connections = root == null ? null : root.get("connections");
        if (connections == null || !connections.isObject()) {
            throw new BusinessException("DBeaver 配置文件中没有 connections");
        }
        ImportResultVO result = newResult();
        Iterator<Map.Entry<String, JsonNode>> it = connections.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            JsonNode conn = entry.getValue();
            // path returns a missing node instead of null, so cfg, ssh and their children can be
            // chained without null checks. text on a missing node finds no field and yields null.
            JsonNode cfg = conn.path("configuration");
            DataSourceDTO dto = new DataSourceDTO();
            // When name is absent or blank, the connection's key in the connections map is used as
            // its name.
            dto.setName(text(conn, "name") != null ? text(conn, "name") : entry.getKey());
            dto.setDbType(resolveDbType(text(conn, "driver"), text(conn, "provider"), text(cfg, "url")));
            dto.setHost(text(cfg, "host"));
            dto.setPort(parsePort(text(cfg, "port")));
            dto.setDatabaseName(text(cfg, "database"));
            dto.setUrl(text(cfg, "url"));
            dto.setUsername(text(cfg, "user"));
            dto.setPassword(text(cfg, "password"));
            dto.setFolderPath(text(conn, "folder"));
            JsonNode ssh = cfg.path("handlers").path("ssh_tunnel");
            if (ssh.path("enabled").asBoolean(false)) {
                dto.setSshEnabled(1);
                dto.setSshHost(text(ssh.path("properties"), "host"));
                dto.setSshPort(parsePort(text(ssh.path("properties"), "port")));
                // Only host and port are read from the tunnel's properties; user and password are
                // read from the tunnel node itself.
                dto.setSshUsername(text(ssh, "user"));
                dto.setSshPassword(text(ssh, "password"));
            }
            importOne(dto, result);
        }
        return result;
    }

    @Override
    public ImportResultVO importDataGrip(DataGripImportDTO dto) {
        // The XML arrives as request text rather than an uploaded file, and is encoded as UTF-8
        // before it is parsed.
        Document document = parseXml(dto.getContent().getBytes(StandardCharsets.UTF_8), "DataGrip");
        ImportResultVO result = newResult();
        NodeList sources = document.getElementsByTagName("data-source");
        for (int i = 0; i < sources.getLength(); i++) {
            Element source = (Element) sources.item(i);
            // childText takes the first matching descendant at any depth under the data-source
            // element.
            String url = childText(source, "jdbc-url");
            String driverRef = childText(source, "driver-ref");
            DataSourceDTO item = new DataSourceDTO();
            item.setName(attr(source, "name"));
            // Only the part of driver-ref before the first dot is tried as a driver name; for
            // example, "postgresql.v2" yields "postgresql". The URL subprotocol is the fallback.
            item.setDbType(resolveDbType(driverRef == null ? null : driverRef.split("\\.")[0], null, url));
            item.setUrl(url);
            item.setUsername(childText(source, "user-name"));
            Matcher m = url == null ? null : JDBC_URL.matcher(url);
            if (m != null && m.matches()) {
                item.setHost(m.group(2));
                item.setPort(parsePort(m.group(3)));
                item.setDatabaseName(m.group(4) == null || m.group(4).isEmpty() ? null : m.group(4));
            }
            importOne(item, result);
        }
        return result;
    }

    @Override
    public ImportResultVO importBatch(BatchImportDTO dto) {
        ImportResultVO result = newResult();
        // Items are imported in list order. A null item is caught by importOne and reported under
        // the unnamed label.
        for (DataSourceDTO item : dto.getConnections()) {
            importOne(item, result);
        }
        return result;
    }

    private void importOne(DataSourceDTO dto, ImportResultVO result) {
        // The label is worked out before validation, so a failure message carries a usable name
        // even when the name check itself fails.
        String label = dto == null || isBlank(dto.getName()) ? "(未命名)" : dto.getName();
        try {
            if (dto == null || isBlank(dto.getName())) {
                throw new BusinessException("连接名称不能为空");
            }
            if (isBlank(dto.getDbType())) {
                throw new BusinessException("无法识别数据库类型");
            }
            // The id is cleared so that no id supplied in the input reaches create.
            dto.setId(null);
            dataSourceService.create(dto);
            result.setSuccess(result.getSuccess() + 1);
            result.getNames().add(dto.getName());
        } catch (RuntimeException e) {
            result.setFailed(result.getFailed() + 1);
            result.getErrors().add(label + ": " + e.getMessage());
        }
    }

    /** 按驱动名、提供方、JDBC URL 子协议依次识别数据库类型，无法识别时返回原始名称交由创建流程报错。 */
    private String resolveDbType(String driver, String provider, String url) {
        Matcher m = url == null ? null : JDBC_URL.matcher(url);
        String[] candidates = {driver, provider, m != null && m.matches() ? m.group(1) : null};
        for (String candidate : candidates) {
            if (isBlank(candidate)) {
                continue;
            }
            try {
                return DbTypeEnum.fromName(candidate).name();
            } catch (IllegalArgumentException ignore) {
                // 尝试下一个候选
            }
        }
        // When no candidate is recognised, the raw driver, or failing that the provider, is
        // returned; the URL subprotocol is never the fallback. If both are null the result is
        // null, and importOne reports the type as unrecognised.
        return driver != null ? driver : provider;
    }

    private String decryptNavicat(String hex, String name, ImportResultVO result) {
        // Blank input means no stored password and yields null without a note. Any failure, such
        // as bad hex or bad padding, adds a per-connection note to errors and returns null.
        if (isBlank(hex)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NAVICAT_KEY, "AES"), new IvParameterSpec(NAVICAT_IV));
            // The hex text is decoded to bytes, decrypted, and the plaintext bytes are read as
            // UTF-8.
            return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            result.getErrors().add(name + ": 密码无法解密，已导入但未保存密码");
            return null;
        }
    }

    private byte[] readFile(MultipartFile file) {
        // A missing or zero-length upload is rejected before any bytes are read.
        if (file == null || file.isEmpty()) {
            throw new BusinessException("导入文件不能为空");
        }
        try {
            return file.getBytes();
        } catch (IOException e) {
            throw new BusinessException("读取导入文件失败: " + e.getMessage());
        }
    }

    private Document parseXml(byte[] content, String tool) {
        try (InputStream in = new ByteArrayInputStream(content)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature the parser throws on any DOCTYPE declaration. That error, like a
            // parser that rejects the feature, is caught below and reported as a parse failure for
            // the whole file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new BusinessException(tool + " 配置文件解析失败: " + e.getMessage());
        }
    }

    private ImportResultVO newResult() {
        ImportResultVO result = new ImportResultVO();
        // The lists are created here so importOne and decryptNavicat can append to them without
        // null checks.
        result.setErrors(new ArrayList<>());
        result.setNames(new ArrayList<>());
        return result;
    }

    private String attr(Element element, String name) {
        // getAttribute returns an empty string for a missing attribute, so missing and blank both
        // become null; other values are trimmed.
        String value = element.getAttribute(name);
        return value.isBlank() ? null : value.trim();
    }

    private String childText(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        String value = nodes.item(0).getTextContent();
        return value == null || value.isBlank() ? null : value.trim();
    }

    private String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // asText renders numbers and booleans as text, so a numeric port such as 5432 arrives as
        // "5432". Blank text becomes null, but unlike attr, other text is not trimmed.
        String text = value.asText();
        return text.isBlank() ? null : text;
    }

    private Integer parsePort(String value) {
        // A port that does not parse becomes null rather than failing the connection; for example,
        // "33o6" yields null. The range is not checked, so "0" or "70000" pass through.
        if (isBlank(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
