/*
 * Stand-in for the AppUpdater library (com.github.javiersantos:AppUpdater), which no registry here
 * serves: only the members this app calls. The library would ask Google Play for the latest
 * version; Google Play can't be reached from here, so start() reports that through onFailed.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

public class AppUpdaterUtils {
    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.GOOGLE_PLAY;
    private UpdateListener listener;

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /** Google Play is out of reach here: the check fails as it would without a network. */
    public void start() {
        if (listener != null) {
            listener.onFailed(AppUpdaterError.NETWORK_NOT_AVAILABLE);
        }
    }
}
