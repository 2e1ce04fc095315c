/*
 * Holds mutable static push-notification settings: the hub name, the sender ID and the hub's
 * listen connection string.
 */
package com.selnonia.plugin;

public class NotificationSettings {
    public static String HubName             = "SelnoNiaPushMain";
    public static String SenderId            = "YOUR_SENDER_ID";
    public static String HubListenConnectionString             = "Endpoint=sb://pushhub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
}
