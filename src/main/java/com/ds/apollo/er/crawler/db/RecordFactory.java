package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.DateTimeHelper;
import com.ds.apollo.er.crawler.util.StringUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code RecordFactory} is a utility class that generates Index/ER {@link Record records} from {@code BusinessObject}
 * {@link Record records}.
 */
@ThreadSafe
public class RecordFactory {

    private static final Logger                LOGGER              = LoggerFactory.getLogger(RecordFactory.class);

    private static final Set<String> DATE_TIME_SELECTABLES;

    static {
        Set<String> dateTimeSelectables = new HashSet<>();
        dateTimeSelectables.add("modified");
        dateTimeSelectables.add("originated");
        DATE_TIME_SELECTABLES = Collections.unmodifiableSet(dateTimeSelectables);
    }

    private RecordFactory() {

    }

    /**
     * Builds any dependent records from a given {@code record}.
     * 
     * @param logger
     *            - the {@link Logger logger} to use
     * @param record
     *            - the {@link Record record}
     * @return a {@code List<Record>}
     * @throws Exception
     */
    public static final List<Record> makeDependentRecords(@Nonnull Logger logger, @Nonnull Record record,
            @Nonnull DateTimeFormatter inputFormatter, @Nonnull DateTimeFormatter outputFormatter) throws Exception {
        List<Record> dependentRecords = new ArrayList<>();
        List<Record> dependentInterfaces = RecordFactory.makeInterfaces(record, inputFormatter, outputFormatter);
        if (logger.isTraceEnabled()) {
            for (Record dependentInterface : dependentInterfaces) {
                logger.trace("Generated dependent interface record '{}' from record '{}' of kind '{}'",
                        dependentInterface.toString(), record.getId(), record.getKind().name());
            }
        }
        dependentRecords.addAll(dependentInterfaces);
        
        List<Record> dependentFiles = RecordFactory.makeFiles(record, inputFormatter, outputFormatter);
        if (logger.isTraceEnabled()) {
            for (Record dependentFile : dependentFiles) {
                logger.trace("Generated dependent file record '{}' from record '{}' of kind '{}'",
                        dependentFile.toString(), record.getId(), record.getKind().name());
            }
        }
        dependentRecords.addAll(dependentFiles);

        List<Record> dependentPolicyStates = RecordFactory.makePolicyStates(record, inputFormatter, outputFormatter,
                true);
        if (logger.isTraceEnabled()) {
            for (Record dependentPolicyState : dependentPolicyStates) {
                logger.trace("Generated dependent policy state record '{}' from record '{}' of kind '{}'",
                        dependentPolicyState.toString(), record.getId(), record.getKind().name());
            }
        }
        dependentRecords.addAll(dependentPolicyStates);

        List<Record> dependentProperties = RecordFactory.makeProperties(record);
        if (logger.isTraceEnabled()) {
            for (Record dependentProperty : dependentProperties) {
                logger.trace("Generated dependent property record '{}' from record '{}' of kind '{}'",
                        dependentProperty.toString(), record.getId(), record.getKind().name());
            }
        }
        dependentRecords.addAll(dependentProperties);

        List<Record> dependentUnits = RecordFactory.makeUnits(record, inputFormatter, outputFormatter);
        if (logger.isTraceEnabled()) {
            for (Record dependentUnit : dependentUnits) {
                logger.trace("Generated dependent unit record '{}' from record '{}' of kind '{}'",
                        dependentUnit.toString(), record.getId(), record.getKind().name());
            }
        }
        dependentRecords.addAll(dependentUnits);

        return Collections.unmodifiableList(dependentRecords);
    }

    public static final List<Record> makeUnits(final Record record, DateTimeFormatter inputFormatter,
            DateTimeFormatter outputFormatter) throws Exception {
        if (record.getKind() != RecordKind.DIMENSION) {
            return Collections.emptyList();
        }
        Set<String> unitKeys = record.getAttributeNamesMatchingPattern("unit",
                ERCrawlerConstants.SelectablePattern.UNIT_ARRAY_DOT_NAME_PATTERN);
        if (unitKeys == null || unitKeys.isEmpty()) {
            return Collections.emptyList();
        }
        List<Record> units = new ArrayList<>(unitKeys.size());
        Record.Builder builder = new Record.Builder();
        for (String unitKey : unitKeys) {
            String unitName = record.getAttributeValue(unitKey);
            units.add(makeUnit(unitName, record, builder, inputFormatter, outputFormatter));
        }
        return Collections.unmodifiableList(units);
    }

