/*
 * Plain data holder for one fee line of a student: the student id, the fee type id and name, and
 * the amount, all set through the constructor or the setters.
 */
package com.mibeto.it.myschool.ui.fees;

import com.mibeto.it.myschool.DbManager;

public class Fees {
    int StdID;
    int FeesTypeId;
    /**
     * FeesValue is held as text with no numeric check, so any code that adds amounts up has to
     * parse it first.
     */
    String FeesTypeName, FeesValue;


    DbManager dbManager;
    static String ErrorCode = "CE00";
    static final String TAG="FessAdapter";
    public Fees(int stdID, int feesTypeId, String feesTypeName, String feesValue) {
        StdID = stdID;
        FeesTypeId = feesTypeId;
        FeesTypeName = feesTypeName;
        FeesValue = feesValue;
    }

    public int getStdID() {
        return StdID;
    }

    public void setStdID(int stdID) {
        StdID = stdID;
    }

    public int getFeesTypeId() {
        return FeesTypeId;
    }

    public void setFeesTypeId(int feesTypeId) {
        FeesTypeId = feesTypeId;
    }

    public String getFeesTypeName() {
        return FeesTypeName;
    }

    public void setFeesTypeName(String feesTypeName) {
        FeesTypeName = feesTypeName;
    }

    public String getFeesValue() {
        return FeesValue;
    }

    public void setFeesValue(String feesValue) {
        FeesValue = feesValue;
    }
}
