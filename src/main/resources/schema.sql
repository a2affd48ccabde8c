-- 元数据库表结构（H2，MySQL 模式）；每次启动由 CoreMetadataSchemaInitializer 重放，所有语句均幂等。

CREATE TABLE IF NOT EXISTS data_source (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    db_type VARCHAR(255),
    host VARCHAR(255),
    port INT,
    database_name VARCHAR(255),
    environment VARCHAR(255),
    username VARCHAR(255),
    password VARCHAR(1000),
    url VARCHAR(1000),
    driver_class VARCHAR(255),
    driver_key VARCHAR(255),
    properties TEXT,
    ssh_enabled INT,
    ssh_host VARCHAR(255),
    ssh_port INT,
    ssh_username VARCHAR(255),
    ssh_password VARCHAR(1000),
    ssh_private_key TEXT,
    ssh_passphrase VARCHAR(1000),
    ssh_profile_id BIGINT,
    folder_path VARCHAR(500),
    http_proxy_enabled INT,
    http_proxy_type VARCHAR(255),
    http_proxy_host VARCHAR(255),
    http_proxy_port INT,
    http_proxy_username VARCHAR(255),
    http_proxy_password VARCHAR(1000),
    deleted INT DEFAULT 0,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS driver_descriptor (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    driver_key VARCHAR(255) NOT NULL UNIQUE,
    name VARCHAR(255),
    description VARCHAR(1000),
    category VARCHAR(255),
    driver_class VARCHAR(255),
    sample_url VARCHAR(1000),
    default_port INT,
    default_database VARCHAR(255),
    default_user VARCHAR(255),
    web_url VARCHAR(1000),
    icon VARCHAR(500),
    embedded INT,
    promoted INT,
    custom INT,
    connection_properties TEXT,
    provider_id VARCHAR(255),
    anonymous_access INT,
    allows_empty_password INT,
    propagate_driver_properties INT,
    thread_safe INT,
    instantiable INT,
    disabled INT,
    driver_parameters TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS driver_library (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    driver_id BIGINT,
    name VARCHAR(500),
    type VARCHAR(255),
    path VARCHAR(1000),
    maven_coords VARCHAR(500),
    version VARCHAR(255),
    size VARCHAR(255),
    files TEXT,
    sort_order INT,
    status VARCHAR(255),
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ssh_profile (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    host VARCHAR(255),
    port INT,
    username VARCHAR(255),
    auth_type VARCHAR(255),
    password VARCHAR(1000),
    private_key TEXT,
    passphrase VARCHAR(1000),
    timeout INT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_setting (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    setting_key VARCHAR(255) NOT NULL UNIQUE,
    setting_json TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS audit_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    username VARCHAR(255),
    operation VARCHAR(255),
    resource_type VARCHAR(255),
    resource_id VARCHAR(1000),
    status VARCHAR(255),
    error_msg TEXT,
    duration_ms INT,
    client_ip VARCHAR(255),
    user_agent VARCHAR(1000),
    detail TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS tool_usage_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tool_type VARCHAR(255),
    data_source_id BIGINT,
    database_name VARCHAR(255),
    target_data_source_id BIGINT,
    target_database_name VARCHAR(255),
    parameters TEXT,
    status VARCHAR(255),
    result_summary TEXT,
    error_message TEXT,
    duration BIGINT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS sql_snippet (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    content TEXT,
    category VARCHAR(255),
    sort_order INT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS saved_query (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    data_source_id BIGINT,
    database_name VARCHAR(255),
    schema_name VARCHAR(255),
    sql_content TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS bi_dashboard (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    description VARCHAR(1000),
    layout TEXT,
    deleted INT DEFAULT 0,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS data_sync_profile (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    source_datasource_id BIGINT,
    source_database VARCHAR(255),
    source_schema_name VARCHAR(255),
    target_datasource_id BIGINT,
    target_database VARCHAR(255),
    target_schema_name VARCHAR(255),
    table_names TEXT,
    options TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS data_transfer_profile (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    source_datasource_id BIGINT,
    source_database VARCHAR(255),
    source_schema_name VARCHAR(255),
    target_datasource_id BIGINT,
    target_database VARCHAR(255),
    target_schema_name VARCHAR(255),
    tables TEXT,
    transfer_structure BOOLEAN,
    transfer_data BOOLEAN,
    batch_size INT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS sql_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    data_source_id BIGINT,
    database_name VARCHAR(255),
    sql_content TEXT,
    status INT,
    execution_time BIGINT,
    row_count INT,
    error_message TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ai_provider_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    provider_key VARCHAR(255) NOT NULL UNIQUE,
    provider_name VARCHAR(255),
    provider_type VARCHAR(255),
    base_url VARCHAR(500),
    completions_path VARCHAR(500),
    model VARCHAR(255),
    api_key VARCHAR(1000),
    temperature DOUBLE,
    max_tokens INT,
    timeout_seconds INT,
    is_default INT,
    is_builtin INT,
    enabled INT,
    region VARCHAR(255),
    sort_order INT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ai_chat_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    session_id VARCHAR(255),
    scene VARCHAR(255),
    question TEXT,
    answer TEXT,
    context_snapshot TEXT,
    model_provider VARCHAR(255),
    status VARCHAR(255),
    error_msg TEXT,
    duration_ms BIGINT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS plugin (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    plugin_key VARCHAR(255),
    name VARCHAR(255),
    version VARCHAR(255),
    description VARCHAR(1000),
    author VARCHAR(255),
    category VARCHAR(255),
    entry_class TEXT,
    jar_path VARCHAR(1000),
    status VARCHAR(255),
    install_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS backup_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    data_source_id BIGINT,
    database_name VARCHAR(255),
    name VARCHAR(500),
    backup_type VARCHAR(255),
    file_path VARCHAR(1000),
    file_size BIGINT,
    table_count INT,
    row_count BIGINT,
    status VARCHAR(255),
    error_msg TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
