/*
 * Plain data holder for one payment part. It keeps the part's date and value as strings, and the
 * paid, remaining and total amounts as doubles, with a getter and setter for each.
 */
package com.mibeto.it.myschool;

public class AllPart {
    String part_date, part_value;
    double part_sum;
    double part_remain ,payed_value ;
    static String ErrorCode ="CE00";
    static final String TAG = "AllPart";

    /**
     * The argument order differs from the field order: paid amount, then remaining, then sum.
     * Callers must pass them in this order.
     */
    public AllPart(String part_date, String part_value,double payed_value, double part_remain, double part_sum) {
        this.part_date = part_date;
        this.part_value = part_value;
        this.payed_value = payed_value;
        this.part_remain = part_remain;
        this.part_sum = part_sum;

    }

    public String getPart_date() {
        return part_date;
    }

    public void setPart_date(String part_date) {
        this.part_date = part_date;
    }

    public String getPart_value() {
        return part_value;
    }

    public void setPart_value(String part_value) {
        this.part_value = part_value;
    }

    public double getPart_sum() {
        return part_sum;
    }

    public void setPart_sum(double part_sum) {
        this.part_sum = part_sum;
    }

    public double getPart_remain() {
        return part_remain;
    }

    public void setPart_remain(double part_remain) {
        this.part_remain = part_remain;
    }

    public double getPayed_value() {
        return payed_value;
    }

    public void setPayed_value(double payed_value) {
        this.payed_value = payed_value;
    }
}
