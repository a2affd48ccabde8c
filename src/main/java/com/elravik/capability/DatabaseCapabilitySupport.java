/*
 * One feature's support state, carrying a reason only when the feature is unsupported.
 */
package com.elravik.capability;

import java.util.Objects;

public record DatabaseCapabilitySupport(boolean supported, String reason) {

    /**
     * A supported entry discards any reason it is given. An unsupported one needs a non-blank
     * reason, stored trimmed, otherwise construction throws IllegalArgumentException.
     */
    public DatabaseCapabilitySupport {
        if (supported) {
            reason = null;
        } else {
            if (reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("Unsupported capabilities require a reason");
            }
            reason = reason.trim();
        }
    }

    public static DatabaseCapabilitySupport enabled() {
        return new DatabaseCapabilitySupport(true, null);
    }

    /**
     * A null reason fails here with NullPointerException; a blank one reaches the constructor and
     * fails with IllegalArgumentException.
     */
    public static DatabaseCapabilitySupport disabled(String reason) {
        return new DatabaseCapabilitySupport(false, Objects.requireNonNull(reason, "reason"));
    }
}
