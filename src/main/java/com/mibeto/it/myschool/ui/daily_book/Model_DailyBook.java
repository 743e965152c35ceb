/*
 * Plain data holder for one daily-book entry: its detail text and date as strings, an integer
 * student id, and optional subject and teacher names, each read and written through its own getter
 * and setter.
 */
package com.mibeto.it.myschool.ui.daily_book;

public class Model_DailyBook {
    /**
     * The date is kept as a string exactly as passed in; nothing here parses or checks its format.
     */
    String DailyBookDetails, DailyBookDate;
    int Std_ID;
    String SubjectName, TeacherName;

    public String getSubjectName() {
        return SubjectName;
    }

    public void setSubjectName(String subjectName) {
        SubjectName = subjectName;
    }

    public String getTeacherName() {
        return TeacherName;
    }

    public void setTeacherName(String teacherName) {
        TeacherName = teacherName;
    }

    public Model_DailyBook(String dailyBookDetails, String dailyBookDate, int std_ID,String subjectName,String teacherName) {
        DailyBookDetails = dailyBookDetails;
        DailyBookDate = dailyBookDate;
        Std_ID = std_ID;
        SubjectName=subjectName;
        TeacherName=teacherName;
    }

    /**
     * This shorter constructor leaves SubjectName and TeacherName null until their setters are
     * called, so code reading those getters must allow for null.
     */
    public Model_DailyBook(String dailyBookDetails, String dailyBookDate, int std_ID) {
        DailyBookDetails = dailyBookDetails;
        DailyBookDate = dailyBookDate;
        Std_ID = std_ID;
    }

    public String getDailyBookDetails() {
        return DailyBookDetails;
    }

    public void setDailyBookDetails(String dailyBookDetails) {
        DailyBookDetails = dailyBookDetails;
    }

    public String getDailyBookDate() {
        return DailyBookDate;
    }

    public void setDailyBookDate(String dailyBookDate) {
        DailyBookDate = dailyBookDate;
    }

    public int getStd_ID() {
        return Std_ID;
    }

    public void setStd_ID(int std_ID) {
        Std_ID = std_ID;
    }
}
