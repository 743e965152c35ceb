/*
 * Callback with one method that receives a clicked item's position.
 */
package com.mibeto.it.myschool;

public interface NavComInterface {
    void ItemClick(int position);
}
