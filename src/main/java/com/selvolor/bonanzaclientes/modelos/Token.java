package com.selvolor.bonanzaclientes.modelos;

/**
 * A device's messaging token, stored as {token: ...} under tokens/clientes/{id}.
 */
public class Token {
    private String token;

    public Token(String token) {
        this.token = token;
    }
}
