package com.elravik.driver.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** 审核驱动工件的许可证审查记录；registry 只要求其存在。 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CuratedLicenseReview(String license,
                                   String spdxId,
                                   String reviewedBy,
                                   String reviewedAt) {
}
