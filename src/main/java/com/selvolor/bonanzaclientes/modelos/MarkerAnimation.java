package com.selvolor.bonanzaclientes.modelos;

/**
 * Created by the trip screen; marker movement itself is done by utils/CarMoveAnim.
 */
public class MarkerAnimation {
}
