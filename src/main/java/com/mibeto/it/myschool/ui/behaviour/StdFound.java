/*
 * Pairs a StdID with an OrgID; the constructor sets both, and getters and setters read or replace
 * them.
 */
package com.mibeto.it.myschool.ui.behaviour;

public class StdFound {
    //variable
    int StdID,OrgID;

    public StdFound(int stdID, int orgID) {
        StdID = stdID;
        OrgID = orgID;
    }

    public int getStdID() {
        return StdID;
    }

    public void setStdID(int stdID) {
        StdID = stdID;
    }

    public int getOrgID() {
        return OrgID;
    }

    public void setOrgID(int orgID) {
        OrgID = orgID;
    }
}
