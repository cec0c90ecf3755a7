package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.CrawlActivity;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a notification order.
 */
public class NotificationOrder extends IndexingOrder {

    @Nonnull
    private final NotificationType type;

    @Nonnull
    private final NotificationKind kind;

    @Nullable
    private final String message;

    @Nullable
    private final String user;

    @Nullable
    private final CrawlActivity activity;

    @Nullable
    private final String crawlJobId;

    @Nonnull
    private final Instant instant;

    /**
     * Constructor.
     *
     * @param type the notification type.
     * @param kind the notification kind.
     * @param tenant the tenant.
     * @param message the message.
     * @param user the related user if any.
     * @param activity the activity.
     * @param crawlJobId the crawler job id.
     */
    public NotificationOrder(final NotificationType type, final NotificationKind kind,
            final String tenant, final String message, final String user,
            final CrawlActivity activity,
            final String crawlJobId) {
        // Only the tenant is passed up, so no transaction id is set here; getIdentifier returns
        // whatever the base class holds.
        super(tenant);

        this.type = Objects.requireNonNull(type, "type");
        this.kind = Objects.requireNonNull(kind, "kind");

        // We generate the time here.
        this.instant = Instant.now();

        // Message, user, activity and crawl job id may be null; the serializer skips a null user
        // or activity.
        this.message = message;
        this.user = user;
        this.activity = activity;
        this.crawlJobId = crawlJobId;
    }

    /**
     * Gets the notification type.
     *
     * @return the type.
     */
    public NotificationType getType() {
        return type;
    }

    /**
     * Gets the notification kind.
     *
     * @return the kind.
     */
    public NotificationKind getKind() {
        return kind;
    }

    /**
     * Gets the message.
     *
     * @return the message.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String getIdentifier() {
        // A notification has no identifier of its own and reuses the transaction id.
        return transactionId;
    }

    /**
     * Gets the user.
     *
     * @return the user.
     */
    public String getUser() {
        return this.user;
    }

    /**
     * Gets the instant.
     *
     * @return the instant.
     */
    public Instant getInstant() {
        return instant;
    }

    /**
     * Gets the crawler job id.
     *
     * @return the job id.
     */
    public String getCrawlJobId() {
        return crawlJobId;
    }

    /**
     * Gets the activity if any.
     *
     * @return the activity if any.
     */
    public CrawlActivity getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        // The user is left out of this text.
        return "NotificationOrder [tenant='" + tenant + "', type='" + type + "', kind='" + kind
                + "', message='" + message + "', activity='" + activity + "', crawlJobId='"
                + crawlJobId + "', instant='" + instant + "']";
    }

    @Override
    public <P, R> R accept(final IndexingOrderVisitor<P, R> visitor, final P p) {
        return visitor.visit(this, p);
    }
}
