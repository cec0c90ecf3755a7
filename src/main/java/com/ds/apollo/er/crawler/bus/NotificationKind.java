package com.ds.apollo.er.crawler.bus;

/**
 * Outcome or severity of a notification.
 */
public enum NotificationKind {
    ERROR,
    SUCCESS,
    WARNING
}
