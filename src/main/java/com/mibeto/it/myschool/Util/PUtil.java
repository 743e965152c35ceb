/*
 * Stores and reads a few session values in the private SharedPreferences file "Putil": a date, an
 * AmBm marker, a user name, an organisation id and an entity id. Each save or reset starts a new
 * thread that commits one key, so the method returns before the value is stored, and a read made
 * right after it may still see the old value. Getters read on the calling thread and return "" or
 * 0 when the key is absent or reading fails. The id getters also copy the value into the static
 * ORG_ID and ENTITY_ID fields. Failures are logged and recorded through DbManager under CE codes.
 */
package com.mibeto.it.myschool.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PUtil {

    public static final String KEY_DATE = "Date";
    public static final String KEY_AMBM = "AmBm";
    public static final String KEY_USERNAME = "UserName";
    /**
     * Every getter and setter opens this same file name, so they all share one key space.
     */
    private static final String PREF_NAME = "Putil";
    /**
     * These are set only by getOrgId and getEntityId, so they stay 0 until one of those getters
     * has run in this process.
     */
    public static int ORG_ID;
    public static int ENTITY_ID;
    static final String TAG = "SharedPreferenceUtil";
    static String ErrorCode = "CE00";
    /**
     * Holds the last value produced by getCurrentTimeStamp and is shared across instances.
     */
    public static String CurrentDateAndTime;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * The value 0 equals Context.MODE_PRIVATE, so the preferences file is private to this app.
     */
    int PRIVATE_MODE = 0;
    Context context;

    public PUtil(Context context) {
        this.context = context;
    }

    public void SaveDate(String Date) {
        try {

            // The write runs on its own thread, and commit blocks that thread, not the caller. Two
            // quick saves to the same key run on separate threads with no ordering between them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(KEY_DATE, Date);
                    editor.commit();
                }
            }).start();

        } catch (Exception e) {
            // This catch only covers creating and starting the thread; an exception thrown inside
            // run() does not reach it.
            Log.i(TAG, "SaveDate: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());


        }

    }

    public void SaveUserName(String UserName) {
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(KEY_USERNAME, UserName);
                    editor.commit();
                }
            }).start();

        } catch (Exception e) {
            Log.i(TAG, "SaveUserName: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());


        }

    }


    /**
     * Reset stores an empty string instead of removing the key, so getLastDate returns "" both
     * after a reset and when no date was ever saved.
     */
    public void ResetDate() {
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(KEY_DATE, "");
                    editor.commit();
                }
            }).start();

        } catch (Exception e) {
            Log.i(TAG, "ResetDate: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

        }

    }


    /**
     * As with ResetDate, an empty string is written here, and getAmBm cannot tell it apart from an
     * unset value.
     */
    public void ResetAmBm() {
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(KEY_AMBM, "");
                    editor.commit();
                }
            }).start();

        } catch (Exception e) {
            Log.i(TAG, "ResetAmBm: " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

        }

    }


    public void SaveAmBm(String AmBm) {
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(KEY_AMBM, AmBm);
                    editor.commit();
                }
            }).start();

        } catch (Exception e) {
            Log.i(TAG, "SaveAmBm: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

        }

    }


    /**
     * The default "" covers a missing key and the catch also returns "", so callers should treat
     * "" as "no date".
     */
    public String getLastDate() {
        try {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getString(KEY_DATE, "");
        } catch (Exception e) {
            Log.i(TAG, "getLastDate: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return "";
        }

    }


    public String getUserName() {
        try {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getString(KEY_USERNAME, "");
        } catch (Exception e) {
            Log.i(TAG, "getUserName: " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return "";
        }

    }

    public String getAmBm() {

        try {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            return pref.getString(KEY_AMBM, "");
        } catch (Exception e) {
            Log.i(TAG, "getAmBm: " + e.getMessage());
            ErrorCode = "CE08";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            return "";
        }
    }

    /**
     * The literal key "OrgID" must match the one read in getOrgId; a mismatch would make getOrgId
     * return its default 0.
     */
    public void saveOrgID(int OrgID) {
        try {


            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("OrgID", OrgID);
                    editor.commit();
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "saveOrgID : " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

        }
    }

    public void saveEntityID(int EntityID) {
        try {


            new Thread(new Runnable() {
                @Override
                public void run() {
                    pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("EntityID", EntityID);
                    editor.commit();
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "saveEntityID: " + e.getMessage());
            ErrorCode = "CE012";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

        }
    }


    public int getOrgId() {
        try {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            // Assigns the stored id, or 0 when absent, to the static ORG_ID and returns that same
            // value. 0 is also the error result, so 0 means no organisation id is known.
            return ORG_ID = pref.getInt("OrgID", 0);
        } catch (Exception e) {
            Log.i(TAG, "getOrgId: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

            return 0;
        }
    }

    public int getEntityId() {
        try {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();
            // Works the same as getOrgId, but with the key "EntityID" and the static ENTITY_ID.
            return ENTITY_ID = pref.getInt("EntityID", 0);
        } catch (Exception e) {
            Log.i(TAG, "getEntityId: " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

            return 0;
        }
    }

    public String getCurrentTimeStamp() {
        try {
            // The pattern gives 24-hour local time as year-month-day hours:minutes:seconds
            // followed by a trailing space. The English locale keeps ASCII digits whatever the
            // device language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.forLanguageTag("en"));
            CurrentDateAndTime = sdf.format(new Date());
            return CurrentDateAndTime;
        } catch (Exception e) {
            Log.i(TAG, "getCurrentTimeStamp: " + e.getMessage());
            ErrorCode = "CE010";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

            return "";
        }
    }
}
