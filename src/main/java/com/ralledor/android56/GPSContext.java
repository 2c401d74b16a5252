/*
 * Process-wide GPS settings kept in static fields. loadGpsConfig fills them in turn from a private
 * preferences file, the logged-in user's JSON in MyContext, the chosen vehicle and person, and
 * finally the device itself. saveGpsConfig writes the persisted subset back. Because the fields
 * are static, values from one load stay visible to every caller until the next load.
 */
package com.ralledor.android56;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.json.JSONObject;


public class GPSContext {
    public static boolean inited = false;
    public static boolean gps_use_baidu_api;
    public static String gps_sim_no;
    public static String gps_device_no;
    public static String username;
    public static double longitude;
    public static double latitude;
    public static String vehicle_id, vehicle_name, driver_id, driver_phone, driver_name;
    public static int gps_interval;

    public static final String PREFS_FILE = "androidgps.xml";
    public static final String DEVICE_NO = "gps_device_no";
    public static final String PREFS_DEVICE_NO = "gps_device_no";

    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000.
     */
    public final static int TWO_MINUTES = 1000 * 60 * 2;
    public final static String UPDATE_LOCATION = "update_location";
    public final static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
    public static void loadGpsConfig(Context context) {
        SharedPreferences settings = getPrefs(context);
        gps_use_baidu_api = settings.getBoolean("gps_use_baidu_api", false);
        // Defaults to 60000 ms when nothing is saved.
        gps_interval = settings.getInt("gps_interval", 60000);
        inited = settings.getBoolean("geo_loaded", false);
        // A SIM number already held in memory beats the saved one, so repeated loads keep the
        // first value found.
        if (gps_sim_no == null) {
            gps_sim_no = settings.getString("gps_sim_no", null);
        }

        JSONObject user_info = MyContext.obj().user_info();
        if (user_info != null) {
            driver_phone = user_info.optString("mobile", null);
            // SIM number order: a value already set or saved, then "sim_no", then "mobile", then
            // the telephony line number.
            if(gps_sim_no == null) {
                gps_sim_no = user_info.optString("sim_no", null);
            }
            if(gps_sim_no == null) {
                gps_sim_no = driver_phone;
            }
            // Overwrites any earlier device number, with null if "gps_no" is absent. The saved
            // value and then MyContext.getDeviceNo fill the gap in that case.
            gps_device_no = user_info.optString("gps_no", null);
        }
        if (gps_device_no == null) {
            gps_device_no = settings.getString("gps_device_no", null);
        }

        AtomicEntity vehicle = MyContext.obj().getVehicle();
        if (vehicle != null) {
            vehicle_id = vehicle.getId();
            vehicle_name = vehicle.getName();
        }
        AtomicEntity person = MyContext.obj().getPerson();
        if (person != null) {
            driver_id = person.getId();
            driver_name = person.getName();
        }
        if (gps_device_no == null) {
            gps_device_no = MyContext.obj().getDeviceNo(context);

        }
        if (gps_sim_no == null) {
            // Last fallback for the SIM number; the line number can come back null when the SIM
            // does not expose it.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            gps_sim_no = tm.getLine1Number();
        }
        // Drops the China country code, e.g. "+8613800000000" becomes "13800000000"; numbers
        // without it pass unchanged.
        if(gps_sim_no != null && gps_sim_no.startsWith("+86")) {
            gps_sim_no = gps_sim_no.substring(3);
        }
        // Without a "mobile" entry, the driver phone falls back to the cleaned SIM number.
        if(driver_phone == null) {
            driver_phone = gps_sim_no;
        }
    }

    /**
     * Saves only the five keys loadGpsConfig reads back; user, vehicle and driver fields are
     * rebuilt on each load. commit writes synchronously before returning.
     */
    public static void saveGpsConfig(Context context) {
        SharedPreferences settings = getPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("gps_use_baidu_api", gps_use_baidu_api);
        editor.putInt("gps_interval", gps_interval);
        editor.putBoolean("geo_loaded", inited);
        editor.putString("gps_sim_no", gps_sim_no);
        editor.putString("gps_device_no", gps_device_no);
        editor.commit();
    }
}
