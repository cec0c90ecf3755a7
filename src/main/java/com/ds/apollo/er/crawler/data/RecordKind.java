package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * The kinds of records the crawler reads: the tenant objects (business objects, connections, paths), the
 * administration objects read with the {@code list <mql word>} command, and the dependent records generated
 * from other records by {@code RecordFactory}.
 * </p>
 * <p>
 * Each kind has an index data model class ({@link #getERDataModelClass()}) and the data model package its records
 * go to ({@link #getRecordDataModelPackage()}); the package prefix and the type of a record form the data set
 * keys ({@code <prefix>#<type>}, see {@link #fromPackageAndType(String, String)}).
 * </p>
 */
public enum RecordKind {

    /**
     * The arguments are the MQL word, the index class, the record package, the class package and
     * the dependent flag. The tenant kinds have no MQL word and are not dependent, which is what
     * hasTypes tests.
     */
    BUSINESS_OBJECT(null, ERCrawlerDataModel.BUSINESS_OBJECT, ERCrawlerDataModel.Package.ER_BUSINESS_OBJECTS, null, false),
    CONNECTION(null, ERCrawlerDataModel.CONNECTION, ERCrawlerDataModel.Package.ER_CONNECTIONS, null, false),
    PATH(null, ERCrawlerDataModel.PATH, ERCrawlerDataModel.Package.ER_PATHS, null, false),

    /**
     * A non-null MQL word is what makes a kind reachable through fromMQL and counts it as admin.
     */
    ACCESS_LIST("accesslist", ERCrawlerDataModel.ACCESS_LIST, ERCrawlerDataModel.Package.ER, null, false),
    ATTRIBUTE("attribute", ERCrawlerDataModel.ATTRIBUTE, ERCrawlerDataModel.Package.ER, null, false),
    DIMENSION("dimension", ERCrawlerDataModel.DIMENSION, ERCrawlerDataModel.Package.ER, null, false),
    INTERFACE("interface", ERCrawlerDataModel.INTERFACE, ERCrawlerDataModel.Package.ER, null, false),
    /**
     * This is the package where paths are recorded. The same pattern applies to RELATIONSHIP with
     * connections and TYPE with business objects.
     */
    PATH_TYPE("pathtype", ERCrawlerDataModel.PATH_TYPE, ERCrawlerDataModel.Package.ER, ERCrawlerDataModel.Package.ER_PATHS, false),
    POLICY("policy", ERCrawlerDataModel.POLICY, ERCrawlerDataModel.Package.ER, null, false),
    RELATIONSHIP("relationship", ERCrawlerDataModel.RELATIONSHIP, ERCrawlerDataModel.Package.ER, ERCrawlerDataModel.Package.ER_CONNECTIONS, false),
    TYPE("type", ERCrawlerDataModel.TYPE, ERCrawlerDataModel.Package.ER, ERCrawlerDataModel.Package.ER_BUSINESS_OBJECTS, false),

    /** Files of business objects. */
    FILE(null, ERCrawlerDataModel.FILE, ERCrawlerDataModel.Package.ER, null, true),
    /** States of policies. */
    POLICY_STATE(null, ERCrawlerDataModel.POLICY_STATE, ERCrawlerDataModel.Package.ER, null, true),
    /** User accesses of policy states. */
    POLICY_STATE_USER_ACCESS(null, ERCrawlerDataModel.POLICY_STATE_USER_ACCESS, ERCrawlerDataModel.Package.ER, null, true),
    /** Properties of administration objects. */
    PROPERTY(null, ERCrawlerDataModel.PROPERTY, ERCrawlerDataModel.Package.ER, null, true),
    /** Units of dimensions. */
    UNIT(null, ERCrawlerDataModel.UNIT, ERCrawlerDataModel.Package.ER, null, true);

    @Nullable
    private final String mqlWord;
    @Nonnull
    private final ERCrawlerDataModel.Clazz erDataModelClass;
    @Nonnull
    private final ERCrawlerDataModel.Package recordDataModelPackage;
    @Nullable
    private final ERCrawlerDataModel.Package dataModelClassPackage;
    private final boolean dependent;

    private RecordKind(String mqlWord, ERCrawlerDataModel.Clazz erDataModelClass,
            ERCrawlerDataModel.Package recordDataModelPackage, ERCrawlerDataModel.Package dataModelClassPackage,
            boolean dependent) {
        this.mqlWord = mqlWord;
        this.erDataModelClass = erDataModelClass;
        this.recordDataModelPackage = recordDataModelPackage;
        this.dataModelClassPackage = dataModelClassPackage;
        this.dependent = dependent;
    }

    /**
     * Returns the administration kind of an MQL object type word (e.g. {@code "type"}, {@code "policy"}), empty
     * when the word names no administration kind the crawler reads.
     */
    public static Optional<RecordKind> fromMQL(String objectTypeToken) {
        for (RecordKind kind : values()) {
            // The comparison is case-sensitive and the first match in declaration order wins.
            // Non-admin kinds have no word, so a null token never matches.
            if (kind.mqlWord != null && kind.mqlWord.equals(objectTypeToken)) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }

    /**
     * Inverse of the data set key {@code <packagePrefix>#<type>}: the business object, connection and path
     * packages give their kind whatever the type; the {@code ER} package gives the kind whose data model class
     * name is {@code type}.
     *
     * @throws IllegalArgumentException if no kind matches
     */
    public static RecordKind fromPackageAndType(String packagePrefix, String type) {
        // The search goes in declaration order. In a package of a kind with types, any type
        // matches that kind. In the ER package, only a kind whose class name equals the type
        // matches.
        for (RecordKind kind : values()) {
            if (kind.getRecordDataModelPackagePrefix().equals(packagePrefix)
                    && (kind.hasTypes() || kind.getERDataModelClassName().equals(type))) {
                return kind;
            }
        }
        throw new IllegalArgumentException("No record kind for package '" + packagePrefix + "' and type '" + type + "'");
    }

    /**
     * The word naming this kind in MQL commands and admin events ({@code list <word> ...}), or null for kinds
     * that are not administration objects read with {@code list}.
     */
    @Nullable
    public String getMQLWord() {
        return mqlWord;
    }

    /**
     * Administration objects and the records generated from them.
     */
    public boolean isAdmin() {
        // For example, POLICY_STATE is admin because it is dependent and not FILE. FILE is
        // dependent but not admin. BUSINESS_OBJECT is neither.
        return mqlWord != null || (dependent && this != FILE);
    }

    /**
     * Generated by {@code RecordFactory} from another record, never queried nor loaded on their own.
     */
    public boolean isDependent() {
        return dependent;
    }

    public boolean isQueryable() {
        // A kind is queryable exactly when it is not dependent.
        return !dependent;
    }

    /**
     * Business objects, connections and paths take their index type from their own {@code type} attribute.
     */
    public boolean hasTypes() {
        // This is true only for BUSINESS_OBJECT, CONNECTION and PATH.
        return mqlWord == null && !dependent;
    }

    /**
     * Whether records of this kind define data model classes (types, relationships, path types).
     */
    public boolean hasDataModelClassPackage() {
        return dataModelClassPackage != null;
    }

    /**
     * The id of the data model package holding the classes that records of this kind define.
     */
    public Optional<String> getDataModelClassPackage() {
        // This is empty for every kind except TYPE, RELATIONSHIP and PATH_TYPE, and
        // ClassDefinitionFactory throws on empty.
        return dataModelClassPackage == null ? Optional.empty() : Optional.of(dataModelClassPackage.getId());
    }

    public ERCrawlerDataModel.Clazz getERDataModelClass() {
        return erDataModelClass;
    }

    public String getERDataModelClassName() {
        return erDataModelClass.getName();
    }

    public ERCrawlerDataModel.Package getRecordDataModelPackage() {
        return recordDataModelPackage;
    }

    public String getRecordDataModelPackagePrefix() {
        // This is the prefix matched by fromPackageAndType, the part before '#' in data set keys.
        return recordDataModelPackage.getPrefix();
    }
}
