package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectWithSelect;
import matrix.util.MatrixException;

/**
 * External events monitor processor that read events of a transaction.
 * <p>
 * This class IS NOT thread safe.
 * <p>
 * The transaction model ({@link Transaction}) can be accessed once the event monitor <code>run</code> code has ended.
 *
 */
@NotThreadSafe
class LoadTransactionEventMonitorProcessor extends AbstractEventMonitorProcessor {

    /**
     * Pattern of the tokens of {@link ObjectEvent#getDetails()} for admin events.
     * <p>
     * A token is either a sequence of characters without whitespace or double quotes,
     * or a text enclosed in double quotes (captured without the quotes in the first group).
     *
     */
    private static final Pattern ADMIN_EVENT_DETAILS_TOKENS_PATTERN = Pattern.compile("[^\\s\"]+|\"([^\"]*)\"");

    /**
     * Identifier of the transaction to load.
     */
    private final String transactionId;

    @Nonnull
    private final Transaction.Builder transactionBuilder = new Transaction.Builder();

    /**
     * Map of {@link ITransactionEvent transaction events} indexed by theirs identifiers.
     * <p>
     * The key used depends on the type of event:
     * <ul>
     *   <li>physical object identifier for {@link ObjectEvent#isBusinessObjectEvent() business objects} and {@link ObjectEvent#isRelationshipEvent() connections} events.
     *   <li>object identifier for {@link ObjectEvent#isAdministrationObjectEvent() administration objects}.
     * </ul>
     */
    @Nonnull
    private final Map<String, ITransactionEvent> transactionEventsPerId = new HashMap<>();

    /**
     * The formatter used to parse transaction {@link ObjectEvent events} timestamp.
     */
    @Nonnull
    private final DateTimeFormatter inputDateTimeFormatter;

    @Nonnull
    private final Instant startLoadingInstant = Instant.now();

    /**
     *
     * @param tenant The name of a tenant.
     * @param eventMonitorName THe name of the event monitor.
     * @param transactionId The transaction identifier.
     * @throws IllegalArgumentException If <code>transactionId</code> is empty or <code>null</code>.
     * @throws NullPointerException If <code>inputDateTimeFormatter</code> is <code>null</code>.
     */
    public LoadTransactionEventMonitorProcessor(String tenant, String eventMonitorName, String transactionId, @Nonnull DateTimeFormatter inputDateTimeFormatter) {
        super(tenant, eventMonitorName, false);

        this.transactionId = Strings.requireNotNullOrEmpty(transactionId, "transactionId");
        this.inputDateTimeFormatter = Objects.requireNonNull(inputDateTimeFormatter, "inputDateTimeFormatter");
    }

    /**
     * Get the {@link Transaction transaction model} loaded upon events of an external events monitor.
     *
     * @see #onObjectEvent(ObjectEvent)
     * @return A {@link Transaction transaction model}.
     */
    public Transaction getLoadedTransaction() {

        /*
         * Check if the number of processed events is matching the expected one.
         */
        if(this.transactionBuilder.getProcessedEventsCount() > this.transactionBuilder.getExpectedEventsCount()) {
            // More events than expected means events from another transaction carrying the same
            // identifier were counted too.
            logger.warn("Invalid processed events counts for transaction '{}' of tenant '{}' [processed='{}', expected='{}'] {{}\tProbably a transaction identifier being shared by multiple transactions{}}", this.transactionId, this.tenant, this.transactionBuilder.getProcessedEventsCount(), this.transactionBuilder.getExpectedEventsCount(), System.lineSeparator(), System.lineSeparator());
        }
        else if(this.transactionBuilder.getProcessedEventsCount() < this.transactionBuilder.getExpectedEventsCount()) {
            // The else branch guarantees expected is greater than processed here, so the
            // difference is positive and the absolute value changes nothing.
            int diff = Math.abs(this.transactionBuilder.getExpectedEventsCount() - this.transactionBuilder.getProcessedEventsCount());
            logger.warn("Failed to load '{}' events for transaction '{}' of tenant '{}' [processed='{}', expected='{}'] {{}\tProbably a corrupted event monitor{}}", diff, this.transactionId, this.tenant, this.transactionBuilder.getProcessedEventsCount(), this.transactionBuilder.getExpectedEventsCount(), System.lineSeparator(), System.lineSeparator());
        }

        /*
         * Set events to transaction builder.
         */
        this.transactionEventsPerId.values().forEach(event -> {this.transactionBuilder.withEvent(event);});

        // Events are added only when the transaction is built, after processing, so build must
        // follow the run of the monitor.
        return this.transactionBuilder.build(transactionId, tenant);
    }

    @Override
    protected void onDone(Context context) {}

