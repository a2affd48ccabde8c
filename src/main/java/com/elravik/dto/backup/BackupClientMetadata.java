package com.elravik.dto.backup;

import java.util.List;

import lombok.Data;

/**
 * 客户端随备份保存的元数据（标签、收藏、分组），服务端只做透传与计数。
 */
@Data
public class BackupClientMetadata {
    private List<Object> tags;
    private List<Object> favorites;
    private List<Object> groups;
}
