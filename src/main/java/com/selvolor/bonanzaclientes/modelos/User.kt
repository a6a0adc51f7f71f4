package com.selvolor.bonanzaclientes.modelos

/**
 * The client record written under Users/Clientes/{id}.
 */
class User {
    var numero: String? = null
    var nombre: String? = null
    var apellidos: String? = null
    var cancelaciones_disponibles: Int = 0
}
