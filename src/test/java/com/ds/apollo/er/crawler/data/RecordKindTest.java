package com.ds.apollo.er.crawler.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ds.apollo.er.crawler.DataSetHelper;

import java.util.List;

import org.junit.jupiter.api.Test;

/** RecordKind.fromPackageAndType reading back the data set keys that DataSetHelper writes. */
class RecordKindTest {

    @Test
    void fromPackageAndTypeInvertsTheDataSetKeyOfEachLoadableKind() {
        for (RecordKind kind : RecordKind.values()) {
            if (kind.isDependent()) {
                continue;
            }
            // business objects, connections and paths: any type, even one naming an admin class or holding '#'
            for (String type : kind.hasTypes() ? List.of("Part", "Type", "A#B") : List.of("")) {
                final Record record = new Record.Builder().withKeyValues(List.of("id", "name", "type"), List.of("1", "n", type))
                        .build(kind, (String) null);
                final String key = DataSetHelper.createDataSetPartitionEntryStringKey(record);
                // split as CloseableDataSetPartitionRecordIterator does
                final int separator = key.indexOf('#');
                assertEquals(kind, RecordKind.fromPackageAndType(key.substring(0, separator), key.substring(separator + 1)), key);
            }
        }
        assertThrows(IllegalArgumentException.class, () -> RecordKind.fromPackageAndType("ER", "Part"));
        assertThrows(IllegalArgumentException.class, () -> RecordKind.fromPackageAndType("OTHER", "Type"));
    }
}
