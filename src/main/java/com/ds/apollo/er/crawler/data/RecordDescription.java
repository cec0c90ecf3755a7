package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Identifies a record to load: its id (the queryable identifier, i.e. the name, for administration records), its
 * type, its physical id (business objects and connections) and whether its ownership vectors must be updated, and
 * the transaction it is loaded for, if any.
 */
@Immutable
public class RecordDescription {

    @Nonnull
    private final String id;
    @Nonnull
    private final String type;
    @Nullable
    private final String physicalId;
    private final boolean hasInvalidOwnershipVectors;
    @Nullable
    private final String transactionId;
    @Nullable
    private final Instant transactionInstant;

    public RecordDescription(String id, String type) {
        this(id, type, null, false);
    }

    /**
     * The id must be non-empty, but the type only non-null, so an empty type is accepted. The
     * physical id may be null.
     */
    public RecordDescription(String id, String type, String physicalId, boolean hasInvalidOwnershipVectors) {
        this.id = Strings.requireNotNullOrEmpty(id, "id");
        this.type = Objects.requireNonNull(type, "type");
        this.physicalId = physicalId;
        this.hasInvalidOwnershipVectors = hasInvalidOwnershipVectors;
        // The transaction fields are set or left unset together. This is why
        // getCacheMinimalInstant can rely on the instant alone.
        this.transactionId = null;
        this.transactionInstant = null;
    }

    /**
     * Description of a record loaded for a transaction.
     */
    public RecordDescription(String id, String type, String transactionId, Instant transactionInstant) {
        // There is no physical id here, and the ownership vectors are not flagged as invalid.
        this(id, type, null, false, transactionId, transactionInstant);
    }

    /**
     * Description of a record loaded for a transaction; {@code physicalIdOrExternalId} is the physical id of a
     * business object or connection, the external id of a path.
     */
    public RecordDescription(String id, String type, String physicalIdOrExternalId,
            boolean hasInvalidOwnershipVectors, String transactionId, Instant transactionInstant) {
        this.id = Strings.requireNotNullOrEmpty(id, "id");
        this.type = Objects.requireNonNull(type, "type");
        this.physicalId = physicalIdOrExternalId;
        this.hasInvalidOwnershipVectors = hasInvalidOwnershipVectors;
        // When a transaction is given, both its id and its instant are required.
        this.transactionId = Strings.requireNotNullOrEmpty(transactionId, "transactionId");
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getPhysicalId() {
        return physicalId;
    }

    public boolean hasInvalidOwnershipVectors() {
        return hasInvalidOwnershipVectors;
    }

    /**
     * The instant a cached copy of the record must not be older than to be used instead of loading it: the
     * instant of the transaction it is loaded for. Empty when not loaded for a transaction (no cached copy used).
     */
    public Optional<Instant> getCacheMinimalInstant() {
        // This is empty exactly for descriptions built by the two constructors without a
        // transaction.
        return Optional.ofNullable(transactionInstant);
    }

    @Override
    public int hashCode() {
        // Every field takes part in equality. The same record described for two transactions gives
        // two distinct descriptions, for example in a set.
        return Objects.hash(id, type, physicalId, hasInvalidOwnershipVectors, transactionId, transactionInstant);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final RecordDescription other = (RecordDescription) obj;
        // The constructors never let id or type be null. The other fields may be null, hence
        // Objects.equals.
        return id.equals(other.id) && type.equals(other.type) && Objects.equals(physicalId, other.physicalId)
                && hasInvalidOwnershipVectors == other.hasInvalidOwnershipVectors
                && Objects.equals(transactionId, other.transactionId)
                && Objects.equals(transactionInstant, other.transactionInstant);
    }

    @Override
    public String toString() {
        return "RecordDescription [id='" + id + "', type='" + type + "', physicalId='" + physicalId
                + "', hasInvalidOwnershipVectors='" + hasInvalidOwnershipVectors + "', transactionId='"
                + transactionId + "', transactionInstant='" + transactionInstant + "']";
    }
}
