package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.NotificationType;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.CrawlContext;
import com.ds.apollo.er.crawler.job.TenantCrawlContext;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Builds the crawl notification orders and sends them to the tenant's crawl end point. Sending does
 * not flush the end point.
 */
public final class NotificationHelper {

    /**
     * Sends a {@link NotificationType#startCrawl} notification of kind {@link NotificationKind#SUCCESS}.
     *
     * @param crawlContext the crawl context, gives the crawl job id
     * @param tenantCrawlContext the tenant crawl context, gives the tenant and its end point
     * @param activity the crawl activity
     * @param message the notification message
     */
    public static void sendStartCrawlNotificationMessage(@Nonnull final CrawlContext crawlContext,
            @Nonnull final TenantCrawlContext tenantCrawlContext, @Nonnull final CrawlActivity activity,
            @Nonnull final String message) {
        // A start notification is always of kind SUCCESS. Failures are reported only through the
        // stop notification.
        send(tenantCrawlContext.getCrawlEndPoint(), NotificationType.startCrawl, NotificationKind.SUCCESS,
                tenantCrawlContext.getTenant(), message, activity, crawlContext.getCrawlJobId());
    }

    /**
     * Sends a {@link NotificationType#stopCrawl} notification.
     *
     * @param crawlContext the crawl context, gives the crawl job id
     * @param tenantCrawlContext the tenant crawl context, gives the tenant and its end point
     * @param activity the crawl activity
     * @param kind the outcome of the crawl
     * @param message the notification message, e.g. the stack trace of the error
     */
    public static void sendStopCrawlNotificationMessage(@Nonnull final CrawlContext crawlContext,
            @Nonnull final TenantCrawlContext tenantCrawlContext, @Nonnull final CrawlActivity activity,
            @Nonnull final NotificationKind kind, @Nonnull final String message) {
        // The caller picks the kind, so the same method reports success, warning or error endings.
        send(tenantCrawlContext.getCrawlEndPoint(), NotificationType.stopCrawl, kind, tenantCrawlContext.getTenant(),
                message, activity, crawlContext.getCrawlJobId());
    }

    /**
     * Sends a {@link NotificationType#crawling} notification of kind {@link NotificationKind#SUCCESS}
     * with an empty message.
     *
     * @param crawlEndPoint the end point of the tenant
     * @param activity the crawl activity
     * @param tenant the tenant
     * @param crawlJobId the running crawl job id
     */
    public static void sendCrawlingNotificationMessage(@Nonnull final ICrawlEndPoint crawlEndPoint,
            @Nonnull final CrawlActivity activity, @Nonnull final String tenant, @Nonnull final String crawlJobId) {
        // The empty message passes send's check, which rejects only null. The crawl job id,
        // however, must not be empty.
        send(crawlEndPoint, NotificationType.crawling, NotificationKind.SUCCESS, tenant, "", activity, crawlJobId);
    }

    /**
     * The serializer rejects a null message or crawl job id, so both are checked here.
     */
    private static void send(final ICrawlEndPoint crawlEndPoint, final NotificationType type,
            final NotificationKind kind, final String tenant, final String message, final CrawlActivity activity,
            final String crawlJobId) {
        // These checks fail at the caller, with the parameter name, rather than later in the
        // serializer.
        Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(message, "message");
        // The job id must be non-empty as well as non-null, while the tenant is passed on
        // unchecked.
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        // The order is only handed to the end point here. When it actually leaves is up to the end
        // point.
        crawlEndPoint.sendNotification(new NotificationOrder(type, kind, tenant, message, null, activity, crawlJobId));
    }

    private NotificationHelper() {
    }
}
