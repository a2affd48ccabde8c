/*
 * Immutable description of what one database type supports: its identity, schema strategy,
 * dialect, identifier quoting and case rules, and a per-feature support set.
 */
package com.elravik.capability;

import com.elravik.enums.DbTypeEnum;

import java.util.Objects;

public record DatabaseCapabilityDto(
        String databaseType,
        String displayName,
        boolean knownType,
        DbTypeEnum.SchemaStrategy schemaStrategy,
        DatabaseCapabilityDialectFamily dialectFamily,
        DatabaseCapabilityIdentifierQuote identifierQuote,
        DatabaseCapabilityIdentifierCase unquotedIdentifierCase,
        DatabaseCapabilityFeatures features
) {

    /**
     * Both text fields must be non-blank and are stored trimmed, e.g. " mysql " becomes "mysql".
     * Every other component is required non-null. Breaking either rule fails construction.
     */
    public DatabaseCapabilityDto {
        databaseType = requireText(databaseType, "databaseType");
        displayName = requireText(displayName, "displayName");
        schemaStrategy = Objects.requireNonNull(schemaStrategy, "schemaStrategy");
        dialectFamily = Objects.requireNonNull(dialectFamily, "dialectFamily");
        identifierQuote = Objects.requireNonNull(identifierQuote, "identifierQuote");
        unquotedIdentifierCase = Objects.requireNonNull(unquotedIdentifierCase, "unquotedIdentifierCase");
        features = Objects.requireNonNull(features, "features");
    }

    /**
     * Throws IllegalArgumentException naming the field; the null check comes first, so a null
     * value never reaches trim().
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
