package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.ds.apollo.er.crawler.util.Strings;
import com.exalead.apollo.datamodel.api.ClassDefinition;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Builds data-model class definitions from admin records (e.g. a type): the class is named after the
 * admin object ("name") in the data-model class package of the record kind, derives from the class
 * of the "derived" admin object if any, and has the "attribute" values as attribute names.
 */
public final class ClassDefinitionFactory {

    /**
     * @param record an admin record whose kind has a data-model class package
     * @return the class definition
     * @throws IllegalArgumentException if the record kind has no data-model class package or the name is empty
     * @throws NullPointerException if the record has no name
     */
    public static ClassDefinition make(@Nonnull final Record record) {
        Objects.requireNonNull(record, "record");
        final RecordKind kind = record.getKind();
        // Only TYPE, RELATIONSHIP and PATH_TYPE have a class package. Records of any other kind
        // fail here, before their name is read.
        final String classPackage = kind.getDataModelClassPackage().orElseThrow(() -> new IllegalArgumentException(
                "Record kind has no data model class package [id='" + record.getId() + "', kind='" + kind + "']"));
        final String name = Strings.requireNotNullOrEmpty(record.getAttributeValue("name"), "name");
        final String derived = record.getAttributeValue("derived");
        // An absent or empty "derived" value means no parent class. A parent is looked up in the
        // same class package as this record's own class.
        final String parentName = (derived == null) || derived.isEmpty() ? null
                : ERCrawlerDataModelHelper.getFullyQualifiedClassName(classPackage, derived);
        // Empty values are dropped. Sanitized names are deduplicated and sorted, so two values
        // that sanitize to the same name give one attribute, and the order never depends on the
        // record's value order.
        final List<String> attributeNames = record.getAttributeValues("attribute").stream().filter(a -> !a.isEmpty())
                .map(ERCrawlerDataModelHelper::sanitizeAttributeName).distinct().sorted().collect(Collectors.toList());
        return new ClassDefinition(ERCrawlerDataModelHelper.getFullyQualifiedClassName(classPackage, name), parentName,
                attributeNames);
    }

    private ClassDefinitionFactory() {
    }
}
