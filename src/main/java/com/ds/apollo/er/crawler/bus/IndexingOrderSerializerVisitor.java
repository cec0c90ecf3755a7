/*
 * Turns indexing orders into protobuf bus Messages, giving each message a new identifier from the
 * injected generator. The four record and data-model-class order types share one path: the helper
 * transformer turns the order into a single Order, which becomes the message's simple order. A
 * transaction order sends each child through that same transformer and gathers the results into a
 * Transaction. A notification order is built field by field into a Notification with its kind,
 * timestamp, context and task. A runtime failure caused by SerializationException is logged and
 * swallowed, so a message is still returned without that order; any other runtime exception
 * propagates.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.bus.message.BusMessageProtos.Context;
import com.ds.bus.message.BusMessageProtos.Kind;
import com.ds.bus.message.BusMessageProtos.Message;
import com.ds.bus.message.BusMessageProtos.Notification;
import com.ds.bus.message.BusMessageProtos.Order;
import com.ds.bus.message.BusMessageProtos.Task;
import com.ds.bus.message.BusMessageProtos.Transaction;
import com.ds.bus.message.MessageIdGenerator;
import com.google.protobuf.Timestamp;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Void visitor parameter is ignored by every visit method; the result of each visit is a
 * complete bus Message.
 */
class IndexingOrderSerializerVisitor implements IndexingOrderVisitor<Void, Message> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexingOrderSerializerVisitor.class);

    /**
     * The transformer holds no fields, so this one instance serves every simple order and every
     * transaction child.
     */
    @Nonnull
    private final IndexingOrderToProtoOrderTransformer indexingOrderToProtoOrderTransformer =
            new IndexingOrderToProtoOrderTransformer();

    /**
     * The generator is called exactly once for each Message this visitor builds.
     */
    @Nonnull
    private final MessageIdGenerator msgIdGenerator;

    /**
     * Constructor.
     *
     * @param msgIdGenerator message identifier generator.
     */
    public IndexingOrderSerializerVisitor(final MessageIdGenerator msgIdGenerator) {
        // A null generator fails here with a NullPointerException naming the argument, rather than
        // later on the first visit.
        this.msgIdGenerator = Objects.requireNonNull(msgIdGenerator, "msgIdGenerator");
    }

    @Override
    public Message visit(final DeleteRecordOrder deleteRecordOrder, final Void p) {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(deleteRecordOrder);
    }

    @Override
    public Message visit(final PutRecordOrder putRecordOrder, final Void p) {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(putRecordOrder);
    }

    @Override
    public Message visit(final PutDataModelClassOrder putDataModelClassOrder, final Void p) {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(putDataModelClassOrder);
    }

    @Override
    public Message visit(final DeleteDataModelClassOrder deleteDataModelClassOrder, final Void p) {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(deleteDataModelClassOrder);
    }

    @Override
    public Message visit(final TransactionOrder transactionOrder, final Void p) {
        final Transaction.Builder transactionBuilder = Transaction.newBuilder();
        transactionBuilder.setIdentifier(transactionOrder.getTransactionId());

        // Children keep their list order. A child that fails serialization is skipped, so the
        // Transaction can hold fewer orders than getOrders() returns. A nested transaction or
        // notification child makes the transformer throw UnsupportedOperationException, which has
        // no cause, so it propagates.
        for (final IIndexingOrder childOrder : transactionOrder.getOrders()) {
            try {
                final Order childProtoOrder = childOrder.accept(indexingOrderToProtoOrderTransformer);
                transactionBuilder.addOrders(childProtoOrder);

            } catch (final RuntimeException e) {
                // The cause is checked, not the exception's own type, so a SerializationException
                // is tolerated only when it arrives wrapped in a RuntimeException.
                if (e.getCause() instanceof SerializationException) {
                    LOGGER.error("Serialization failed: '" + e.getMessage() + "'", e);
                } else {
                    throw e;
                }
            }
        }

        final Message.Builder messageBuilder = Message.newBuilder();
        // The identifier is drawn only after every child has converted, so a rethrown child
        // failure consumes no identifier.
        messageBuilder.setIdentifier(msgIdGenerator.generate());
        messageBuilder.setTransactionOrder(transactionBuilder.build());
        return messageBuilder.build();
    }

    @Override
    public Message visit(final NotificationOrder notificationOrder, final Void p) {
        final Notification.Builder notificationBuilder = Notification.newBuilder();
        notificationBuilder.setMessage(notificationOrder.getMessage());
        // The proto carries the type as its enum constant name, for example a constant FOO is sent
        // as "FOO".
        notificationBuilder.setType(notificationOrder.getType().name());

        // Each of the three NotificationKind constants maps to the proto Kind of the same name;
        // any other kind throws IllegalStateException carrying that kind's name.
        switch (notificationOrder.getKind()) {
            case ERROR:
                notificationBuilder.setKind(Kind.ERROR);
                break;
            case SUCCESS:
                notificationBuilder.setKind(Kind.SUCCESS);
                break;
            case WARNING:
                notificationBuilder.setKind(Kind.WARNING);
                break;
            default:
                throw new IllegalStateException(String.valueOf(notificationOrder.getKind()));
        }

        // timestamp
        final Timestamp timestamp =
                Timestamp.newBuilder().setSeconds(notificationOrder.getInstant().getEpochSecond()).setNanos(notificationOrder.getInstant().getNano())
                .build();
        // The instant was captured when the order was constructed; it is split into whole epoch
        // seconds and the nanosecond part, for example 12.5 s becomes seconds 12 and nanos
        // 500000000.
        notificationBuilder.setTimestamp(timestamp);

        // context
        final Context.Builder contextBuilder = Context.newBuilder();
        contextBuilder.setTenant(notificationOrder.getTenant());
        // User is optional, and protobuf setters reject null, so the field is left unset when
        // there is no user.
        if (notificationOrder.getUser() != null) {
            contextBuilder.setUser(notificationOrder.getUser());
        }
        notificationBuilder.setContext(contextBuilder.build());

        // task
        final Task.Builder taskBuilder = Task.newBuilder();
        // Activity is optional; calling name() on a null activity would throw, so the task's
        // activity stays unset instead.
        if (notificationOrder.getActivity() != null) {
            taskBuilder.setActivity(notificationOrder.getActivity().name());
        }
        // The crawl job id is sent in the task's processor field.
        taskBuilder.setProcessor(notificationOrder.getCrawlJobId());
        notificationBuilder.setTask(taskBuilder.build());

        final Message.Builder messageBuilder = Message.newBuilder();
        messageBuilder.setIdentifier(msgIdGenerator.generate());
        messageBuilder.setNotification(notificationBuilder.build());
        return messageBuilder.build();
    }

    /**
     * The identifier is set before serialization runs. If serialization fails with a
     * SerializationException cause, the returned message keeps its identifier but carries no
     * simple order.
     */
    private Message transformIndexingOrderToProtoMessageWithSimpleOrder(final IIndexingOrder sourceOrder) {
        final Message.Builder messageBuilder = Message.newBuilder();
        messageBuilder.setIdentifier(msgIdGenerator.generate());

        try {
            messageBuilder.setSimpleOrder(sourceOrder.accept(indexingOrderToProtoOrderTransformer));
        } catch (final RuntimeException e) {
            if (e.getCause() instanceof SerializationException) {
                LOGGER.error("Serialization failed: '" + e.getMessage() + "'", e);
            } else {
                throw e;
            }
        }

        return messageBuilder.build();
    }
}
