package com.selvolor.bonanzaclientes.modelos;

import java.util.List;
import java.util.Map;

/**
 * JSON reply of the FCM legacy send call.
 */
public class FCMResponse {
    private long multicast_id;
    private int success;
    private int failure;
    private int canonical_ids;
    private List<Map<String, Object>> results;
}
