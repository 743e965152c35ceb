/*
 * Holds one student's record as plain mutable fields, filled by whichever of eleven constructors
 * matches the data at hand and then read or changed through getters and setters. Each constructor
 * sets only its own subset of fields. The rest keep Java defaults, 0 for int and null for String,
 * so a getter can return those defaults when the chosen constructor skipped that field. No method
 * validates, converts or cross-checks values.
 */
package com.mibeto.it.myschool.ui.behaviour;

public class Student {
    /**
     * Fields have package access, so classes in this package can read or write them directly
     * without going through the setters below.
     */
    int student_id;
    int org_ID;
    String student_name;
    String student_no;
    String class_txt;
    String SubClass;

    /**
     * Set only by constructors that take a suspended argument; every other constructor leaves it
     * 0.
     */
    int Suspended;

    /**
     * SubClassID and GardID default to 0, and RegID and DbName default to null, whenever a
     * constructor omits them.
     */
    int SubClassID;
    int GardID;
    String RegID;
    String DbName;


    /**
     * Both default to 0 unless a constructor or setter stores a value.
     */
    int HideResult;
    int TravelSuspended;

    public int getTravelSuspended() {
        return TravelSuspended;
    }

    public void setTravelSuspended(int travelSuspended) {
        TravelSuspended = travelSuspended;
    }

    public int getHideResult() {
        return HideResult;
    }

    public void setHideResult(int hideResult) {
        HideResult = hideResult;
    }

    /**
     * Takes subClass plus the ints suspended and travelSuspended. SubClassID, GardID, DbName,
     * RegID, HideResult and Has_UnPaid_Fees stay at their defaults.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, int suspended, int travelSuspended) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        Suspended = suspended;
        TravelSuspended = travelSuspended;
    }

    /**
     * Sets only student_id and DbName, so getStudent_name(), for example, returns null on an
     * object built this way.
     */
    public Student(int student_id, String dbName) {
        this.student_id = student_id;
        DbName = dbName;
    }

    /**
     * Takes regID as a trailing String; int fields other than student_id and org_ID remain 0.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String regID) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        RegID = regID;
    }

    /**
     * After subClass the order is subClassID, suspended, gardID, which is the reverse of the
     * gardID, suspended, subClassID order used by the constructors taking dbName. Since all three
     * are int, swapping them compiles without complaint.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, int subClassID, int suspended, int gardID) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        SubClassID = subClassID;
        Suspended = suspended;
        GardID = gardID;
    }

    /**
     * HideResult, TravelSuspended, Has_UnPaid_Fees and RegID stay at defaults here.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String dbName, int gardID, int suspended, int subClassID) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        DbName = dbName;
        GardID = gardID;
        Suspended = suspended;
        SubClassID = subClassID;
    }

    /**
     * Same as the previous constructor with hideResult appended.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String dbName, int gardID, int suspended, int subClassID, int hideResult) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        DbName = dbName;
        GardID = gardID;
        Suspended = suspended;
        SubClassID = subClassID;
        HideResult = hideResult;
    }


    /**
     * Although declared after several constructors, this is an ordinary instance field. Its
     * position does not limit which constructors may assign it, and those that don't leave it 0.
     */
    int Has_UnPaid_Fees;
    /**
     * Its last two parameters are hasUnPaidFees then regID. TravelSuspended is not taken and stays
     * 0.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String dbName, int gardID, int suspended, int subClassID, int hideResult, int hasUnPaidFees, String regID) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        DbName = dbName;
        GardID = gardID;
        Suspended = suspended;
        SubClassID = subClassID;
        HideResult = hideResult;
        Has_UnPaid_Fees = hasUnPaidFees;
        RegID = regID;
    }

    /**
     * The twelfth argument is travelSuspended; Has_UnPaid_Fees and RegID keep defaults.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String dbName, int gardID, int suspended, int subClassID, int hideResult, int travelSuspended) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        DbName = dbName;
        GardID = gardID;
        Suspended = suspended;
        SubClassID = subClassID;
        HideResult = hideResult;
        TravelSuspended = travelSuspended;
    }

    //HasUnPaidFees
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String dbName, int gardID, int suspended, int subClassID, int hideResult, int travelSuspended, int hasUnPaidFees) {
        // Differs from the other thirteen-argument constructor in ending with two ints,
        // travelSuspended then hasUnPaidFees, so a call ending in two ints resolves here and RegID
        // stays null.
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        DbName = dbName;
        GardID = gardID;
        Suspended = suspended;
        SubClassID = subClassID;
        HideResult = hideResult;
        TravelSuspended = travelSuspended;
        Has_UnPaid_Fees = hasUnPaidFees;
    }

    /**
     * Omits suspended, so Suspended is 0 here; gardID is passed before subClassID.
     */
    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String dbName, int gardID, int subClassID) {
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        DbName = dbName;
        GardID = gardID;
        SubClassID = subClassID;
    }

    public Student(int student_id, int org_ID, String student_name, String student_no, String class_txt, String subClass, String dbName, int gardID, int subClassID, String regID) {
        // Same as the previous constructor plus a trailing regID.
        this.student_id = student_id;
        this.org_ID = org_ID;
        this.student_name = student_name;
        this.student_no = student_no;
        this.class_txt = class_txt;
        SubClass = subClass;
        DbName = dbName;
        GardID = gardID;
        SubClassID = subClassID;
        RegID = regID;
    }

    public int getStudent_id() {
        return student_id;
    }

    public void setStudent_id(int student_id) {
        this.student_id = student_id;
    }

    public int getOrg_ID() {
        return org_ID;
    }

    public void setOrg_ID(int org_ID) {
        this.org_ID = org_ID;
    }

    public String getStudent_name() {
        return student_name;
    }

    public void setStudent_name(String student_name) {
        this.student_name = student_name;
    }

    public String getStudent_no() {
        return student_no;
    }

    public void setStudent_no(String student_no) {
        this.student_no = student_no;
    }

    public String getClass_txt() {
        return class_txt;
    }

    public void setClass_txt(String class_txt) {
        this.class_txt = class_txt;
    }

    public String getSubClass() {
        return SubClass;
    }

    public void setSubClass(String subClass) {
        SubClass = subClass;
    }

    public String getRegID() {
        return RegID;
    }

    public void setRegID(String regID) {
        RegID = regID;
    }

    public String getDbName() {
        return DbName;
    }

    public void setDbName(String dbName) {
        DbName = dbName;
    }

    public int getSubClassID() {
        return SubClassID;
    }

    public void setSubClassID(int subClassID) {
        SubClassID = subClassID;
    }

    public int getGardID() {
        return GardID;
    }

    public void setGardID(int gardID) {
        GardID = gardID;
    }

    public int getSuspended() {
        return Suspended;
    }

    public void setSuspended(int suspended) {
        Suspended = suspended;
    }

    /**
     * The accessor names drop the underscores of Has_UnPaid_Fees. The value is whatever a
     * constructor or setter last stored, or 0 if neither did.
     */
    public void setHasUnPaidFees(int hasUnPaidFees) {
        Has_UnPaid_Fees = hasUnPaidFees;
    }

    public int getHasUnPaidFees() {
        return Has_UnPaid_Fees;
    }
}
