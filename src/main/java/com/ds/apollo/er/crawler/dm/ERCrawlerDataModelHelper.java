package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.regex.Pattern;

/**
 * Names of the index data model: attribute and class names are made of letters, digits and underscores, and
 * fully qualified class names are {@code <package id>.<class name>}.
 */
public final class ERCrawlerDataModelHelper {

    /**
     * Only ASCII letters, digits and underscore are kept, so accented letters and non-ASCII digits
     * are replaced as well.
     */
    private static final Pattern INVALID_NAME_CHARS = Pattern.compile("[^A-Za-z0-9_]");

    private ERCrawlerDataModelHelper() {
    }

    /**
     * Replaces every character other than a letter, a digit or an underscore by an underscore, e.g.
     * {@code "PLMEntity.V_Name"} gives {@code "PLMEntity_V_Name"}; a leading digit gets an underscore in front.
     */
    public static String sanitizeAttributeName(String name) {
        return sanitize(Strings.requireNotNullOrEmpty(name, "name"));
    }

    /**
     * Same rule as {@link #sanitizeAttributeName(String)}, e.g. {@code "My Part"} gives {@code "My_Part"}.
     */
    public static String sanitizeClassName(String name) {
        return sanitize(Strings.requireNotNullOrEmpty(name, "name"));
    }

    /**
     * E.g. {@code ("ER.BusinessObjects", "My Part")} gives {@code "ER.BusinessObjects.My_Part"}.
     */
    public static String getFullyQualifiedClassName(String dataModelClassPackage, String name) {
        return Strings.requireNotNullOrEmpty(dataModelClassPackage, "dataModelClassPackage") + '.'
                + sanitizeClassName(name);
    }

    /**
     * The replacement keeps the length, so charAt(0) exists because both callers reject empty
     * names.
     */
    private static String sanitize(String name) {
        final String sanitized = INVALID_NAME_CHARS.matcher(name).replaceAll("_");
        // E.g. "3D Part" gives "_3D_Part", so a name never starts with a digit.
        return Character.isDigit(sanitized.charAt(0)) ? '_' + sanitized : sanitized;
    }
}
