/*
 * Holds one timetable row that TableActivity.setData builds from a lesson query: weekday, lesson
 * number, subject name, staff name and student ID, kept in mutable fields with plain getters and
 * setters.
 */
package com.mibeto.it.myschool.ui.behaviour;

public class TimeTable {
    int WeekDay;
    int Lesson_No;
    String SubjectName;
    String StaffName;
    int StdID;

    /**
     * The argument order follows the columns setData reads: weekday, lesson_no, subject_name,
     * staff_name, student_id.
     */
    public TimeTable(int weekDay, int lesson_No, String subjectName, String staffName, int stdID) {
        WeekDay = weekDay;
        Lesson_No = lesson_No;
        SubjectName = subjectName;
        StaffName = staffName;
        StdID = stdID;
    }

    public int getWeekDay() {
        return WeekDay;
    }

    public void setWeekDay(int weekDay) {
        WeekDay = weekDay;
    }

    public int getLesson_No() {
        return Lesson_No;
    }

    public void setLesson_No(int lesson_No) {
        Lesson_No = lesson_No;
    }

    public String getSubjectName() {
        return SubjectName;
    }

    public void setSubjectName(String subjectName) {
        SubjectName = subjectName;
    }

    public String getStaffName() {
        return StaffName;
    }

    public void setStaffName(String staffName) {
        StaffName = staffName;
    }

    public int getStdID() {
        return StdID;
    }

    public void setStdID(int stdID) {
        StdID = stdID;
    }
}
