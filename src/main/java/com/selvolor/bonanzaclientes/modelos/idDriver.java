package com.selvolor.bonanzaclientes.modelos;

/**
 * The server's driver-search reply: the driver id and its position in the queue (the next
 * cursor).
 */
public class idDriver {
    private String id;
    private String id2;

    public String getId() { return id; }
    public String getId2() { return id2; }
}
