/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.selvolor.bonanzaclientes.providers;

public class ClientProvider {
}
