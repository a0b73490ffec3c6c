package com.ralrinex.org.notifications;

/**
 * Options of a push notification, sent as JSON with the notification.
 */
public class RalrinexNotificationsOptions {
}
