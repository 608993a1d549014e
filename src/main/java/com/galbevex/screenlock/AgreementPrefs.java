/*
 * Stores and reads one boolean consent flag in the app's private shared preferences; isAgreed
 * reports false until setAgreed has written a value.
 */
package com.galbevex.screenlock;

import android.content.Context;
import android.content.SharedPreferences;

public class AgreementPrefs {

    /**
     * Both methods open the prefs file through this name, so changing it hides values stored
     * earlier.
     */
    String prefsName = "app";

    public void setAgreed(Context context, boolean isChecked) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The flag is stored under "isAgree" in the "app" prefs file.
        editor.putBoolean("isAgree", isChecked);

        editor.apply();
        editor.commit();
    }

    public boolean isAgreed(Context context){
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return settings.getBoolean("isAgree", false);
    }
}