    @Override
    protected boolean onObjectEvent(ObjectEvent event) {

        // Events from other transactions are not processed, but they still reach the canBuild
        // check below, so the stop condition is re-evaluated on every event.
        if(this.transactionId.equals(event.getCEStamp())) {

            // Only events with a positive sequence number are counted, so they match the expected
            // count taken from the commit's sequence number.
            if(event.getSequenceNumber() > 0) {
                this.transactionBuilder.increaseProcessedEventsCount();
            }

            try {

                switch(event.getEventType()) {
                    // Object events: handled as business object, connection or administration object events
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 12: {

                        if(event.isBusinessObjectEvent() || event.isRelationshipEvent()) {
                            processBOOCEvent(event, transactionId);
                        }
                        else if(event.isAdministrationObjectEvent()) {
                            processAdminEvent(event, transactionId);
                        }
                        break;
                    }
                    // Transaction commit event
                    case 10: {

                        if(event.isTransactionEvent()) {

                            /*
                             * Extract metadata from transaction commit event:
                             * <ul>
                             *   <li>Number of expected events.
                             *   <li>The instant of the transaction.
                             * </ul>
                             */
                            this.transactionBuilder.withExpectedEventsCount(event.getSequenceNumber());
                            // Parsing fails with an exception if the timestamp does not match the
                            // formatter; only MatrixException is wrapped below.
                            Instant transactionInstant = Instant.from(this.inputDateTimeFormatter.parse(event.getTimestamp()));
                            this.transactionBuilder.withTransactionInstant(transactionInstant);
                        }
                        break;
                    }
                    default:{
                        if(logger.isDebugEnabled()) {
                            logger.debug("Ignore unsupported event type '{}'", ObjectEvent.getEventType(event.getEventType()));
                        }
                        break;
                    }
                }
            }
            catch(MatrixException e) {
                // Any MatrixException is rethrown unchecked, which ends the monitor run.
                throw new RuntimeException(e);
            }
        }

        // Processing stops once the builder reports it can build, that is once the commit event
        // has given the expected count and that many events were processed.
        boolean mustContinueProcessing = !this.transactionBuilder.canBuild();

        if(!mustContinueProcessing) {

            /*
             * Display a warning to the administrator if loading the events took too much time.
             */
            Duration loadDuration = Duration.between(startLoadingInstant, Instant.now());
            // Only a load that took 30 seconds or more is reported; shorter loads stay silent.
            if (loadDuration.getSeconds() >= 30L) {
                logger.warn("Loading of transaction events took '{}' [transactionId='{}']", StringUtils.nanosecondsToString(loadDuration.toNanos()), transactionId);
            }

        }
        return mustContinueProcessing;
    }

    /**
     * Process an administration event relative to an administration object.
     *
     * @param event A transaction event.
     * @param transactionId The transaction identifier this event belongs to.
     */
    private void processAdminEvent(ObjectEvent event, String transactionId) {

        String rawDetails;

        // Admin events without details are dropped without any event or log.
        if(((rawDetails = event.getDetails()) != null)) {

            /*
             * Parse event details to extract:
             * - administration object type
             * - administration object name
             */

            /*
             * Extract tokens from event details:
             */
            List<String> tokens = null;
            Matcher tokensMatcher = ADMIN_EVENT_DETAILS_TOKENS_PATTERN.matcher(rawDetails);
            // Given the details type "my attr" x, the tokens are: type, my attr, x.
            while(tokensMatcher.find()) {

                if(tokensMatcher.group(1) != null) {
                    /*
                     * Token is delimited by double quotes:
                     * - first group contains the token without double quotes.
                     */
                    if(tokens == null) {
                        tokens = new ArrayList<>();
                    }
                    tokens.add(tokensMatcher.group(1));
                }
                else {
                    /*
                     * Token is delimited by another token's delimiter (here strings' whitespace characters or end of string):
                     */
                    if(tokens == null) {
                        tokens = new ArrayList<>();
                    }
                    tokens.add(tokensMatcher.group());
                }
            }

            // At least a type and a name are required; events with fewer tokens are ignored
            // without a log.
            if((tokens != null) && !tokens.isEmpty() && (tokens.size() >= 2)) {

                String mqlObjectType = tokens.get(0);
                String objectName;
                // With fewer than 3 tokens, basic type 19 falls back to the second token as the
                // name.
                if((event.getBasicEventType() == 19) && (tokens.size() >= 3)) {
                    // For basic event type 19 the object name is the third token.
                    objectName = tokens.get(2);
                }
                else {
                    objectName = tokens.get(1);
                }

                Optional<RecordKind> recordTypeOptional = RecordKind.fromMQL(mqlObjectType);

                if(recordTypeOptional.isPresent()) {

                    RecordKind recordType = recordTypeOptional.get();

                    switch(event.getEventType()) {
                        // Deletion event
                        case 2: {
                            /*
                             * Use compute to keep the event with the greatest sequence number of the same object within the transaction.
                             */
                            this.transactionEventsPerId.compute(event.getOid(), (k, deleteRecordEvent) -> {
                                // An event with an equal or lower sequence number never replaces
                                // one already stored, so whichever event has the highest number
                                // wins whatever the arrival order.
                                if((deleteRecordEvent != null) && (event.getSequenceNumber() <= deleteRecordEvent.getSequenceNumber())) {
                                    return deleteRecordEvent;
                                }
                                else {
                                    // Admin events are keyed by object identifier, not physical
                                    // identifier.
                                    return new DeleteRecordEvent(event.getOid(), recordType, objectName, event.getOid(), event.getSequenceNumber());
                                }
                            });
                            break;
                        }
                        default: {
                            /*
                             * Use compute to keep the event with the greatest sequence number of the same object within the transaction.
                             */
                            this.transactionEventsPerId.compute(event.getOid(), (k, putRecordEvent) -> {
                                if((putRecordEvent != null) && (event.getSequenceNumber() <= putRecordEvent.getSequenceNumber())) {
                                    return putRecordEvent;
                                }
                                else {
                                    return new PutRecordEvent(objectName, recordType, recordType.getERDataModelClass().getFullyQualifiedName(), event.getOid(), event.getSequenceNumber());
                                }
                            });
                            break;
                        }
                    }
                }
                else {
                    logger.debug("Ignore unsupported admin event type '{}'", mqlObjectType);
                }
            }
        }
    }

