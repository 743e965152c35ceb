/*
 * Decides whether the stored login has expired by reading the LastLogin value from the first
 * account row and testing whether six hours have passed since then. The value is parsed as a
 * millisecond epoch time stored as text. CheckLastLogin returns true only when that time plus six
 * hours lies before now; no row, an empty value or any caught failure gives false, and failures
 * are logged with a code and shown as a warning.
 */
package com.mibeto.it.myschool.ui.auth;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.Util.AppConst;

public class LastLogin {
    Context context;
    static String ErrorCode = "CE00";
    static final String TAG = "LastLogin";

    public LastLogin(Context context) {
        this.context = context;

    }

    /**
     * The finally block closes the cursor on every path, including the early returns.
     */
    public Boolean CheckLastLogin() {
        Cursor cursor = null;
        try {
            cursor = DbManager.getInstance(context).getAccount();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String last = cursor.getString(cursor.getColumnIndex("LastLogin"));
                if (last.isEmpty()) {
                    return false;
                } else
                    return IsTimeStampPass(last);
            }
        } catch (Exception ex) {
            Log.i(TAG, "CheckLastLogin: " + ex.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    // 6 hours = 21 600 000 ms
    private boolean IsTimeStampPass(String last) {
        long Current;
        try {
            Current = System.currentTimeMillis();
            long timestamp = Long.parseLong(getExpirationTime(last));
            // Strictly later than expiry: with last = 1000000000000 the expiry is 1000021600000,
            // so a current time of exactly that value still returns false.
            return Current > timestamp;
        } catch (Exception ex) {
            Log.i(TAG, "IsTimeStampPass: " + ex.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
            return false;
        }
    }


    private String getExpirationTime(String last) {
        try {
            // The product 21600000 fits in an int and is widened when added to the parsed long.
            // Non-numeric text returns null here, which makes the caller's parse throw and return
            // false.
            int d = 1000 * 60 * 60 * 6;
            long time = Long.parseLong(last) + d;
            return String.valueOf(time);
        } catch (Exception ex) {
            Log.i(TAG, "getExpirationTime: " + ex.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(context).ShowWaringDailog(ErrorCode);
        }
        return null;
    }

}