    public static final List<Record> makeProperties(final Record record) throws Exception {
        if (!record.getKind().isAdmin()) {
            return Collections.emptyList();
        }
        Set<String> propertyKeys = record.getAttributeNamesMatchingPattern("property",
                ERCrawlerConstants.SelectablePattern.PROPERTY_ARRAY_DOT_NAME_PATTERN);
        if (propertyKeys == null || propertyKeys.isEmpty()) {
            return Collections.emptyList();
        }
        List<Record> properties = new ArrayList<>(propertyKeys.size());
        Record.Builder builder = new Record.Builder();
        for (String propertyKey : propertyKeys) {
            String propertyName = record.getAttributeValue(propertyKey);
            properties.add(makeProperty(propertyName, record, builder));
        }
        return Collections.unmodifiableList(properties);
    }

    /**
     * Makes {@link RecordKind#FILE FILE} records, given a {@code record}.
     * 
     * @param record
     * @return a {@code List<Record>}
     * @throws Exception
     */
    public static final List<Record> makeFiles(final Record record, DateTimeFormatter inputFormatter,
            DateTimeFormatter outputFormatter) throws Exception {
        if (record.getKind() != RecordKind.BUSINESS_OBJECT) {
            return Collections.emptyList();
        }
        String hasFile = record.getAttributeValue("format.hasfile");
        if (hasFile == null || Boolean.FALSE.toString().equals(hasFile)) {
            return Collections.emptyList();
        }
        Set<String> formatFileKeys = record.getAttributeNamesMatchingPrefix("format2");
        Map<String, Set<String>> fileIdsPerFormat = new HashMap<>();
        for (String formatFileKey : formatFileKeys) {
            Matcher matcher = ERCrawlerConstants.SelectablePattern.FORMAT2_ARRAY_DOT_FILE_ARRAY_DOT_NAME_PATTERN
                    .matcher(formatFileKey);
            if (!matcher.matches()) {
                continue;
            }
            String formatId = matcher.group("mapKey");
            Set<String> fileIds = fileIdsPerFormat.get(formatId);
            if (fileIds == null) {
                fileIds = new HashSet<>();
                fileIdsPerFormat.put(formatId, fileIds);
            }
            fileIds.add(record.getAttributeValue(formatFileKey));
        }
        if (fileIdsPerFormat.size() <= 0) {
            return Collections.emptyList();
        }
        List<Record> fileRecords = new ArrayList<>();
        Record.Builder builder = new Record.Builder();
        for (Map.Entry<String, Set<String>> entry : fileIdsPerFormat.entrySet()) {
            for (String fileId : entry.getValue()) {
                fileRecords.add(makeFile(entry.getKey(), fileId, record, builder, inputFormatter, outputFormatter));
            }
        }
        return fileRecords;
    }

    /**
     * Makes {@link RecordKind#INTERFACE INTERFACE} records, given a {@code record}.
     * 
     * @param record
     * @return a {@code List<Record>}
     * @throws Exception
     */
    public static final List<Record> makeInterfaces(final Record record, DateTimeFormatter inputFormatter,
            DateTimeFormatter outputFormatter) throws Exception {
        if (record.getKind() != RecordKind.BUSINESS_OBJECT && record.getKind() != RecordKind.CONNECTION
                && record.getKind() != RecordKind.PATH) {
            // only supports businessobject, connection and path records
            return Collections.emptyList();
        }
        List<String> interfaceIds = record.getAttributeValues("interface.id");
        List<String> interfaceNames = record.getAttributeValues("interface.name");
        // get the attributes per interface
        Map<String, Set<String>> interfacesAttributeMap = RecordFactory.getAttributeFullyQualifiedNamesPerInterface(record);
        if (interfaceNames == null || interfaceNames.isEmpty()) {
            return Collections.emptyList();
        }
        List<Record> interfaceRecords = new ArrayList<>(interfaceNames.size());
        Record.Builder builder = new Record.Builder(inputFormatter, outputFormatter);
        for (int i = 0; i < interfaceNames.size(); i++) {
            String interfaceName = interfaceNames.get(i);
            String interfaceId = interfaceIds.get(i);
            Set<String> attributes = interfacesAttributeMap.get(interfaceName);
            interfaceRecords.add(makeInterface(interfaceName, interfaceId, attributes, record, builder));
        }
        return Collections.unmodifiableList(interfaceRecords);
    }

