/*
 * Defines one immutable record made of four non-null strings.
 */
package com.selvolor.bonanzaclientes.modelos

/**
 * Being a data class, two instances are equal when all four fields match.
 */
data class dato(
    val cel : String,
    val id : String,
    val nombre : String,
    val apellidos : String,
)
