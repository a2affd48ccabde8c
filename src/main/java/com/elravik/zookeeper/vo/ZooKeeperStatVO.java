/*
 * Copies every field of a ZooKeeper Stat into a Lombok bean with generated getters, setters,
 * equals and toString, so node metadata travels as a plain object; the static from method is the
 * only conversion path here.
 */
package com.elravik.zookeeper.vo;

import lombok.Data;
import org.apache.zookeeper.data.Stat;

/**
 * ZooKeeper 的 Stat 视图对象。
 */
@Data
public class ZooKeeperStatVO {
    /**
     * The czxid, mzxid and pzxid fields hold ZooKeeper transaction ids kept as long values.
     */
    private long czxid;
    private long mzxid;
    private long ctime;
    private long mtime;
    private int version;
    private int cversion;
    private int aversion;
    /**
     * ZooKeeper sets this to the owning session id for ephemeral nodes and 0 for persistent ones.
     */
    private long ephemeralOwner;
    private int dataLength;
    private int numChildren;
    private long pzxid;

    /**
     * 将 {@link Stat} 转成视图对象。<br>
     *
     * @param stat Stat 源对象，可为 null
     * @return Stat 视图；stat 为 null 时返回 null
     */
    public static ZooKeeperStatVO from(Stat stat) {
        if (stat == null) {
            return null;
        }
        ZooKeeperStatVO value = new ZooKeeperStatVO();
        value.setCzxid(stat.getCzxid());
        value.setMzxid(stat.getMzxid());
        value.setCtime(stat.getCtime());
        value.setMtime(stat.getMtime());
        value.setVersion(stat.getVersion());
        value.setCversion(stat.getCversion());
        value.setAversion(stat.getAversion());
        value.setEphemeralOwner(stat.getEphemeralOwner());
        value.setDataLength(stat.getDataLength());
        value.setNumChildren(stat.getNumChildren());
        value.setPzxid(stat.getPzxid());
        return value;
    }
}
