/*
 * Lombok @Data bean for one session row: id, user, host, database, command, time, state and info.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 数据库会话/进程列表项
 */
@Data
public class ProcessListItem {
    private String id;
    private String user;
    private String host;
    private String db;
    private String command;
    private Long time;
    private String state;
    private String info;
}
