/*
 * Looks up a school name from a student registration row, either by ID and class or by student ID
 * and organisation id. Each method asks DbManager for a cursor and reads the
 * Registration_SchoolName column of the first row. It returns "" when the cursor is null, empty or
 * the read fails, and the finally block closes the cursor on every path.
 */
package com.mibeto.it.myschool.Util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mibeto.it.myschool.DbManager;

public class School {
    Context context;
    static final String TAG = "School";
    static String ErrorCode = "CE00";


    public School(Context context) {
        this.context = context;
    }

    //******This method is used to get School Name
    public String getSchoolName(String ID, String Cls) {
        Cursor c1 = null;
        String SchoolName;
        try {
            SchoolName = "";
            c1 = DbManager.getInstance(context).getStudentRegisterationSubClassName(ID, Cls);
            // Only the first row is used; any further matching rows are ignored.
            if (null != c1 && c1.getCount() > 0) {
                c1.moveToFirst();
                SchoolName = c1.getString(c1.getColumnIndex("Registration_SchoolName"));
            }
            return SchoolName;
        } catch (Exception e) {
            Log.i(TAG, "getSchoolName: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(context);
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

            // An empty string serves as both the not-found and the error result, so callers cannot
            // tell the two apart.
            return "";
        } finally {
            // This runs after the return value is read, so the name has already been taken from
            // the cursor before it closes.
            if (c1 != null) {
                c1.close();
            }
        }


    }


    public String getSchoolByStdID(int ID, int OrgId) {
        Cursor c1 = null;
        String SchoolName;
        try {
            SchoolName = "";
            c1 = DbManager.getInstance(context).getStudentRegisteration(ID, OrgId);
            if (null != c1 && c1.getCount() > 0) {
                c1.moveToFirst();
                SchoolName = c1.getString(c1.getColumnIndex("Registration_SchoolName"));
            }
            return SchoolName;
        } catch (Exception e) {
            Log.i(TAG, "getSchoolByStdID: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(context).insertCatchLog(TAG, ErrorCode, e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());

            return "";
        } finally {
            if (c1 != null) {
                c1.close();
            }
        }


    }


}
