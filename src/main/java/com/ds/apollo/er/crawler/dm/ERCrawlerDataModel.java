/*
 * Declares the fixed index schema as static constants: the four packages and each ER class with
 * its ordered attribute list. Attributes come from the string and date shorthands or straight from
 * ERCrawlerDataModelAttribute factories. Administration classes share a common head of six
 * attributes through admin(). Attribute constants such as ID are reused across classes. Static
 * fields initialise in declaration order, so the private attribute constants must stay above the
 * class constants; one read before its declaration would still be null inside the list.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * <p>
 * The index data model of the crawler: its packages and the classes of the record kinds with their attributes.
 * </p>
 * <p>
 * The classes of the record kinds are in the {@link Package#ER ER} package (e.g. {@code ER.BusinessObject},
 * {@code ER.Type}). The classes that the types, relationships and path types of a database define are in the
 * {@link Package#ER_BUSINESS_OBJECTS ER_BUSINESS_OBJECTS}, {@link Package#ER_CONNECTIONS ER_CONNECTIONS} and
 * {@link Package#ER_PATHS ER_PATHS} packages (e.g. {@code ER.BusinessObjects.Part}).
 * </p>
 */
public final class ERCrawlerDataModel {

    /**
     * Packages of the data model. The prefix is the first part of the data set keys ({@code <prefix>#<type>}), the
     * id the first part of the fully qualified class names.
     */
    public enum Package {
        ER("ER"),
        /**
         * Here the prefix is ER_BUSINESS_OBJECTS and the id is ER.BusinessObjects.
         */
        ER_BUSINESS_OBJECTS("ER.BusinessObjects"),
        ER_CONNECTIONS("ER.Connections"),
        ER_PATHS("ER.Paths");

        @Nonnull
        private final String id;

        private Package(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * The prefix is the enum constant's name, so renaming a constant changes every data set
         * key built from it.
         */
        public String getPrefix() {
            return name();
        }
    }

    /**
     * A class of the {@link Package#ER ER} package with its attributes.
     */
    @Immutable
    public static final class Clazz {

        @Nonnull
        private final String name;
        @Nonnull
        private final List<ERCrawlerDataModelAttribute> attributes;

        /**
         * The list is wrapped, not copied. The lists passed in come from Arrays.asList or admin()
         * and are held nowhere else, so each class's attributes stay fixed.
         */
        private Clazz(String name, List<ERCrawlerDataModelAttribute> attributes) {
            this.name = Objects.requireNonNull(name, "name");
            this.attributes = Collections.unmodifiableList(attributes);
        }

        public String getName() {
            return name;
        }

        /**
         * Combines the ER package id with the short name, e.g. ER and BusinessObject.
         */
        public String getFullyQualifiedName() {
            return ERCrawlerDataModelHelper.getFullyQualifiedClassName(Package.ER.getId(), name);
        }

        @Override
        public String toString() {
            return getFullyQualifiedName();
        }
    }

    /**
     * Shared attribute constants, reused by several classes below.
     */
    private static final ERCrawlerDataModelAttribute ID = string("id", "id");
    private static final ERCrawlerDataModelAttribute NAME = string("name", "name");
    private static final ERCrawlerDataModelAttribute DESCRIPTION = string("description", "description");
    private static final ERCrawlerDataModelAttribute ORIGINATED = date("originated", "originated");
    private static final ERCrawlerDataModelAttribute MODIFIED = date("modified", "modified");
    /**
     * With no splitter, each interface value is kept whole.
     */
    private static final ERCrawlerDataModelAttribute INTERFACES = ERCrawlerDataModelAttribute.collection("interfaces",
            "interface", null);
    /**
     * Named owner but read from _owner_externalid. Interface and the sub-object classes use it,
     * while BusinessObject declares its own owner attribute read from plain owner.
     */
    private static final ERCrawlerDataModelAttribute OWNER = string("owner", "_owner_externalid");
    /**
     * The selectable holds [], so values come from the record attributes that start with property
     * and match the pattern.
     */
    private static final ERCrawlerDataModelAttribute PROPERTIES = ERCrawlerDataModelAttribute.collection("properties",
            "property[].name", "property", ERCrawlerConstants.SelectablePattern.PROPERTY_ARRAY_DOT_NAME_PATTERN);
    private static final ERCrawlerDataModelAttribute DERIVED = string("derived", "derived");
    private static final ERCrawlerDataModelAttribute ABSTRACT = ERCrawlerDataModelAttribute.single("abstract",
            "abstract", Type.BOOLEAN, null);
    private static final ERCrawlerDataModelAttribute ATTRIBUTES = ERCrawlerDataModelAttribute.collection("attributes",
            "attribute", null);

    /**
     * The order here is the order attributes are sent. hasfile is read as a boolean from
     * format.hasfile.
     */
    public static final Clazz BUSINESS_OBJECT = new Clazz("BusinessObject", Arrays.asList(ID,
            string("physicalid", "physicalid"), string("type", "type"), NAME, string("revision", "revision"),
            string("owner", "owner"), string("policy", "policy"), string("current", "current"),
            string("vault", "vault"), DESCRIPTION, ORIGINATED, MODIFIED, INTERFACES,
            ERCrawlerDataModelAttribute.single("hasfile", "format.hasfile", Type.BOOLEAN, null),
            ERCrawlerDataModelAttribute.collection("history", "history", null)));
    /**
     * from, to, fromrel and torel hold the physical ids of the connection's ends.
     */
    public static final Clazz CONNECTION = new Clazz("Connection", Arrays.asList(ID,
            string("physicalid", "physicalid"), string("type", "type"), string("owner", "owner"), ORIGINATED,
            MODIFIED, INTERFACES, string("from", "from.physicalid"), string("to", "to.physicalid"),
            string("fromrel", "fromrel.physicalid"), string("torel", "torel.physicalid")));
    /**
     * A path's owner is read from owner.id.
     */
    public static final Clazz PATH = new Clazz("Path", Arrays.asList(ID, string("type", "type"),
            string("owner", "owner.id"), ORIGINATED, MODIFIED, INTERFACES));

