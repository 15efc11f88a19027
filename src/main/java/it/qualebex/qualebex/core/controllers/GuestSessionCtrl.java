package it.qualebex.qualebex.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import it.qualebex.qualebex.dataModels.UserModel;

import java.util.UUID;

/** The session: the guest token held now and the signed-in user. */
public class GuestSessionCtrl {

    String token;
    private UserModel user;

    /** A stable id of this install, kept in the app's preferences. */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}