    public static final List<Record> makePaths(final TenantDatabaseContext context, final SelectableSet selectableSet,
            final Record record) throws Exception {
        Set<String> dependentPathIds = RecordHelper.getDependentPathIds(record);
        if (dependentPathIds == null || dependentPathIds.size() <= 0) {
            return Collections.emptyList();
        }
        return makePaths(context, selectableSet, dependentPathIds,
                Optional.ofNullable(record.getAttributeValue("_crawl_transaction_id")));
    }

    public static final List<Record> makePaths(final TenantDatabaseContext context, final SelectableSet selectableSet,
            final Set<String> pathIds, final Optional<String> optionalTransactionId) throws Exception {
        if (pathIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (selectableSet.getRecordKind() != RecordKind.PATH) {
            throw new IllegalArgumentException(
                    "Invalid selectable set kind '" + selectableSet.getRecordKind() + "'");
        }
        String sourceDateTimeFormat = context.getDatabaseDateFormat().toPattern();
        Record.Builder builder = new Record.Builder(DateTimeFormatter.ofPattern(sourceDateTimeFormat),
                ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER);
        // load the paths using the supplied selectable set
        Instant started = Instant.now();
        PathWithSelectList paths = Path.getSelectPathData(context.getDatabaseContext(),
                pathIds.toArray(new String[pathIds.size()]), selectableSet.getSelectablesAsStringList());
        Duration took = Duration.between(started, Instant.now());
        if (took.getSeconds() > 30) {
            LOGGER.warn("Loading of paths took '{}' [ids='{}']", StringUtils.nanosecondsToString(took.toNanos()),
                    pathIds.stream().collect(Collectors.joining(",")));
        }
        List<Record> pathRecords = new ArrayList<>();
        for (Iterator<?> iterator = paths.iterator(); iterator.hasNext();) {
            PathWithSelect path = (PathWithSelect) iterator.next();
            pathRecords.add(makePath(builder, path, optionalTransactionId));
        }
        return Collections.unmodifiableList(pathRecords);
    }

    public static final List<Record> makePolicyStates(final Record policyRecord, DateTimeFormatter inputFormatter,
            DateTimeFormatter outputFormatter, boolean generateUserAccessRecords) throws Exception {
        if (policyRecord.getKind() != RecordKind.POLICY) {
            return Collections.emptyList();
        }
        String allStateName = policyRecord.getAttributeValue("allstate.name");
        boolean hasAllState = allStateName != null && !allStateName.isEmpty();
        Set<String> stateKeys = policyRecord.getAttributeNamesMatchingPattern("state",
                ERCrawlerConstants.SelectablePattern.STATE_ARRAY_DOT_NAME_PATTERN);
        Set<String> stateNames = new HashSet<>();
        for (String stateKey : stateKeys) {
            String name = policyRecord.getAttributeValue(stateKey);
            stateNames.add(name);
        }
        // if there is no state and no all state then no policy states
        if (stateNames.isEmpty() && !hasAllState) {
            return Collections.emptyList();
        }
        Record.Builder builder = new Record.Builder(inputFormatter, outputFormatter);
        List<Record> policyStates = new ArrayList<>();
        // generate the all state
        if (hasAllState) {
            policyStates.addAll(
                    makePolicyStates(policyRecord, inputFormatter, outputFormatter, generateUserAccessRecords, builder,
                            "allstate."));
        }
        // generate the state
        for (String stateName : stateNames) {
            policyStates.addAll(
                    makePolicyStates(policyRecord, inputFormatter, outputFormatter, generateUserAccessRecords, builder,
                            "state[" + stateName + "]."));
        }
        return Collections.unmodifiableList(policyStates);
    }

    public static final List<Record> makePolicyStateUserAccesses(final Record policyRecord,
            final Record policyStateRecord, DateTimeFormatter inputFormatter, DateTimeFormatter outputFormatter)
            throws Exception {
        if (policyStateRecord.getKind() != RecordKind.POLICY_STATE) {
            return Collections.emptyList();
        }
        Set<String> userNames = new HashSet<>();
        List<String> users = policyStateRecord.getAttributeValues("user");
        for (String user : users) {
            int idx = user.indexOf('|');
            String userName = (idx > 0) ? user.substring(0, idx) : user;
            userNames.add(userName);
        }
        if (userNames.isEmpty()) {
            return Collections.emptyList();
        }
        String policyName = policyRecord.getAttributeValue("name");
        String policyStateName = policyStateRecord.getAttributeValue("name");
        String transactionId = policyStateRecord.getAttributeValue("_crawl_transaction_id");
        LOGGER.trace("Loading policy '{}' state '{}' user accesses ({}): '{}'", policyName, policyStateName, userNames.size(), userNames);
        List<Record> userAccessRecords = new ArrayList<>();
        Record.Builder builder = new Record.Builder(inputFormatter, outputFormatter);
        for (String userName : userNames) {
            StringBuilder sb = new StringBuilder();
            sb.append("user[");
            sb.append(userName);
            sb.append("].");
            String prefix = sb.toString();
            List<String> keyList = new ArrayList<>(policyStateRecord.getAttributeValues(prefix + "key"));
            if (keyList.isEmpty()) {
                keyList.add("");
            }
            for (int i = 0; i < keyList.size(); i++) {
                String userKey = keyList.get(i);
                List<String> selectKeys = new ArrayList<>();
                List<String> selectValues = new ArrayList<>();
                Set<String> userAccessResultKeys = policyStateRecord.getAttributeNamesMatchingPrefix(prefix);
                for (String userAccessKey : userAccessResultKeys) {
                    String selectKey = userAccessKey.substring(prefix.length());
                    selectKeys.add(selectKey);
                    List<String> selectValueList = policyStateRecord.getAttributeValues(userAccessKey);
                    StringBuilder selectValueBuilder = new StringBuilder();
                    String selectValue = selectValueList.get(i);
                    if (inputFormatter != null && DATE_TIME_SELECTABLES.contains(selectKey) && !selectValue.isEmpty()) {
                        selectValueBuilder.append(DateTimeHelper.formatLocalDateTimeValueToUTC(selectValue, inputFormatter, outputFormatter));
                    } else {
                        selectValueBuilder.append(selectValue);
                    }
                    selectValues.add(selectValueBuilder.toString());
                }
                // the name/id is <user>|<userKey>
                StringBuilder identifierBuilder = new StringBuilder();
                identifierBuilder.append(userName);
                if (!userKey.isEmpty()) {
                    identifierBuilder.append('|');
                    identifierBuilder.append(userKey);
                }
                String identifier = identifierBuilder.toString();
                // add the fixed keys required for id/name and user
                selectKeys.add("name");
                selectValues.add(identifier);
                selectKeys.add("id");
                selectValues.add(identifier);
                selectKeys.add("type");
                selectValues.add(RecordKind.POLICY_STATE_USER_ACCESS.getERDataModelClassName());
                selectKeys.add("_owner_externalid");
                selectValues.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(policyStateRecord));
                builder.withKeyValues(selectKeys, selectValues);
                Record record = builder.build(RecordKind.POLICY_STATE_USER_ACCESS, transactionId);
                builder.recycle();
                userAccessRecords.add(record);
            }
        }
        return Collections.unmodifiableList(userAccessRecords);
    }

