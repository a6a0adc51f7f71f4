/*
 * Plain holder of a latitude and a longitude kept as strings.
 */
package com.selvolor.bonanzaclientes.modelos;

public class geocerca {
    String latitud;
    String longitud;
}
