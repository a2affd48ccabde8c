package com.elravik.driver.registry;

/** Registry 中支持的归档格式。 */
public enum ArchiveFormat {
    /** .tar.zst */
    TAR_ZSTD
}
