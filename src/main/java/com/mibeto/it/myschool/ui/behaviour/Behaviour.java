/*
 * Holds one behaviour record as a student id (StdID) plus four strings: name, type, date and
 * detail. The constructor sets all five fields, and each can be read or replaced through its
 * getter and setter. BehaviourActivity builds one of these per database row, collects them in a
 * list and hands that list to the adapter that draws them. The date is kept as the string it was
 * given and is never parsed.
 */
package com.mibeto.it.myschool.ui.behaviour;

public class Behaviour {
    static String ErrorCode="CE00";
    static final String TAG = "Behaviour";

    /**
     * Filled by BehaviourActivity from the BehaviourStdID column of the behaviour query.
     */
    int StdID;
    String BehaviourName,BehaviourType,BehaviourDate,BehaviourDetail;

    public Behaviour(int stdid, String behaviourName, String behaviourType, String behaviourDate, String behaviourDetail) {
        StdID = stdid;
        BehaviourName = behaviourName;
        BehaviourType = behaviourType;
        BehaviourDate = behaviourDate;
        BehaviourDetail = behaviourDetail;
    }

    public int getStdID() {
        return StdID;
    }

    public void setStdID(int stdID) {
        StdID = stdID;
    }

    public String getBehaviourName() {
        return BehaviourName;
    }

    public void setBehaviourName(String behaviourName) {
        BehaviourName = behaviourName;
    }

    public String getBehaviourType() {
        return BehaviourType;
    }

    public void setBehaviourType(String behaviourType) {
        BehaviourType = behaviourType;
    }

    public String getBehaviourDate() {
        return BehaviourDate;
    }

    public void setBehaviourDate(String behaviourDate) {
        BehaviourDate = behaviourDate;
    }

    public String getBehaviourDetail() {
        return BehaviourDetail;
    }

    public void setBehaviourDetail(String behaviourDetail) {
        BehaviourDetail = behaviourDetail;
    }
}
