package com.velnenor.home.badge.dot;

import android.service.notification.StatusBarNotification;

/**
 * The key of a posted notification, kept in sets per app to know which apps show a dot. Two
 * instances are equal when their keys are.
 */
public final class NotificationKeyData {

    /** The key of the StatusBarNotification. */
    public final String notificationKey;

    private NotificationKeyData(String key) {
        notificationKey = key;
    }

    /**
     * @return the key data of the notification.
     */
    public static NotificationKeyData fromNotification(StatusBarNotification sbn) {
        return new NotificationKeyData(sbn.getKey());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NotificationKeyData
                && notificationKey.equals(((NotificationKeyData) other).notificationKey);
    }

    @Override
    public int hashCode() {
        return notificationKey.hashCode();
    }
}
