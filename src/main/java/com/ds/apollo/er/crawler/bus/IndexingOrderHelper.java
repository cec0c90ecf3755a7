/*
 * Turns crawler indexing orders into protobuf bus orders: each transformToProtoOrder overload
 * starts from createProtoOrderBuilder, which sets identifier, operation and the SOURCE and
 * ITEM_TYPE parameters, then attaches an Item built for that kind of order. Record puts compute
 * the item type from the record kind and fill attributes in two passes, first the per-type
 * attributes and then each data model attribute of the record class, both through addAttribute.
 * addAttribute reads raw string values from the Record, splits, validates, prefixes and converts
 * them before storing them in a shared metas map under their meta names. Class definition puts
 * carry the serialized definition as one CONTENT attribute. SerializationException raised anywhere
 * along these paths reaches the public methods and is rethrown unchecked.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.ERCrawlerBusConstants;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.ds.bus.message.BusMessageProtos;
import com.exalead.apollo.datamodel.api.ClassDefinition;
import com.exalead.eco.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class provides utility methods to transform the crawler models to proto models in order to publish them on a bus.</p>
 */
class IndexingOrderHelper {

    /**
     * Used only to warn when validateMetaValue drops a value that does not parse for its declared
     * type.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexingOrderHelper.class);

    /**
     * Shared instance that turns a ClassDefinition into the string stored in the CONTENT attribute
     * of class put orders.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(false);

    /**
     * Every public transform starts here, so every order carries the same SOURCE value and an
     * ITEM_TYPE equal to the enum's toString, e.g. ER_DOCUMENT for record orders; callers add the
     * item afterwards.
     */
    public static final BusMessageProtos.Order.Builder createProtoOrderBuilder(IIndexingOrder order, BusMessageProtos.Order.Operation operation, ERCrawlerBusConstants.ItemType itemType) {

	BusMessageProtos.Order.Builder protoOrderBuilder = BusMessageProtos.Order.newBuilder();
	// Mandatory attributes
	protoOrderBuilder.setIdentifier(order.getIdentifier());
	protoOrderBuilder.setOperation(operation);

	// Optional parameters
	// Add parameter SOURCE
	BusMessageProtos.Value.Builder protoValueBuilder = BusMessageProtos.Value.newBuilder();
	// A fresh Value builder is made for each parameter so that the second parameter does not reuse
	// state from the first.
	protoValueBuilder.setString("com.ds.apollo.er.crawler");
	protoOrderBuilder.putParameters(ERCrawlerBusConstants.Order.ParameterName.SOURCE.getId(), protoValueBuilder.build());
	// Add parameter ITEM_TYPE
	protoValueBuilder = BusMessageProtos.Value.newBuilder();
	protoValueBuilder.setString(itemType.toString());
	protoOrderBuilder.putParameters(ERCrawlerBusConstants.Order.ParameterName.ITEM_TYPE.getId(), protoValueBuilder.build());

	return protoOrderBuilder;
    }

    /**
     * Transform DeleteDataModelClassOrder to proto Order
     * 
     * @param order the DeleteDataModelClassOrder to transform
     * @return proto Order
     */
    public static final BusMessageProtos.Order transformToProtoOrder(DeleteDataModelClassOrder order) {
	try {
	    // A delete carries an item holding only the identifier, so the identifier check in
	    // createProtoItemBuilder still applies and an empty identifier fails the delete.
	    BusMessageProtos.Order.Builder protoOrderBuilder = createProtoOrderBuilder(order, BusMessageProtos.Order.Operation.DELETE, ERCrawlerBusConstants.ItemType.ER_DATA_MODEL_CLASS);
	    protoOrderBuilder.setItem(createProtoItemBuilder(order.getIdentifier()).build());
	    return protoOrderBuilder.build();
	} catch (SerializationException e) {
	    // Callers see a RuntimeException that wraps the SerializationException, e.g. for a missing
	    // identifier, instead of a checked exception.
	    throw new RuntimeException(e);
	}
    }

