package com.mibeto.it.myschool;

/**
 * Implemented by the screens that finish after their request has been answered.
 */
public interface Comm {
    void OnServiceFinish();
}
