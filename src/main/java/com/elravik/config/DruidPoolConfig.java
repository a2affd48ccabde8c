/*
 * Holds connection-pool sizing, wait and retry settings that Spring binds from properties under
 * datasource.pool, keeping the defaults below for any key left unset. Binding goes through the
 * public setters, and other beans read the values back through the getters. Equality, hashing and
 * the text form cover all seven fields, so two instances with the same settings compare equal.
 */
package com.elravik.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "datasource.pool")
public class DruidPoolConfig {

    /**
     * Defaults apply only when the matching datasource.pool key is absent; an explicit value such
     * as datasource.pool.max-active=20 replaces the 10 below through setMaxActive.
     */
    private int initialSize = 0;

    private int minIdle = 0;

    private int maxActive = 10;

    private int maxWait = 10000;

    private int connectionErrorRetryAttempts = 2;

    private int timeBetweenConnectErrorMillis = 30000;

    private int validationQueryTimeout = 3;

    public int getInitialSize() {
        return initialSize;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public int getMaxWait() {
        return maxWait;
    }

    public int getConnectionErrorRetryAttempts() {
        return connectionErrorRetryAttempts;
    }

    public int getTimeBetweenConnectErrorMillis() {
        return timeBetweenConnectErrorMillis;
    }

    public int getValidationQueryTimeout() {
        return validationQueryTimeout;
    }

    public void setInitialSize(final int initialSize) {
        this.initialSize = initialSize;
    }

    public void setMinIdle(final int minIdle) {
        this.minIdle = minIdle;
    }

    public void setMaxActive(final int maxActive) {
        this.maxActive = maxActive;
    }

    public void setMaxWait(final int maxWait) {
        this.maxWait = maxWait;
    }

    public void setConnectionErrorRetryAttempts(final int connectionErrorRetryAttempts) {
        this.connectionErrorRetryAttempts = connectionErrorRetryAttempts;
    }

    public void setTimeBetweenConnectErrorMillis(final int timeBetweenConnectErrorMillis) {
        this.timeBetweenConnectErrorMillis = timeBetweenConnectErrorMillis;
    }

    public void setValidationQueryTimeout(final int validationQueryTimeout) {
        this.validationQueryTimeout = validationQueryTimeout;
    }

    /**
     * Compares field by field after two gates: the other object must be a DruidPoolConfig, and its
     * canEqual must accept this one, so a subclass that narrows canEqual is never equal to a plain
     * instance in either direction.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof DruidPoolConfig))
            return false;
        final DruidPoolConfig other = (DruidPoolConfig) o;
        if (!other.canEqual((Object) this))
            return false;
        if (this.getInitialSize() != other.getInitialSize())
            return false;
        if (this.getMinIdle() != other.getMinIdle())
            return false;
        if (this.getMaxActive() != other.getMaxActive())
            return false;
        if (this.getMaxWait() != other.getMaxWait())
            return false;
        if (this.getConnectionErrorRetryAttempts() != other.getConnectionErrorRetryAttempts())
            return false;
        if (this.getTimeBetweenConnectErrorMillis() != other.getTimeBetweenConnectErrorMillis())
            return false;
        if (this.getValidationQueryTimeout() != other.getValidationQueryTimeout())
            return false;
        return true;
    }

    /**
     * Hook for equals: a subclass that adds fields should override this to accept only its own
     * type, which keeps equals symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DruidPoolConfig;
    }

    /**
     * Folds the fields in declaration order as result*59+field, starting from 1; with the defaults
     * the first steps give 1, 59, 3481, 205389 and 12127951, and later steps overflow int and
     * wrap, which still gives equal objects equal hashes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getInitialSize();
        result = result * PRIME + this.getMinIdle();
        result = result * PRIME + this.getMaxActive();
        result = result * PRIME + this.getMaxWait();
        result = result * PRIME + this.getConnectionErrorRetryAttempts();
        result = result * PRIME + this.getTimeBetweenConnectErrorMillis();
        result = result * PRIME + this.getValidationQueryTimeout();
        return result;
    }

    @Override
    public String toString() {
        return "DruidPoolConfig(initialSize=" + this.getInitialSize() + ", minIdle=" + this.getMinIdle() + ", maxActive=" + this.getMaxActive() + ", maxWait=" + this.getMaxWait() + ", connectionErrorRetryAttempts=" + this.getConnectionErrorRetryAttempts() + ", timeBetweenConnectErrorMillis=" + this.getTimeBetweenConnectErrorMillis() + ", validationQueryTimeout=" + this.getValidationQueryTimeout() + ")";
    }
}
