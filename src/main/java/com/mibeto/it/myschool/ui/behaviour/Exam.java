/*
 * Plain data holder for one exam: ExamID, ExamName, ExamDate (a string, never parsed), ResultID,
 * SubClassID and org_ID. The constructor sets all six fields, and each field has a getter and a
 * setter that read or replace it directly. The class runs no other logic and checks none of its
 * values.
 */
package com.mibeto.it.myschool.ui.behaviour;

public class Exam {
    /**
     * Static and shared by every Exam instance.
     */
    static String ERROR_CODE = "EC00";
    static final String TAG = "Exam";

    int ExamID;
    String ExamName;
    String ExamDate;
    int ResultID;
    int SubClassID;
    int org_ID;

    public Exam(int examID, String examName, String examDate, int resultID, int subClassID,int org_id) {
        ExamID = examID;
        ExamName = examName;
        ExamDate = examDate;
        ResultID = resultID;
        SubClassID = subClassID;
        // The constructor argument is named org_id, so no this. is needed here, unlike in
        // setOrg_ID.
        org_ID = org_id;
    }

    public int getExamID() {
        return ExamID;
    }

    public void setExamID(int examID) {
        ExamID = examID;
    }

    public String getExamName() {
        return ExamName;
    }

    public void setExamName(String examName) {
        ExamName = examName;
    }

    public String getExamDate() {
        return ExamDate;
    }

    public void setExamDate(String examDate) {
        ExamDate = examDate;
    }

    public int getResultID() {
        return ResultID;
    }

    public void setResultID(int resultID) {
        ResultID = resultID;
    }

    public int getSubClassID() {
        return SubClassID;
    }

    public void setSubClassID(int subClassID) {
        SubClassID = subClassID;
    }

    public int getOrg_ID() {
        return org_ID;
    }

    public void setOrg_ID(int org_ID) {
        // The parameter has the same name as the field, so this. is required; without it the
        // parameter would be assigned to itself and the field left unchanged.
        this.org_ID = org_ID;
    }
}
