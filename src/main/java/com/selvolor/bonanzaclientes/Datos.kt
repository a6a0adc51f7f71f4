package com.selvolor.bonanzaclientes

/**
 * The client's photo URL, as read from Users/Clientes/{id}/imagen.
 */
data class Datos(val imagen: String?)
