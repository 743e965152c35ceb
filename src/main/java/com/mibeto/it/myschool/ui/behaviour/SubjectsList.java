/*
 * Holds one subject row for a student and exam, with the student, exam and subject identifiers
 * kept as Strings rather than ints. Its constructor sets all eight fields, and getters and setters
 * read or replace each one individually, with no conversion or validation.
 */
package com.mibeto.it.myschool.ui.behaviour;

public class SubjectsList {
    String StdID;
    String ExamID;
    String Degree;
    int Calculative;
    int SubjectNo;
    String SubjectID;
    String SubjectName;


    /**
     * A String like Degree, set through the constructor or setMaxDegree.
     */
    String MaxDegree;

    public String getSubjectID() {
        return SubjectID;
    }

    public void setSubjectID(String subjectID) {
        SubjectID = subjectID;
    }

    /**
     * The parameter order differs from the field order. subjectName and maxDegree come third and
     * fourth, before degree, so a call such as (stdID, examID, degree, maxDegree, ...) would
     * silently store the degree as the subject name.
     */
    public SubjectsList(String stdID, String examID, String subjectName, String maxDegree, String degree, int calculative, int subjectNo, String subjectID) {
        StdID = stdID;
        ExamID = examID;
        Degree = degree;
        Calculative = calculative;
        SubjectNo = subjectNo;
        SubjectID = subjectID;
        SubjectName = subjectName;
        this.MaxDegree = maxDegree;
    }
    public String getStdID() {
        return StdID;
    }

    public void setStdID(String stdID) {
        StdID = stdID;
    }

    public String getExamID() {
        return ExamID;
    }

    public void setExamID(String examID) {
        ExamID = examID;
    }

    public String getSubjectName() {
        return SubjectName;
    }

    public void setSubjectName(String subjectName) {
        SubjectName = subjectName;
    }


    public String getMaxDegree() {
        return MaxDegree;
    }

    public void setMaxDegree(String maxDegree) {
        MaxDegree = maxDegree;
    }

    public String getDegree() {
        return Degree;
    }

    public void setDegree(String degree) {
        Degree = degree;
    }

    public int getCalculative() {
        return Calculative;
    }

    public void setCalculative(int calculative) {
        Calculative = calculative;
    }

    public int getSubjectNo() {
        return SubjectNo;
    }

    public void setSubjectNo(int subjectNo) {
        SubjectNo = subjectNo;
    }
}
