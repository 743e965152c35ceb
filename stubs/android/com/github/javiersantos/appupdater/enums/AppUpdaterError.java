/* Stand-in for the AppUpdater library: why a check failed. */
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    NETWORK_NOT_AVAILABLE
}
