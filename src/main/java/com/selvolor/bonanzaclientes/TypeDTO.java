package com.selvolor.bonanzaclientes;

/**
 * One vertex of a zone polygon as the server sends it; both coordinates come as strings.
 */
public class TypeDTO {
    public String latitud;
    public String longitud;
}
