/*
 * Holds one subject entry tying a student to an exam, with identifiers and counters as ints and
 * the subject name, maximum degree and degree as Strings. A single constructor fills all nine
 * fields, and a plain getter and setter pair exposes each one. Nothing parses the degree strings
 * or checks that the degree stays within the maximum.
 */
package com.mibeto.it.myschool.ui.behaviour;

public class Subject {
    int StdDegreeID;
    int ExamID;

    String SubjectName;
    /**
     * Both degrees are Strings, so any numeric comparison needs the caller to parse them first.
     */
    String SubjectMaxDegree;
    String Degree;

    int Calculative;
    int StdID;
    int SubjectNo;
    int org_ID;

    /**
     * The parameter order matches the field declaration order and every field is assigned, so none
     * is left at its default.
     */
    public Subject(int stdDegreeID, int examID, String subjectName, String subjectMaxDegree, String degree, int calculative, int stdID, int subjectNo, int org_ID) {
        StdDegreeID = stdDegreeID;
        ExamID = examID;
        SubjectName = subjectName;
        SubjectMaxDegree = subjectMaxDegree;
        Degree = degree;
        Calculative = calculative;
        StdID = stdID;
        SubjectNo = subjectNo;
        this.org_ID = org_ID;
    }

    public int getStdDegreeID() {
        return StdDegreeID;
    }

    public void setStdDegreeID(int stdDegreeID) {
        StdDegreeID = stdDegreeID;
    }

    public int getExamID() {
        return ExamID;
    }

    public void setExamID(int examID) {
        ExamID = examID;
    }

    public String getSubjectName() {
        return SubjectName;
    }

    public void setSubjectName(String subjectName) {
        SubjectName = subjectName;
    }

    public String getSubjectMaxDegree() {
        return SubjectMaxDegree;
    }

    public void setSubjectMaxDegree(String subjectMaxDegree) {
        SubjectMaxDegree = subjectMaxDegree;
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

    public int getStdID() {
        return StdID;
    }

    public void setStdID(int stdID) {
        StdID = stdID;
    }

    public int getSubjectNo() {
        return SubjectNo;
    }

    public void setSubjectNo(int subjectNo) {
        SubjectNo = subjectNo;
    }

    public int getOrg_ID() {
        return org_ID;
    }

    public void setOrg_ID(int org_ID) {
        this.org_ID = org_ID;
    }
}
