/*
 * Callback an Activity implements so CurrentLocationService can report GPS as on.
 */
package com.mibeto.it.myschool.Services;

public interface GPS_ON_OF {
    void SetGPS_ON(boolean b);
}
