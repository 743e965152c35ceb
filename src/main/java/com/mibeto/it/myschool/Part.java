/*
 * Plain data holder for one record tied to a student id, with its date and value kept as strings
 * and an int paid field, each exposed through a getter and setter.
 */
package com.mibeto.it.myschool;

public class Part {

    int std_id;
    String part_date;
    String part_value;
    int paid;

    /**
     * Stores the four arguments as given, without checks, so nulls and any paid number are kept.
     */
    public Part(int std_id, String part_date, String part_value, int paid) {
        this.std_id = std_id;
        this.part_date = part_date;
        this.part_value = part_value;
        this.paid = paid;
    }

    public int getStd_id() {
        return std_id;
    }

    public void setStd_id(int std_id) {
        this.std_id = std_id;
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

    public int getPaid() {
        return paid;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }
}