    /**
     * AccessList has only the six shared admin attributes.
     */
    public static final Clazz ACCESS_LIST = new Clazz("AccessList", admin());
    public static final Clazz ATTRIBUTE = new Clazz("Attribute", admin(string("type", "type"),
            string("default", "default"), ERCrawlerDataModelAttribute.single("multivalue", "multivalue", Type.BOOLEAN,
                    null), ERCrawlerDataModelAttribute.collection("ranges", "range", null)));
    /**
     * Units are read by matching record attributes that start with unit, as with properties.
     */
    public static final Clazz DIMENSION = new Clazz("Dimension", admin(ERCrawlerDataModelAttribute.collection("units",
            "unit[].name", "unit", ERCrawlerConstants.SelectablePattern.UNIT_ARRAY_DOT_NAME_PATTERN)));
    /** Also the class of the interfaces of business objects, connections and paths (owner set). */
    public static final Clazz INTERFACE = new Clazz("Interface", admin(DERIVED, ABSTRACT, ATTRIBUTES,
            ERCrawlerDataModelAttribute.collection("types", "type", null), OWNER));
    public static final Clazz PATH_TYPE = new Clazz("PathType", admin(DERIVED, ABSTRACT, ATTRIBUTES));
    public static final Clazz POLICY = new Clazz("Policy", admin(
            ERCrawlerDataModelAttribute.collection("types", "type", null),
            ERCrawlerDataModelAttribute.collection("formats", "format", null),
            ERCrawlerDataModelAttribute.collection("states", "state[].name", "state",
                    ERCrawlerConstants.SelectablePattern.STATE_ARRAY_DOT_NAME_PATTERN),
            ERCrawlerDataModelAttribute.single("allstate", "allstate", Type.BOOLEAN, null)));
    public static final Clazz RELATIONSHIP = new Clazz("Relationship", admin(DERIVED, ABSTRACT, ATTRIBUTES,
            ERCrawlerDataModelAttribute.collection("fromtypes", "fromtype", null),
            ERCrawlerDataModelAttribute.collection("totypes", "totype", null)));
    public static final Clazz TYPE = new Clazz("Type", admin(DERIVED, ABSTRACT, ATTRIBUTES));

    /**
     * File's size is an INTEGER and its format is read as format.id.
     */
    public static final Clazz FILE = new Clazz("File", Arrays.asList(ID, NAME, string("format", "format.id"),
            ERCrawlerDataModelAttribute.single("size", "size", Type.INTEGER, null), OWNER));
    public static final Clazz POLICY_STATE = new Clazz("PolicyState", Arrays.asList(NAME,
            ERCrawlerDataModelAttribute.collection("users", "user", null), OWNER));
    /**
     * Access values are split on commas, trimmed, and empty parts dropped, e.g. "read, modify,,"
     * gives read and modify.
     */
    public static final Clazz POLICY_STATE_USER_ACCESS = new Clazz("PolicyStateUserAccess", Arrays.asList(ID, NAME,
            string("key", "key"),
            ERCrawlerDataModelAttribute.collection("access", "access", Splitter.on(',').trimResults().omitEmptyStrings()),
            OWNER));
    public static final Clazz PROPERTY = new Clazz("Property", Arrays.asList(ID, NAME, string("value", "value"),
            string("to", "to.id"), OWNER));
    /**
     * multiplier and offset are FLOAT values; default is a BOOLEAN.
     */
    public static final Clazz UNIT = new Clazz("Unit", Arrays.asList(NAME, string("label", "label"), DESCRIPTION,
            ERCrawlerDataModelAttribute.single("multiplier", "multiplier", Type.FLOAT, null),
            ERCrawlerDataModelAttribute.single("offset", "offset", Type.FLOAT, null),
            ERCrawlerDataModelAttribute.single("default", "default", Type.BOOLEAN, null), OWNER));

    private ERCrawlerDataModel() {
    }

    /**
     * The attributes of a class, in the order they are sent.
     */
    public static List<ERCrawlerDataModelAttribute> listAttributesForClass(Clazz clazz) {
        // Throws NullPointerException on a null class. The returned list is unmodifiable.
        return Objects.requireNonNull(clazz, "clazz").attributes;
    }

    /**
     * Single-valued STRING attribute with no type parameter.
     */
    private static ERCrawlerDataModelAttribute string(String name, String valueSelectable) {
        return ERCrawlerDataModelAttribute.single(name, valueSelectable, Type.STRING, null);
    }

    /**
     * Date attributes carry the index default date-time pattern as their type parameter.
     */
    private static ERCrawlerDataModelAttribute date(String name, String valueSelectable) {
        return ERCrawlerDataModelAttribute.single(name, valueSelectable, Type.DATE,
                ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_PATTERN);
    }

    /**
     * The attributes of every administration class followed by the given ones.
     */
    private static List<ERCrawlerDataModelAttribute> admin(ERCrawlerDataModelAttribute... attributes) {
        // Uses a new ArrayList because the fixed-size Arrays.asList cannot take addAll. For
        // example, TYPE ends up with nine attributes: the six shared ones, then DERIVED, ABSTRACT
        // and ATTRIBUTES.
        final List<ERCrawlerDataModelAttribute> all = new ArrayList<>(Arrays.asList(ID, NAME, DESCRIPTION, ORIGINATED,
                MODIFIED, PROPERTIES));
        all.addAll(Arrays.asList(attributes));
        return all;
    }
}
