/*
 * Wrapper over one private preferences file holding five boolean flags; each setter writes and
 * commits at once, and each getter reads with its own default.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    public PrefsStore(Context context) {
        this.context = context;

        this.prefs = this.context.getSharedPreferences("team_status_saver_preferences" , Context.MODE_PRIVATE);
        // One editor is made here and reused by every setter for the object's lifetime.
        this.editor = this.prefs.edit();
        this.editor.commit();
    }

    public void setPremiumUser(boolean isPremiumUser) {
        editor.putBoolean("isPremiumUserPref", isPremiumUser);
        // commit() writes synchronously on the calling thread, unlike apply().
        editor.commit();
    }

    public boolean isPremiumUser() {
        return this.prefs.getBoolean("isPremiumUserPref", false);
    }

    public void setShown(boolean isShown) {
        editor.putBoolean("isShownPref", isShown);
        editor.commit();
    }

    public boolean isShown() {
        return this.prefs.getBoolean("isShownPref", false);
    }

    public void setRated(boolean isRated) {
        editor.putBoolean("is_rated", isRated);
        editor.commit();
    }

    public boolean isRated() {
        return this.prefs.getBoolean("is_rated", false);
    }

    public void setAdEnabled(boolean adEnabled) {
        editor.putBoolean("isAdEnabled", adEnabled);
        editor.commit();
    }

    public boolean isAdEnabled() {
        // Ads default to enabled; the other four flags default to false.
        return this.prefs.getBoolean("isAdEnabled", true);
    }

    public void setShownInit(boolean isShownInit) {
        editor.putBoolean("isShownInitPref", isShownInit);
        editor.commit();
    }

    public boolean isShownInit() {
        return this.prefs.getBoolean("isShownInitPref", false);
    }

}
