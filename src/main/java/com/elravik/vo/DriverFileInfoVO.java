package com.elravik.vo;

import lombok.Data;

/** 驱动库中的单个文件（driver_library.files 的 JSON 元素）。 */
@Data
public class DriverFileInfoVO {

    private String name;

    private String path;

    /** 可读大小，如 "1.5 MB" */
    private String size;

    private String sha256;

    /** jar | other */
    private String type;
}
