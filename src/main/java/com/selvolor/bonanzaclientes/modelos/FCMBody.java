package com.selvolor.bonanzaclientes.modelos;

import java.util.Map;

/**
 * JSON body of the FCM legacy send call: the target token, delivery options and the data payload.
 */
public class FCMBody {
    private String to;
    private String priority;
    private String ttl;
    private Map<String, String> data;

    public FCMBody(String to, String priority, String ttl, Map<String, String> data) {
        this.to = to;
        this.priority = priority;
        this.ttl = ttl;
        this.data = data;
    }
}
