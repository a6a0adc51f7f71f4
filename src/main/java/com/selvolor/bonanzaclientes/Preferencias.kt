/*
 * Holds the key names used with the "datos" SharedPreferences file, plus two constant values kept
 * beside them.
 */
package com.selvolor.bonanzaclientes

object Preferencias {
    const val DATOS = "datos"
    const val id= "id"
    const val nombre ="nombre"
    const val apellidos="apellidos"
    const val NUMERO_TEL="numero_tel"
    const val IMAGEN="image"
    const val idchoferescancelados:String =""
    const val mcheckLocationmoveinicie2:Boolean=true
}
