/*
 * Holds one subject's name and degree as plain text for the academic performance list.
 */
package com.mibeto.it.myschool.ui.academic_performance;

public class AcademicPerformanceModel {
    static String ERROR_CODE = "EC00";
    static final String TAG = "AcademicPerformanceModel";

    private String SubjectName;
    /**
     * Kept as a String, so the degree is shown exactly as the cursor returned it.
     */
    private String Degree;

    /**
     * Leaves both fields null until the setters fill them.
     */
    public AcademicPerformanceModel() {

    }

    public AcademicPerformanceModel(String subjectName, String degree) {
        this.SubjectName = subjectName;
        this.Degree = degree;
    }

    public String getSubjectName() {
        return SubjectName;
    }

    public void setSubjectName(String subjectName) {
        this.SubjectName = subjectName;
    }

    public String getDegree() {
        return Degree;
    }

    public void setDegree(String degree) {
        this.Degree = degree;
    }
}