    /**
     * Transform PutDataModelClassOrder to proto Order
     * 
     * @param order the PutDataModelClassOrder to transform
     * @return proto Order
     */
    public static final BusMessageProtos.Order transformToProtoOrder(PutDataModelClassOrder order) {
	try {
	    BusMessageProtos.Order.Builder protoOrderBuilder = createProtoOrderBuilder(order, BusMessageProtos.Order.Operation.PUT, ERCrawlerBusConstants.ItemType.ER_DATA_MODEL_CLASS);
	    protoOrderBuilder.setItem(transformToProtoItem(order.getIdentifier(), order.getTenant(), order.getClassDefinition()));
	    return protoOrderBuilder.build();
	} catch (SerializationException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Transform DeleteRecordOrder to proto Order
     * 
     * @param order the DeleteRecordOrder to transform
     * @return proto Order
     */
    public static final BusMessageProtos.Order transformToProtoOrder(DeleteRecordOrder order) {
	try {
	    BusMessageProtos.Order.Builder protoOrderBuilder = createProtoOrderBuilder(order, BusMessageProtos.Order.Operation.DELETE, ERCrawlerBusConstants.ItemType.ER_DOCUMENT);
	    BusMessageProtos.Item.Builder protoItemBuilder = createProtoItemBuilder(order.getIdentifier());
	    // The id attribute is optional and left out when the record object id is null, while the
	    // type attribute below is always set.
	    if (order.getRecordObjectId() != null) {
		BusMessageProtos.Value.Builder protoValueBuilder = BusMessageProtos.Value.newBuilder();
		protoValueBuilder.setString(order.getRecordObjectId());
		protoItemBuilder.putAttributes("id", protoValueBuilder.build());
	    }

	    // Add the type attribute
	    BusMessageProtos.Value.Builder protoValueBuilder = BusMessageProtos.Value.newBuilder();
	    // The type comes from the record kind's data model class, not from the record itself, so
	    // every delete of one kind carries the same type name.
	    protoValueBuilder.setString(order.getRecordKind().getERDataModelClass().getFullyQualifiedName());
	    protoItemBuilder.putAttributes("type", protoValueBuilder.build());

	    protoOrderBuilder.setItem(protoItemBuilder.build());
	    return protoOrderBuilder.build();
	} catch (SerializationException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Transform PutRecordOrder to proto Order
     * 
     * @param order the PutRecordOrder to transform
     * @return proto Order
     */
    public static final BusMessageProtos.Order transformToProtoOrder(PutRecordOrder order) {
	try {
	    BusMessageProtos.Order.Builder protoOrderBuilder = createProtoOrderBuilder(order, BusMessageProtos.Order.Operation.PUT, ERCrawlerBusConstants.ItemType.ER_DOCUMENT);
	    // Unlike the delete path, this builds the item type from the record's own type attribute
	    // and fills all attribute metas.
	    protoOrderBuilder.setItem(transformToProtoItem(order.getIdentifier(), order.getTenant(), order.getRecord()));
	    return protoOrderBuilder.build();
	} catch (SerializationException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Writes zero or more entries into metas for one attribute, chosen by structure: null reads
     * one value, COLLECTION and LIST give one list meta, MAP gives one meta per key, MULTIMAP one
     * list meta per key, and INVERTED_MAP one list of keys per distinct value. Values that fail
     * validation are dropped, so an attribute may add nothing. The name argument is not read here.
     */
    private static final void addAttribute(final Record record, final String selectable, final ERCrawlerDataModelAttribute.ValuePrefixBuilder valuePrefixBuilder, final String matchingAttributeNamePrefix, final Pattern matchingAttributeNamePattern, final Splitter splitter, final ERCrawlerDataModelAttribute.Type type, final String name,
	    final ERCrawlerDataModelAttribute.Structure structure, final String metaName, final Map<String, BusMessageProtos.Value> metas) {
	// The prefix is built once from the record and then applied to each value stored for this
	// attribute.
	String valuePrefix = valuePrefixBuilder == null ? null : valuePrefixBuilder.buildValuePrefix(record);
	if (structure != null) {
	    switch (structure) {
	    case COLLECTION:
	    case LIST:
		// Search for array style selectable
		int indexOfBracket = selectable.indexOf("[]");
		// A selectable with brackets only at its end, e.g. "tags[]" (index 4 equals length 6 minus
		// 2), names a single attribute, not a pattern over many attribute names.
		boolean endsWithBracket = indexOfBracket >= 0 && indexOfBracket == selectable.length() - "[]".length();
		if (endsWithBracket) {
		    // Resetting the index sends trailing-bracket selectables down the single attribute
		    // branch below.
		    indexOfBracket = -1;
		}
		// If no array style selectable
		List<String> values;
		if (indexOfBracket < 0) {
		    String attributeName;
		    if (endsWithBracket) {
			// For "tags[]" this reads the attribute "tags"; a selectable with no brackets is read
			// as it is.
			attributeName = selectable.substring(0, selectable.length() - "[]".length());
		    } else {
			attributeName = selectable;
		    }
		    values = record.getAttributeValues(attributeName);
		} else {
		    if (matchingAttributeNamePattern == null) {
			throw new UnsupportedOperationException("Missing attribute value matching pattern: '" + selectable + "'");
		    }
		    // Gather all values of attributes that match the pattern
		    values = new ArrayList<>();
		    // With brackets inside the selectable, values of every attribute name that matches
		    // both the prefix and the pattern are concatenated in the order the record returns the
		    // names.
		    Set<String> attributeNames = record.getAttributeNamesMatchingPattern(matchingAttributeNamePrefix, matchingAttributeNamePattern);
		    for (String attributeName : attributeNames) {
			List<String> attributeValues = record.getAttributeValues(attributeName);
			values.addAll(attributeValues);
		    }
		}
		// The list meta is stored even when every value was dropped, so an empty list value can
		// appear under metaName.
		metas.put(metaName, transformValueListToProtoValue(validateAndPrefixValues(values, splitter, valuePrefix, type, metaName)));
		break;
	    case INVERTED_MAP: {
		// Check present and valid selectable
		indexOfBracket = selectable.indexOf("[]");
		if (indexOfBracket < 0) {
		    throw new RuntimeException("Invalid inverted_map value selectable '" + selectable + "', does not have any bracket");
		}
		if (matchingAttributeNamePrefix == null) {
		    throw new UnsupportedOperationException("Missing attribute value matching prefix: '" + selectable + "'");
		}
		if (matchingAttributeNamePattern == null) {
		    throw new UnsupportedOperationException("Missing attribute value matching pattern: '" + selectable + "'");
		}
		// Build multimap of values to keys
		ListMultimap<String, String> valueToKeyListMap = ArrayListMultimap.create();
		// Each value is inverted: if attributes under keys a and b both hold v1, the multimap gets
		// v1 mapped to a and b, and the loop below stores meta metaName.v1 holding [a, b].
		Set<String> attributeNames = record.getAttributeNamesMatchingPrefix(matchingAttributeNamePrefix);
		for (String attributeName : attributeNames) {
		    String key = extractMapKeyFromAttributeName(attributeName, matchingAttributeNamePattern.matcher(attributeName), selectable);
		    if (key == null) {
			continue;
		    }
		    List<String> attributeValues = record.getAttributeValues(attributeName);
		    for (String attributeValue : attributeValues) {
			if (splitter != null) {
			    Iterable<String> subAttributeValues = splitter.split(attributeValue);
			    for (String subAttributeValue : subAttributeValues) {
				valueToKeyListMap.put(subAttributeValue, key);
			    }
			} else {
			    valueToKeyListMap.put(attributeValue, key);
			}
		    }
		}
		// Extract list of values, one list by "key"
		Set<String> keys = valueToKeyListMap.keySet();
		for (String key : keys) {
		    // The splitter has already been applied while building the multimap, so null is passed
		    // here to avoid splitting again; validation and prefixing apply to the keys, and the
		    // key list is stored under metaName plus the value.
		    metas.put(metaName + "." + key, transformValueListToProtoValue(validateAndPrefixValues(valueToKeyListMap.get(key), null, valuePrefix, type, metaName)));
		}
	    }
		break;
	    // MULTIMAP shares the selectable, prefix and pattern checks with MAP and is told apart
	    // from it below.
	    case MULTIMAP:
		// No break by design
	    case MAP:
		// Check present and valid selectable
		indexOfBracket = selectable.indexOf("[]");
		if (indexOfBracket < 0) {
		    throw new RuntimeException("Invalid map/multimap value selectable '" + selectable + "', does not have any bracket");
		}
		if (matchingAttributeNamePrefix == null) {
		    throw new UnsupportedOperationException("Missing attribute value matching prefix: '" + selectable + "'");
		}
		if (matchingAttributeNamePattern == null) {
		    throw new UnsupportedOperationException("Missing attribute value matching pattern: '" + selectable + "'");
		}
		// A MAP key keeps a single value read with getAttributeValue; when validation fails, no
		// meta is written for that key.
		if (structure == ERCrawlerDataModelAttribute.Structure.MAP) {
		    // Add each attribute mathing the name to the metas
		    Set<String> attributeNames = record.getAttributeNamesMatchingPrefix(matchingAttributeNamePrefix);
		    for (String attributeName : attributeNames) {
			String key = extractMapKeyFromAttributeName(attributeName, matchingAttributeNamePattern.matcher(attributeName), selectable);
			if (key == null) {
			    continue;
			}
			String metaNameAndKey = metaName + "." + key;
			// Each attribute under the prefix whose name fully matches the pattern yields one meta
			// named metaName.key; names that do not match are skipped.
			validateAndPutToTargetSingleAttributeValue(record.getAttributeValue(attributeName), valuePrefix, type, metaNameAndKey, metas);
		    }
		} else if (structure == ERCrawlerDataModelAttribute.Structure.MULTIMAP) {
		    // Several attribute names can yield the same key, so valid values are merged per
		    // metaName.key before any proto list is built.
		    Map<String, List<Object>> keyToValuesListMap = new HashMap<>();
		    // Add each attribute mathing the name to the metas
		    Set<String> attributeNames = record.getAttributeNamesMatchingPrefix(matchingAttributeNamePrefix);
		    for (String attributeName : attributeNames) {
			String key = extractMapKeyFromAttributeName(attributeName, matchingAttributeNamePattern.matcher(attributeName), selectable);
			if (key == null) {
			    continue;
			}
			String metaNameAndKey = metaName + "." + key;
			List<String> attributeValues = record.getAttributeValues(attributeName);
			List<Object> validvalues = validateAndPrefixValues(attributeValues, splitter, valuePrefix, type, metaName);
			if (validvalues != null) {
			    // The first hit copies the list so that later addAll calls never change the list
			    // returned by validateAndPrefixValues.
			    keyToValuesListMap.compute(metaNameAndKey, (__, supportValues) -> {
				if (supportValues == null) {
				    return new ArrayList<>(validvalues);
				} else {
				    supportValues.addAll(validvalues);
				    return supportValues;
				}
			    });
			}
		    }
		    // Each merged key becomes one list meta; keys whose values were all dropped still get
		    // a list here only if they appeared in the map.
		    for (Map.Entry<String, List<Object>> keyToValuesEntry : keyToValuesListMap.entrySet()) {
			metas.put(keyToValuesEntry.getKey(), transformValueListToProtoValue(keyToValuesEntry.getValue()));
		    }
		} else {
		    throw new UnsupportedOperationException(structure.toString());
		}
		break;
	    default:
		throw new UnsupportedOperationException(structure.toString());
	    }
	} else {
	    // Without a structure the selectable is read as one attribute name, and an empty, missing
	    // or invalid value leaves metas unchanged.
	    String attributeValue = record.getAttributeValue(selectable);
	    validateAndPutToTargetSingleAttributeValue(attributeValue, valuePrefix, type, metaName, metas);
	}
    }

    /**
     * Adds one meta per attribute described by "attribute[...].type" entries on a typed record,
     * restricted to names listed by getTypeAttributeNames when that returns a set.
     */
    private static final void addDataModelRecordTypeAttributes(String tenant, Record record, Map<String, BusMessageProtos.Value> metas) throws SerializationException {
	RecordKind kind = record.getKind();
	// Attributes are sent only on BusinessObject, Connection or Path
	if (!kind.hasTypes()) {
	    // Kinds without types get no per-type attributes, only the data model attributes added
	    // later.
	    return;
	}
	// Do not send the Attribute for which the type is not explicitly declared on the Type
	Set<String> requiredAttributeName = getTypeAttributeNames(record);
	// Each "attribute[<name>].type" entry marks one attribute; other names under this prefix fail
	// the pattern match and are skipped.
	Set<String> typeAttributeNames = record.getAttributeNamesMatchingPrefix("attribute[");
	for (String typeAttibuteName : typeAttributeNames) {
	    Matcher typeAttibuteNameMatcher = ERCrawlerConstants.SelectablePattern.ATTRIBUTE_ARRAY_DOT_TYPE_PATTERN.matcher(typeAttibuteName);
	    if (typeAttibuteNameMatcher.matches()) {
		// Extract the attributeName
		String attributeName = typeAttibuteNameMatcher.group("mapKey");
		// An empty key cannot form a valid selectable, so it is skipped rather than rejected.
		if (attributeName == null || attributeName.length() <= 0) {
		    continue;
		}
		// Skip attributes not expressly required by the Type
		if (requiredAttributeName != null && !requiredAttributeName.contains(attributeName)) {
		    continue;
		}
		// Extract the number of attribute
		String size = record.getAttributeValue("attribute[" + attributeName + "].size");
		// A missing size makes Integer.parseInt fail with NumberFormatException, so a declared
		// attribute without a numeric size aborts the whole record.
		int attributeSize;
		try {
		    attributeSize = Integer.parseInt(size);
		} catch (NumberFormatException e) {
		    throw new RuntimeException("Failed to read attribute size [attributeName='" + attributeName + "']");
		}
		String dataType = record.getAttributeValue("attribute[" + attributeName + "].type");
		ERCrawlerDataModelAttribute.Type type = ERCrawlerDataModelAttribute.Type.fromDataTypeStr(dataType);
		ERCrawlerDataModelAttribute.Structure structure;
		// A size of 2 or more is read as a LIST of values; 1 or less as a single value under the
		// same selectable.
		if (attributeSize > 1) {
		    structure = ERCrawlerDataModelAttribute.Structure.LIST;
		} else {
		    structure = null;
		}
		// No prefix, matching rules or splitter apply to type attributes; the meta name is the
		// sanitized attribute name.
		addAttribute(record, "attribute[" + attributeName + "]", null, null, null, null, type, null, structure, ERCrawlerDataModelHelper.sanitizeAttributeName(attributeName), metas);
	    }
	}
    }

    /**
     * Builds the set of attribute names the record's type declares, for the three typed kinds, and
     * returns null for all other kinds, which the caller reads as no filter at all.
     */
    private static final Set<String> getTypeAttributeNames(Record record) {
	// Attributes are sent only on BusinessObject, Connection or Path
	switch (record.getKind()) {
	case BUSINESS_OBJECT:
	case PATH:
	case CONNECTION: {
	    Set<String> allAttributeNames = record.getAttributeNames();
	    // Check all attributes declared in Type
	    Set<String> requiredAttributeName = new HashSet<>(allAttributeNames.size());
	    for (String attributeName : allAttributeNames) {
		Matcher matcher = ERCrawlerConstants.SelectablePattern.TYPE_DOT_ATTRIBUTE_ARRAY_DOT_NAME_PATTERN.matcher(attributeName);
		if (matcher.matches()) {
		    // Extract the attribute name
		    String attribute = matcher.group("mapKey");
		    // Extract the attribute owner
		    String owner = record.getAttributeValue("type.attribute[" + attribute + "].owner");
		    // An owner qualifies the name: key weight with owner Part is stored as "Part.weight",
		    // so the caller's contains check must see that exact form.
		    if (owner != null && owner.length() > 0) {
			attribute = owner + "." + attribute;
		    }
		    requiredAttributeName.add(attribute);
		}
	    }
	    return requiredAttributeName;
	}
	// Deactivate filter on attribute names for all other type
	default:
	    // Null, not an empty set, is returned here; an empty set would filter out every type
	    // attribute.
	    return null;
	}
    }

    /**
     * Transform given crawler Record to proto Item
     * 
     * @param identifier the identifier to set on item
     * @param record the Record to transform
     * @return proto Item
     * @throws SerializationException 
     */
    private static final BusMessageProtos.Item.Builder createProtoItemBuilder(String identifier, Record record) throws SerializationException {
	// The identifier check runs first, so a record with no identifier fails before its type is
	// read.
	BusMessageProtos.Item.Builder protoItemBuilder = createProtoItemBuilder(identifier);
	String type;
	RecordKind kind = record.getKind();
	if (kind.hasTypes()) {
	    // use the Type attribute
	    String typeName = record.getAttributeValue("type");
	    // Typed kinds need a non-empty "type" attribute, otherwise the record cannot be
	    // serialized.
	    if (typeName == null || typeName.isEmpty()) {
		throw new SerializationException("Failed to serialize a record because no type is available [recordId='" + identifier + "']");
	    }
	    // The item type is the package id joined by a dot to the sanitized type name, e.g. package
	    // p and type X give "p.X" after sanitizing.
	    type = kind.getRecordDataModelPackage().getId() + "." + ERCrawlerDataModelHelper.sanitizeClassName(typeName);
	} else {
	    // Untyped kinds use the fixed class name of their kind, so every record of such a kind has
	    // the same item type.
	    String className = kind.getERDataModelClassName();
	    type = kind.getRecordDataModelPackage().getId() + "." + ERCrawlerDataModelHelper.sanitizeClassName(className);
	}
	protoItemBuilder.setType(type);
	return protoItemBuilder;
    }

    /**
     * Transform given identifier to proto Item.
     * 
     * @param identifier the identifier to set on item
     * @return proto Item
     * @throws SerializationException
     */
    private static final BusMessageProtos.Item.Builder createProtoItemBuilder(String identifier) throws SerializationException {
	BusMessageProtos.Item.Builder protoItemBuilder = BusMessageProtos.Item.newBuilder();
	// Both null and empty identifiers are rejected with a checked exception that the public
	// methods wrap.
	if (identifier == null || identifier.isEmpty()) {
	    throw new SerializationException("Failed to serialize record without a valid identifier");
	}
	protoItemBuilder.setIdentifier(identifier);
	return protoItemBuilder;
    }

    /**
     * Returns the mapKey group when the whole attribute name matches, or null when it does not so
     * that callers skip that name; a pattern without a group named mapKey makes Matcher.group
     * throw, which surfaces as the RuntimeException below.
     */
    private static String extractMapKeyFromAttributeName(String attributeName, Matcher matcher, String selectable) {
	// Extract the key
	if (matcher.matches()) {
	    // The full match is needed first because Matcher.group only works after a successful
	    // match.
	    try {
		String key = matcher.group("mapKey");
		if (key == null) {
		    throw new RuntimeException("Failed to extract map key from attribute name '" + attributeName + "' [selectable='" + selectable + "']");
		}
		return key;
	    } catch (Exception e) {
		throw new RuntimeException("Invalid map/multimap attribute name matching pattern, missing capturing group 'mapKey' [selectable='" + selectable + "']");
	    }
	}
	// Null here means the attribute belongs to the prefix but not to this map, and the callers
	// continue.
	return null;
    }

    /**
     * Transform Record to Map<String, Value> of proto item for its attributes.
     * 
     * @param tenant the tenant to use for value
     * @param record the Record to transform
     * @return Map<String, Value> of proto item for attributes
     * @throws SerializationException 
     */
    private static final Map<String, BusMessageProtos.Value> transformAttributesToProtoMap(String tenant, Record record) throws SerializationException {
	// Retrieve all attributes of document
	NavigableMap<String, ? extends Object> attributes = record.getAttributes();
	// Sized from the record's attribute count as an estimate; map structures can add more entries
	// than that.
	Map<String, BusMessageProtos.Value> metas = new HashMap<>(attributes.size());
	// List the data model attributes of the record class
	List<ERCrawlerDataModelAttribute> logicalAttributeList = ERCrawlerDataModel.listAttributesForClass(record.getKind().getERDataModelClass());
	// Add the data type attributes first
	addDataModelRecordTypeAttributes(tenant, record, metas);
	// Data model attributes are written after the type attributes, so a data model meta with the
	// same sanitized name replaces the type attribute value.
	for (ERCrawlerDataModelAttribute logicalAttribute : logicalAttributeList) {
	    // Process attribute
	    addAttribute(record, logicalAttribute.getValueSelectable(), logicalAttribute.getValuePrefixBuilder(), logicalAttribute.getValueMatchingPrefix(), logicalAttribute.getValueMatchingPattern(), logicalAttribute.getValueSplitter(), logicalAttribute.getType(),
		    logicalAttribute.getTypeParameter(), logicalAttribute.getStructure(), ERCrawlerDataModelHelper.sanitizeAttributeName(logicalAttribute.getName()), metas);
	}
	return metas;
    }

    /**
     * Transform Record to proto Item.
     * 
     * @param identifier the identifier to set on item
     * @param tenant the tenant to use for value
     * @param record the Record to transform
     * @return proto Item
     * @throws SerializationException 
     */
    private static final BusMessageProtos.Item transformToProtoItem(String identifier, String tenant, Record record) throws SerializationException {
	// The type is set and validated before any attributes are read, so a missing type fails
	// without building the attribute map.
	BusMessageProtos.Item.Builder protoItemBuilder = createProtoItemBuilder(identifier, record);
	protoItemBuilder.putAllAttributes(transformAttributesToProtoMap(tenant, record));
	return protoItemBuilder.build();
    }

    /**
     * Transform ClassDefinition to proto Item.
     * 
     * @param identifier the identifier to set on item
     * @param tenant the tenant to use for value
     * @param classDefinition the ClassDefinition to transform
     * @return proto Item
     * @throws SerializationException 
     */
    private static final BusMessageProtos.Item transformToProtoItem(String identifier, String tenant, ClassDefinition classDefinition) throws SerializationException {
	BusMessageProtos.Item.Builder protoItemBuilder = createProtoItemBuilder(identifier);
	// The item type is the runtime Java class name of the definition object, not the data model
	// class name.
	protoItemBuilder.setType(classDefinition.getClass().getName());
	// Add the serialized classDefinition as special attribute
	BusMessageProtos.Value.Builder protoValueBuilder = BusMessageProtos.Value.newBuilder();
	try {
	    // The serialized form travels as a string value; an IOException becomes a
	    // SerializationException naming the class.
	    protoValueBuilder.setString(OBJECT_MAPPER.serialize(classDefinition));
	} catch (IOException e) {
	    throw new SerializationException("Failed to serialize class definition '" + classDefinition.getName() + "': " + e.getMessage(), e);
	}
	protoItemBuilder.putAttributes(ERCrawlerBusConstants.Item.AttributeName.CONTENT.getId(), protoValueBuilder.build());
	return protoItemBuilder.build();
    }

    /**
     * Picks the Value field from the runtime class of value; the helpers here pass only String or
     * ByteString, so validated numbers and booleans still travel as their text.
     */
    private static final <T> BusMessageProtos.Value transformValue(T value) {
	BusMessageProtos.Value.Builder protoValueBuilder = BusMessageProtos.Value.newBuilder();
	if (value instanceof String) {
	    protoValueBuilder.setString((String) value);
	} else if (value instanceof ByteString) {
	    protoValueBuilder.setBytes((ByteString) value);
	} else if (value instanceof Boolean) {
	    protoValueBuilder.setBoolean((Boolean) value);
	} else if (value instanceof Integer) {
	    protoValueBuilder.setInteger((Integer) value);
	} else if (value instanceof Long) {
	    protoValueBuilder.setLong((Long) value);
	} else if (value instanceof Double) {
	    protoValueBuilder.setDouble((Double) value);
	} else if (value instanceof Float) {
	    protoValueBuilder.setFloat((Float) value);
	} else {
	    // Any other runtime type is rejected, so callers must convert values to one of the listed
	    // classes first.
	    throw new UnsupportedOperationException("Unsupported object type '" + value.toString() + "'");
	}
	return protoValueBuilder.build();
    }

    /**
     * Wraps each element as a Value inside a single list Value; an empty list yields a list value
     * with no entries.
     */
    private static final <T> BusMessageProtos.Value transformValueListToProtoValue(List<T> values) {
	// Build list value
	BusMessageProtos.ValueList.Builder protoValueListBuilder = BusMessageProtos.ValueList.newBuilder();
	// Order is kept, so values appear in the list in the order the record returned them.
	for (Object value : values) {
	    protoValueListBuilder.addValues(transformValue(value));
	}
	// Build Value to carry the protoValueListBuilder
	BusMessageProtos.Value.Builder protoValueBuilder = BusMessageProtos.Value.newBuilder();
	protoValueBuilder.setList(protoValueListBuilder.build());
	return protoValueBuilder.build();
    }

    /**
     * Runs split, then validate, then prefix, then convert: with a comma splitter, prefix "p:" and
     * values ["a,b"], the result is ["p:a", "p:b"] as strings, or as UTF-8 bytes for BINARY.
     */
    private static final List<Object> validateAndPrefixValues(List<String> attributeValues, final Splitter splitter, String valuePrefix, final ERCrawlerDataModelAttribute.Type type, final String metaName) {
	// Apply splitter if present
	if (splitter != null) {
	    List<String> splitAttributeValues = new ArrayList<>();
	    for (String attributeValue : attributeValues) {
		List<String> subAttributeValues = splitter.splitToList(attributeValue);
		splitAttributeValues.addAll(subAttributeValues);
	    }
	    attributeValues = splitAttributeValues;
	}
	// Validation sees the raw split value, so a prefix is never checked against the type and an
	// INTEGER value "12" with prefix "p:" is kept as "p:12".
	return attributeValues.stream().filter(v -> validateMetaValue(v, type, metaName)).map(val -> {
	    return valuePrefix == null ? val : valuePrefix + val;
	}).map(v -> type == ERCrawlerDataModelAttribute.Type.BINARY ? ByteString.copyFrom(v.getBytes(StandardCharsets.UTF_8)) : v).collect(Collectors.toList());
    }

    /**
     * Single-value counterpart of validateAndPrefixValues: the same validate, prefix and BINARY
     * rules, but the result is put straight into targetMap under key.
     */
    private static void validateAndPutToTargetSingleAttributeValue(String value, String valuePrefix, ERCrawlerDataModelAttribute.Type type, String key, Map<String, BusMessageProtos.Value> targetMap) {
	// An invalid value writes nothing, so an existing entry under key is kept rather than cleared.
	if (validateMetaValue(value, type, key)) {
	    String prefixedAttributeValue = valuePrefix == null ? value : valuePrefix + value;
	    if (type == ERCrawlerDataModelAttribute.Type.BINARY) {
		targetMap.put(key, transformValue(ByteString.copyFrom(prefixedAttributeValue.getBytes(StandardCharsets.UTF_8))));
	    } else {
		targetMap.put(key, transformValue(prefixedAttributeValue));
	    }
	}
    }

    private static boolean validateMetaValue(String value, ERCrawlerDataModelAttribute.Type type, String metaName) {
	// Null or empty values are dropped for every type, before any type-specific check.
	if (value == null || value.isEmpty()) {
	    return false;
	}
	switch (type) {
	case INTEGER:
	    // Try to convert the value and return false on error
	    try {
		// Parsed as long, so values beyond int range such as "3000000000" pass; the parsed number
		// is discarded and the original text is kept.
		Long.parseLong(value);
		return true;
	    } catch (NumberFormatException e) {
		LOGGER.warn("Ignore invalid long value '{}' for meta '{}'", value, metaName);
		return false;
	    }
	case FLOAT:
	    // Try to convert the value and return false on error
	    try {
		// Anything Double.parseDouble accepts passes, such as "1e3" or "NaN".
		Double.parseDouble(value);
		return true;
	    } catch (NumberFormatException e) {
		LOGGER.warn("Ignore invalid double value '{}' for meta '{}'", value, metaName);
		return false;
	    }
	case BOOLEAN:
	    // Check the values true and false
	    if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
		// Only "true" or "false" in any letter case pass, e.g. "TRUE" passes while "1" or "yes" is
		// dropped with a warning.
		return true;
	    }
	    if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
		return true;
	    }
	    LOGGER.warn("Ignore invalid boolean value '{}' for meta '{}'", value, metaName);
	    return false;
	// Every other type, BINARY included, accepts any non-empty value.
	default:
	    return true;
	}
    }

    /**
     * Private constructor to secure the class.
     */
    private IndexingOrderHelper() {
	// Do nothing
    }
}
