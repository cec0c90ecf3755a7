package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.util.Strings;
import com.exalead.apollo.datamodel.api.ClassDefinition;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Represents a put data model class order.
 */
public class PutDataModelClassOrder extends IndexingOrder {

    @Nonnull
    private final String classExternalId;

    @Nonnull
    private final ClassDefinition classDef;

    /**
     * Constructor.
     *
     * @param classExternalId the class id.
     * @param classDef the class definition.
     * @param tenant the tenant.
     */
    public PutDataModelClassOrder(final String classExternalId, final ClassDefinition classDef, final String tenant) {
        // Delegates with a null transaction id, for an order outside any transaction.
        this(classExternalId, classDef, tenant, null);
    }

    /**
     * Constructor.
     *
     * @param classExternalId the class id.
     * @param classDef the class definition.
     * @param tenant the tenant.
     * @param transactionId the transaction id.
     */
    public PutDataModelClassOrder(final String classExternalId, final ClassDefinition classDef, final String tenant,
            final String transactionId) {
        super(tenant, transactionId);

        // The external id must be non-null and non-empty; it is also the identifier of this order.
        this.classExternalId = Strings.requireNotNullOrEmpty(classExternalId, "classExternalId");
        this.classDef = Objects.requireNonNull(classDef, "classDef");
    }

    @Override
    public <P, R> R accept(final IndexingOrderVisitor<P, R> visitor, final P p) {
        return visitor.visit(this, p);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The base class equality check runs first, so tenant and transaction id must match before
        // the class fields are compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof PutDataModelClassOrder)) {
            return false;
        }
        final PutDataModelClassOrder other = (PutDataModelClassOrder) obj;
        if (!classExternalId.equals(other.classExternalId)) {
            return false;
        }
        // Equality also compares the class definition, while hashCode uses only the external id;
        // this stays consistent because equal orders always share that id.
        if (!classDef.equals(other.classDef)) {
            return false;
        }
        return true;
    }

    @Override
    public String getIdentifier() {
        return classExternalId;
    }

    /**
     * Gets the class external id.
     *
     * @return the class id.
     */
    public String getClassExternalId() {
        return classExternalId;
    }

    /**
     * Gets the class definition.
     *
     * @return the class definition.
     */
    public ClassDefinition getClassDefinition() {
        return classDef;
    }

    @Override
    public int hashCode() {
        // Example: a base hash of 7 and an id hash of 3 give 31 * 7 + 3 = 220.
        return 31 * super.hashCode() + classExternalId.hashCode();
    }

    @Override
    public String toString() {
        return "PutDataModelClassOrder [classExternalId=" + classExternalId + ", classDef=" + classDef + ", tenant="
                + tenant + ", transactionId=" + transactionId + "]";
    }
}
