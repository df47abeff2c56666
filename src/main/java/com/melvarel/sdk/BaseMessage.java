package com.melvarel.sdk;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fields shared by in-app messages, notification messages and in-app contents.
 */
abstract class BaseMessage {
    /**
     * The identifier of the message.
     */
    String id = "";

    /**
     * The title of the message.
     */
    String title = "";

    /**
     * The body of the message.
     */
    String body = "";

    /**
     * The custom data of the message.
     */
    Hashtable<String, String> data;

    /**
     * Tells a push from an in-app message and an in-app content.
     */
    LogicalType logicalType;

    /**
     * Dates come in the UTC form the SDK itself sends, with or without milliseconds, for example
     * "2024-01-31T12:00:00.000Z" or "2024-01-31T12:00:00Z".
     *
     * @param date the date to convert
     * @return the date in milliseconds since the epoch
     */
    long convertToTimestamp(String date) throws Exception {
        String pattern = date.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.UK);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.parse(date).getTime();
    }

    /**
     * The kind of message; written with writeObject, so the names must not change.
     */
    enum LogicalType {
        push,
        inAppMessage,
        inAppContent
    }
}