    /**
     * Process a Business Objects and Connections event.
     *
     * @param event A transaction event.
     * @param transactionId The transaction identifier this event belongs to.
     */
    private void processBOOCEvent(ObjectEvent event, String transactionId) throws MatrixException {

        RecordKind recordType;
        if(event.isBusinessObjectEvent()) {
            recordType = RecordKind.BUSINESS_OBJECT;
        }
        else {
            recordType = RecordKind.CONNECTION;
        }

        switch(event.getEventType()) {
            // Deletion event
            case 2: {

                /**
                 * Use compute to ensure last event of the same object within the transaction is added to the transaction.
                 * <p>
                 * NB: check the sequence event number to keep the event with the greatest sequence event number (i.e. the last one).
                 */
                this.transactionEventsPerId.compute(event.getPhysicalId(), (k, deleteRecordEvent) -> {
                    if((deleteRecordEvent != null) && (event.getSequenceNumber() <= deleteRecordEvent.getSequenceNumber())) {
                        return deleteRecordEvent;
                    }
                    else {
                        try {
                            // Checked MatrixException cannot leave the lambda, so it is wrapped
                            // here and unwrapped by no caller.
                            return new DeleteRecordEvent(event.getPhysicalId(), recordType, Strings.stripDoubleQuotes(event.getBusRelType()), event.getOid(), event.getSequenceNumber());
                        }
                        catch(MatrixException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                break;
            }
            default: {

                ObjectWithSelect select = event.getSelects();
                if(select == null) {
                    throw new RuntimeException("Selects MUST be provided for BOOC events");
                }

                String mqlId = select.getSelectData("id");
                // Non-deletion events without a selected id are skipped and do not become a record
                // event.
                if((mqlId == null) || mqlId.isEmpty()) {
                    /*
                     * No object identifier selected: ignore this object.
                     */
                    return;
                }

                // Computed outside the lambda so that the select is read only once per event.
                boolean hasInvalidOwnershipVectors = hasInvalidOwnershipVectors(select);

                /**
                 * Use compute to ensure last event of the same object within the transaction is added to the transaction.
                 * <p>
                 * NB: check the sequence event number to keep the event with the greatest sequence event number (i.e. the last one).
                 */
                this.transactionEventsPerId.compute(event.getPhysicalId(), (k, putRecordEvent) -> {
                    if((putRecordEvent != null) && (event.getSequenceNumber() <= putRecordEvent.getSequenceNumber())) {
                        return putRecordEvent;
                    }
                    else {
                        try {
                            return new PutRecordEvent(mqlId, recordType, Strings.stripDoubleQuotes(event.getBusRelType()), event.getPhysicalId(), event.getSequenceNumber(), hasInvalidOwnershipVectors);
                        }catch (MatrixException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks the ownership vectors selects of an event:
     * <ul>
     *   <li> <code>hasinvalidiov</code>: invalid Internal Ownership Vector (IOV).
     *   <li> <code>hasinvaliddov</code>: invalid Described Ownership Vector (DOV).
     * </ul>
     * @return <code>false</code> only if both selects are <code>false</code>, otherwise <code>true</code>.
     */
    private static final boolean hasInvalidOwnershipVectors(ObjectWithSelect select) {

        String rawValue = select.getSelectData("hasinvalidiov");
        String rawValue2 = select.getSelectData("hasinvaliddov");
        // A missing value counts as invalid, because only the text "false" in any case is accepted
        // as valid.
        if(!Boolean.FALSE.toString().equalsIgnoreCase(rawValue) ||

                !Boolean.FALSE.toString().equalsIgnoreCase(rawValue2)) {
            return true;
        }
        return false;
    }

}
