/*
 * Passes status 409 and code REGISTRY_CHANGED to BusinessException to signal that the registry has
 * changed.
 */
package com.elravik.driver.registry;

import com.elravik.common.BusinessException;

/** registry 已变化（409 REGISTRY_CHANGED）。 */
public class DriverRegistryChangedException extends BusinessException {

    public DriverRegistryChangedException() {
        super(409, "REGISTRY_CHANGED");
    }
}
