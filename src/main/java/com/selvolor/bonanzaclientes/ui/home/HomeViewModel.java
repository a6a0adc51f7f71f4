package com.selvolor.bonanzaclientes.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * The ViewModel HomeFragment obtains; the home keeps its state in the fragment itself.
 */
public class HomeViewModel extends ViewModel {
}
