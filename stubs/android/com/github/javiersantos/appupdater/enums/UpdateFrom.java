/* Stand-in for the AppUpdater library: where the latest version is looked up. */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY
}
