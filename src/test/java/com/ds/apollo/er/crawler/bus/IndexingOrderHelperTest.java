/*
 * Builds a part record from key/value pairs that declare typed attributes, turns it into a bus
 * order through IndexingOrderHelper, and checks which attribute values survive. The helper
 * attribute yields the pairs for one attribute (its declared name, data type, size and each
 * value), and part prepends id, physicalid and type and flattens everything into one Record. The
 * first test expects values that do not parse as their declared type to be dropped, and the second
 * expects a bad size or a missing type to make the conversion fail.
 */
package com.ds.apollo.er.crawler.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.bus.message.BusMessageProtos.Item;
import com.ds.bus.message.BusMessageProtos.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Covers the typed attribute checks of {@link IndexingOrderHelper} when a record is turned into a bus order. */
class IndexingOrderHelperTest {

    @Test
    void dropsAttributeValuesOfTheWrongType() {
        // Each single-valued attribute declares size 1, while Sizes declares size 3 and gives
        // three values, one of them not an integer.
        final Item item = IndexingOrderHelper.transformToProtoOrder(new PutRecordOrder(part(
                attribute("Quantity", "integer", "1", "four"),
                attribute("Count", "integer", "1", "12"),
                attribute("Weight", "real", "1", "heavy"),
                attribute("Flag", "boolean", "1", "yes"),
                attribute("Done", "boolean", "1", "TRUE"),
                attribute("Sizes", "integer", "3", "4", "x", "6")), "TenantA")).getItem();

        // "four", "heavy" and "yes" do not parse as integer, real and boolean, so each of these
        // attributes is absent from the item altogether rather than sent with an empty value.
        assertFalse(item.containsAttributes("Quantity"));
        assertFalse(item.containsAttributes("Weight"));
        assertFalse(item.containsAttributes("Flag"));
        assertEquals("12", item.getAttributesOrThrow("Count").getString());
        // The value is sent exactly as written, so the order carries the upper-case "TRUE" and not
        // a normalized form.
        assertEquals("TRUE", item.getAttributesOrThrow("Done").getString());
        // In a multi-valued attribute only the bad entry is dropped: 4, x, 6 becomes 4, 6 in the
        // same order, even though the declared size is 3.
        assertEquals(List.of("4", "6"), item.getAttributesOrThrow("Sizes").getList().getValuesList().stream()
                .map(Value::getString).collect(Collectors.toList()));
    }

    @Test
    void rejectsRecordsWithoutSizeOrType() {
        // A size of "one" is not a number, and the thrown message is expected to name the
        // attribute so the bad record can be found.
        final RuntimeException badSize = assertThrows(RuntimeException.class, () -> IndexingOrderHelper
                .transformToProtoOrder(new PutRecordOrder(part(attribute("Quantity", "integer", "one", "1")),
                        "TenantA")));
        assertTrue(badSize.getMessage().contains("Quantity"), badSize.getMessage());

        // This record has only id and physicalid and no "type" key.
        final Record untyped = new Record.Builder().withKeyValues(List.of("id", "physicalid"),
                List.of("40001.5", "P5")).build(RecordKind.BUSINESS_OBJECT, (String) null);
        final RuntimeException noType = assertThrows(RuntimeException.class,
                () -> IndexingOrderHelper.transformToProtoOrder(new PutRecordOrder(untyped, "TenantA")));
        // The conversion's RuntimeException is expected to wrap a SerializationException as its
        // cause.
        assertInstanceOf(SerializationException.class, noType.getCause());
        // The serializer logs the failure and sends a message with no order rather than failing the batch.
        assertFalse(new IndexingOrderSerializer().serialize(new PutRecordOrder(untyped, "TenantA")).hasSimpleOrder());
    }

    /** Keys and values of one declared type attribute, with its size and data type. */
    private static List<String[]> attribute(final String name, final String dataType, final String size,
            final String... values) {
        // Declaration pairs come first, then one pair per value, all values sharing the same key
        // "attribute[name]".
        final List<String[]> keyValues = new ArrayList<>();
        keyValues.add(new String[] {"type.attribute[" + name + "].name", name});
        keyValues.add(new String[] {"attribute[" + name + "].type", dataType});
        keyValues.add(new String[] {"attribute[" + name + "].size", size});
        // With no values given, only the three declaration pairs are returned.
        for (final String value : values) {
            keyValues.add(new String[] {"attribute[" + name + "]", value});
        }
        return keyValues;
    }

    @SafeVarargs
    private static Record part(final List<String[]>... attributes) {
        // Keys and values are parallel lists, so index i of keys always pairs with index i of
        // values; both are mutable because attribute pairs are appended.
        final List<String> keys = new ArrayList<>(List.of("id", "physicalid", "type"));
        final List<String> values = new ArrayList<>(List.of("40001.5", "P5", "Part"));
        for (final List<String[]> attribute : attributes) {
            for (final String[] keyValue : attribute) {
                keys.add(keyValue[0]);
                values.add(keyValue[1]);
            }
        }
        // The cast of null to String picks the String overload of build.
        return new Record.Builder().withKeyValues(keys, values).build(RecordKind.BUSINESS_OBJECT, (String) null);
    }
}
