/*
 * Holds a suggestion type as an id and a display name, with a separate suspended value; the
 * constructor sets only the id and name, so suspended stays 0 until setSuspended is called.
 */
package com.mibeto.it.myschool.ui.complaint_suggestions;

public class SuggestCat {
    private long suggestTypeId;
    /**
     * Public, so callers may read or write it directly as well as through the getter and setter.
     */
    public String suggestTypeName;
    private long suspended;

    static final String TAG = "SuggestCat";
    static String ErrorCode = "CE00";

    public SuggestCat(long suggestTypeId, String suggestTypeName) {
        this.suggestTypeId = suggestTypeId;
        this.suggestTypeName = suggestTypeName;
    }

    public long getSuggestTypeId() {
        return suggestTypeId;
    }

    public void setSuggestTypeId(long suggestTypeId) {
        this.suggestTypeId = suggestTypeId;
    }

    public String getSuggestTypeName() {
        return suggestTypeName;
    }

    public void setSuggestTypeName(String suggestTypeName) {
        this.suggestTypeName = suggestTypeName;
    }

    public long getSuspended() {
        return suspended;
    }

    public void setSuspended(long suspended) {
        this.suspended = suspended;
    }

}
