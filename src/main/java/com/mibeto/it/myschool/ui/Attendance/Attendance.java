/*
 * Holds one attendance record for a student: the student id, a date string, an attend value and
 * free-text notes. The constructor sets all four, and plain getters and setters read and change
 * them. AttendanceActivity builds one per database row and hands the list to its adapter.
 */
package com.mibeto.it.myschool.ui.Attendance;

public class Attendance {
    static String ErrorCode = "CE00";

    int StdID;
    String Date;
    String Attend;
    String Notes;

    static final  String TAG = "Attendance";

    /**
     * Arguments come in the order id, date, attend, notes; the activity passes the AttendaceDate
     * column as the date.
     */
    public Attendance(int StdID, String date, String attend, String notes) {
        this.StdID = StdID;
        this.Date = date;
        this.Attend = attend;
        this.Notes = notes;
    }

    public int getStdID() {
        return StdID;
    }

    public void setStdID(int stdID) {
        StdID = stdID;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getAttend() {
        return Attend;
    }

    public void setAttend(String attend) {
        Attend = attend;
    }

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }
}