    private static final void loadAttributesFromAttributePrefix(Record record, DateTimeFormatter inputFormatter,
            DateTimeFormatter outputFormatter, String prefix, List<String> selectKeys, List<String> selectValues) {
        Set<String> attributeKeys = record.getAttributeNamesMatchingPrefix(prefix);
        for (String attributeKey : attributeKeys) {
            String suffix = attributeKey.substring(prefix.length());
            selectKeys.add(suffix);
            List<String> attributeValueList = record.getAttributeValues(attributeKey);
            StringBuilder selectValueBuilder = new StringBuilder();
            String attributeValue;
            for (int i = 0; i < attributeValueList.size(); i++) {
                attributeValue = attributeValueList.get(i);
                if (i > 0) {
                    selectValueBuilder.append('\u0007');
                }
                if (inputFormatter != null && DATE_TIME_SELECTABLES.contains(suffix) && !attributeValue.isEmpty()) {
                    selectValueBuilder.append(DateTimeHelper.formatLocalDateTimeValueToUTC(attributeValue, inputFormatter, outputFormatter));
                    continue;
                }
                selectValueBuilder.append(attributeValue);
            }
            selectValues.add(selectValueBuilder.toString());
        }
    }

    private static final Record makeFile(final String formatId, final String fileId, final Record mxRecord,
            final Record.Builder builder, DateTimeFormatter inputFormatter, DateTimeFormatter outputFormatter) {
        List<String> selectKeys = new ArrayList<>();
        List<String> selectValues = new ArrayList<>();
        String actualFileId = null;
        String prefix = "format2[" + formatId + "].file[" + fileId + "].";
        Set<String> attributeKeys = mxRecord.getAttributeNamesMatchingPrefix(prefix);
        for (String attributeKey : attributeKeys) {
            if (attributeKey.length() <= prefix.length()) {
                continue;
            }
            String selectKey = attributeKey.substring(prefix.length());
            selectKeys.add(selectKey);
            String selectValue = mxRecord.getAttributeValue(attributeKey);
            if (inputFormatter != null && !selectValue.isEmpty() && (ERCrawlerConstants.SelectablePattern.LASTSYNC_ARRAY_PATTERN.matcher(selectKey).matches()
                    || ERCrawlerConstants.SelectablePattern.LASTACCESS_ARRAY_PATTERN.matcher(selectKey).matches())) {
                selectValues.add(DateTimeHelper.formatLocalDateTimeValueToUTC(selectValue, inputFormatter, outputFormatter));
            } else {
                selectValues.add(selectValue);
            }
            if ("fileid".equals(selectKey)) {
                actualFileId = selectValue;
            }
        }
        // append the format id
        String actualFormatId = mxRecord
                .getAttributeValue("format2[" + formatId + "].format[" + formatId + "].id");
        if (actualFormatId != null && actualFormatId.length() > 0) {
            selectKeys.add("format.id");
            selectValues.add(actualFormatId);
        }
        // append the file id
        if (actualFileId != null) {
            selectKeys.add("id");
            selectValues.add(actualFileId);
        }
        // append the type 'File'
        selectKeys.add("type");
        selectValues.add(RecordKind.FILE.getERDataModelClassName());
        // append the owner's external id
        selectKeys.add("_owner_externalid");
        selectValues.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(mxRecord));
        builder.withKeyValues(selectKeys, selectValues);
        Record record = builder.build(RecordKind.FILE, mxRecord.getAttributeValue("_crawl_transaction_id"));
        builder.recycle();
        return record;
    }

    private static final Record makeUnit(final String unitName, final Record mxRecord,
            final Record.Builder builder, DateTimeFormatter inputFormatter, DateTimeFormatter outputFormatter) {
        List<String> selectKeys = new ArrayList<>();
        List<String> selectValues = new ArrayList<>();
        String attributeKey;
        String selectKey;
        String selectValue;
        String dimensionUnitPrefix = "unit[" + unitName + "].";
        Set<String> dimensionUnitAttributes = mxRecord.getAttributeNamesMatchingPrefix(dimensionUnitPrefix);
        for (Iterator<String> iterator = dimensionUnitAttributes.iterator(); iterator.hasNext();) {
            attributeKey = iterator.next();
            if (attributeKey.length() <= dimensionUnitPrefix.length()) {
                continue;
            }
            selectKey = attributeKey.substring(dimensionUnitPrefix.length());
            selectKeys.add(selectKey);
            selectValue = mxRecord.getAttributeValue(attributeKey);
            if (inputFormatter != null && DATE_TIME_SELECTABLES.contains(selectKey) && !selectValue.isEmpty()) {
                selectValues.add(DateTimeHelper.formatLocalDateTimeValueToUTC(selectValue, inputFormatter, outputFormatter));
                continue;
            }
            selectValues.add(selectValue);
        }
        // append the type 'Unit'
        selectKeys.add("type");
        selectValues.add(RecordKind.UNIT.getERDataModelClassName());
        // append the owner's external id
        selectKeys.add("_owner_externalid");
        selectValues.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(mxRecord));
        builder.withKeyValues(selectKeys, selectValues);
        Record record = builder.build(RecordKind.UNIT, mxRecord.getAttributeValue("_crawl_transaction_id"));
        builder.recycle();
        return record;
    }

    private static final Record makeProperty(final String propertyName, final Record mxRecord,
            final Record.Builder builder) {
        List<String> selectKeys = new ArrayList<>();
        List<String> selectValues = new ArrayList<>();
        String propertyValue = mxRecord.getAttributeValue("property[" + propertyName + ']');
        if (propertyValue != null && !propertyValue.isEmpty()) {
            selectKeys.add("value");
            selectValues.add(propertyValue);
        }
        propertyValue = mxRecord.getAttributeValue("property[" + propertyName + "].to.id");
        if (propertyValue != null && !propertyValue.isEmpty()) {
            selectKeys.add("to.id");
            selectValues.add(propertyValue);
        }
        selectKeys.add("type");
        selectValues.add(RecordKind.PROPERTY.getERDataModelClassName());
        selectKeys.add("id");
        selectValues.add(propertyName);
        selectKeys.add("name");
        selectValues.add(propertyName);
        // append the owner's external id
        selectKeys.add("_owner_externalid");
        selectValues.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(mxRecord));
        builder.withKeyValues(selectKeys, selectValues);
        Record record = builder.build(RecordKind.PROPERTY, mxRecord.getAttributeValue("_crawl_transaction_id"));
        builder.recycle();
        return record;
    }

    private static final Record makeInterface(final String interfaceName, final String interfaceId,
            final Set<String> attributes, final Record mxRecord, final Record.Builder builder) {
        List<String> selectKeys = new ArrayList<>();
        List<String> selectValues = new ArrayList<>();
        attributes.forEach((e) -> {
            String attributePrefix = "attribute[" + e + ']';
            Set<String> interfaceAttributeKeys = mxRecord.getAttributeNamesMatchingPrefix(attributePrefix);
            for (String interfaceAttributeKey : interfaceAttributeKeys) {
                selectKeys.add(interfaceAttributeKey);
                String attributeValue = mxRecord.getAttributeValue(interfaceAttributeKey);
                selectValues.add(attributeValue);
            }
        });
        // append the type
        selectKeys.add("type");
        // we use the interface name as the value for type
        selectValues.add(interfaceName);
        // append the interface type id
        selectKeys.add("type.id");
        selectValues.add(interfaceId);
        // append the interface id (same as interface type id)
        selectKeys.add("id");
        selectValues.add(interfaceId);
        // append the interface name
        selectKeys.add("name");
        selectValues.add(interfaceName);
        // append the owner's external id
        selectKeys.add("_owner_externalid");
        selectValues.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(mxRecord));
        builder.withKeyValues(selectKeys, selectValues);
        Record record = builder.build(RecordKind.INTERFACE, mxRecord.getAttributeValue("_crawl_transaction_id"));
        builder.recycle();
        return record;
    }

    private static final Record makePath(final Record.Builder builder, final PathWithSelect path,
            final Optional<String> transactionId) {
        builder.withKeyValues(path.getSelectKeys(), path.getSelectValues());
        Record record = builder.build(RecordKind.PATH, transactionId);
        builder.recycle();
        return record;
    }

    private static final List<Record> makePolicyStates(final Record mxRecord, DateTimeFormatter inputFormatter,
            DateTimeFormatter outputFormatter, boolean generateUserAccessRecords, Record.Builder builder, String prefix)
            throws Exception {
        List<Record> result = new ArrayList<>();
        List<String> selectKeys = new ArrayList<>();
        List<String> selectValues = new ArrayList<>();
        loadAttributesFromAttributePrefix(mxRecord, inputFormatter, outputFormatter, prefix, selectKeys, selectValues);
        selectKeys.add("type");
        selectValues.add(RecordKind.POLICY_STATE.getERDataModelClassName());
        selectKeys.add("_owner_externalid");
        selectValues.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(mxRecord));
        builder.withKeyValues(selectKeys, selectValues);
        Record policyState = builder.build(RecordKind.POLICY_STATE,
                mxRecord.getAttributeValue("_crawl_transaction_id"));
        builder.recycle();
        result.add(policyState);
        // if generate user accesses is supplied then generate the user accesses as well
        if (generateUserAccessRecords) {
            result.addAll(makePolicyStateUserAccesses(mxRecord, policyState, inputFormatter, outputFormatter));
        }
        return result;
    }

    /**
     * Returns a {@code Map(interfaceName -> Set(attributeName))} using the supplied <code>BusinessObject</code>,
     * {@code Connection} or {@code Path} {@link Record record}.
     * 
     * @param record
     *            - the {@link Record record}
     * @return a {@code Map<String, Set<String>>}
     */
    private static final Map<String, Set<String>> getAttributeFullyQualifiedNamesPerInterface(final Record record) {
        if (record.getKind() != RecordKind.BUSINESS_OBJECT && record.getKind() != RecordKind.CONNECTION
                && record.getKind() != RecordKind.PATH) {
            // only supports businessobject, connection and path records
            throw new UnsupportedOperationException(record.getKind().toString());
        }
        Map<String, Set<String>> attributesPerInterface = new HashMap<>();
        // add the interface names to the result to ensure that all interfaces
        // are considered even for ones that do not have any attributes
        List<String> interfaceNames = record.getAttributeValues("interface.name");
        interfaceNames.forEach((e) -> {
            attributesPerInterface.put(e, new HashSet<>());
        });
        // get all the interface attribute selectable names
        Set<String> attributeKeys = record.getAttributeNamesMatchingPrefix("interface.attribute");
        Matcher matcher;
        Set<String> mappedInterfaces;
        List<String> mappedToInterfaceList;
        List<String> attributeOwners;
        String attributeKey;
        for (Iterator<String> iterator = attributeKeys.iterator(); iterator.hasNext();) {
            attributeKey = iterator.next();
            matcher = ERCrawlerConstants.SelectablePattern.INTERFACE_DOT_ATTRIBUTE_DOT_NAME_PATTERN.matcher(attributeKey);
            if (!matcher.matches()) {
                continue;
            }
            String attributeName = matcher.group("mapKey");
            if (attributeName == null || attributeName.isEmpty()) {
                continue;
            }
            // do only if the attribute name is valid
            mappedInterfaces = new HashSet<>();
            mappedToInterfaceList = record.getAttributeValues("interface.attribute[" + attributeName + "].interface");
            if (mappedToInterfaceList != null) {
                // get the mapped interfaces for this attribute name
                for (String mappedToInterface : mappedToInterfaceList) {
                    mappedInterfaces.add(mappedToInterface);
                    // append any derivative interfaces
                    List<String> derivativeInterfaces = record
                            .getAttributeValues("interface.attribute[" + attributeName + "].interface["
                                    + mappedToInterface + "].derivative");
                    if (derivativeInterfaces != null) {
                        mappedInterfaces.addAll(derivativeInterfaces);
                    }
                }
            }
            // get the owner of the attribute
            attributeOwners = record.getAttributeValues("interface.attribute[" + attributeName + "].owner");
            for (String mappedInterface : mappedInterfaces) {
                Set<String> interfaceAttributeMap = attributesPerInterface.compute(mappedInterface, (k, v) -> {
                    if (v != null) {
                        // there is a previous value so just return it
                        return v;
                    }
                    return new HashSet<>();
                });
                if (attributeOwners != null && attributeOwners.size() > 0) {
                    // traverse through the owners and prepare the attribute set
                    for (String attributeOwner : attributeOwners) {
                        if (attributeOwner.length() > 0) {
                            // the qualified name is supplied
                            interfaceAttributeMap.add(attributeOwner + '.' + attributeName);
                        } else {
                            interfaceAttributeMap.add(attributeName);
                        }
                    }
                } else {
                    interfaceAttributeMap.add(attributeName);
                }
            }
        }
        return attributesPerInterface;
    }
}
