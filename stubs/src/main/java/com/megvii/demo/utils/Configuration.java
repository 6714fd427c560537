// Stand-in for the ID-card scan's settings (Megvii's, not served by any registry): a device UUID
// made once, the screen orientation and the card type, kept in SharedPreferences.
package com.megvii.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Configuration {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("idcard_configuration", Context.MODE_PRIVATE);
    }

    public static synchronized String getUUID(Context context) {
        String uuid = prefs(context).getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs(context).edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static void setIsVertical(Context context, boolean isVertical) {
        prefs(context).edit().putBoolean("is_vertical", isVertical).commit();
    }

    public static boolean getIsVertical(Context context) {
        return prefs(context).getBoolean("is_vertical", true);
    }

    public static void setCardType(Context context, int cardType) {
        prefs(context).edit().putInt("card_type", cardType).commit();
    }

    public static int getCardType(Context context) {
        return prefs(context).getInt("card_type", 1);
    }
}
