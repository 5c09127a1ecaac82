// Stand-in for Google Play services' GoogleCloudMessaging, which no registry serves: push is a
// sign-in-like service and is not rebuilt. It makes this device's token locally and reads a message's type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    // The registration token of this app for these senders
    public String register(String... senderIds) {
        return context.getPackageName() + ":" + String.join(",", senderIds);
    }

    // "gcm" for a message, else the type the intent names ("deleted_messages", "send_error")
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
