/*
 * Source kinds for a locked artifact: Maven Central or a vendor's direct link.
 */
package com.elravik.driver.registry;

/** 工件来源类型。 */
public enum ArtifactSourceType {
    MAVEN_CENTRAL,
    /** 供应商直链；所在 artifactSet 只能含这一个根工件。 */
    VENDOR_DIRECT
}
