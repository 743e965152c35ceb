/*
 * Holds one complaint or suggestion record and implements Parcelable so it can travel inside an
 * Intent. The adapter sends it under the extra "suggest". Numeric fields are longs that default to
 * 0, and string fields default to null. The two full constructors differ only in whether
 * localSuggestId is set. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package com.mibeto.it.myschool.ui.complaint_suggestions;

import android.os.Parcel;
import android.os.Parcelable;

public class ComplaintModel implements Parcelable {

    static final String TAG = "ComplaintModel";
    static String ERROR_CODE = "EC00";

    /**
     * The adapter uses these two ids differently. It shows suggestId in a row's date text and
     * picks the tick icon by whether it is above zero, while a row tap sends localSuggestId under
     * the extra key "suggestId".
     */
    private long localSuggestId = 0;
    private long suggestId = 0;
    private long yearId = 0;
    /**
     * In the adapter, suggestCat 1 or 2 selects the title string resource, and suggestTypeId 1 to
     * 5 selects the type label. Other values leave the title unset or the label empty.
     */
    private long suggestCat = 0;
    private long suggestTypeId = 0;
    private String suggestDate;
    private String regId;
    private long subjectId = 0;
    private String suggestText;
    /**
     * The adapter hides the reply icon when replyed is 0. With replyed 1 and replyView 0 it uses
     * ic_baseline_comment; every other combination uses ic_baseline_comment_24.
     */
    private long replyed = 0;
    private String replyText;
    private long replyView = 0;
    /**
     * These flags are stored as longs rather than booleans. Their getters, isDeleted() and
     * isSync(), also return long, so callers compare against numbers.
     */
    private long isDeleted = 0;
    private long isSync = 0;

    public ComplaintModel() {
    }

    /**
     * This constructor leaves localSuggestId at its default of 0.
     */
    public ComplaintModel(long suggestId, long yearId, long suggestCat, long suggestTypeId, String suggestDate, String regId, long subjectId, String suggestText, long replyed, String replyText, long replyView, long isDeleted, long isSync) {
        this.suggestId = suggestId;
        this.yearId = yearId;
        this.suggestCat = suggestCat;
        this.suggestTypeId = suggestTypeId;
        this.suggestDate = suggestDate;
        this.regId = regId;
        this.subjectId = subjectId;
        this.suggestText = suggestText;
        this.replyed = replyed;
        this.replyText = replyText;
        this.replyView = replyView;
        this.isDeleted = isDeleted;
        this.isSync = isSync;
    }

    public ComplaintModel(long localSuggestId, long suggestId, long yearId, long suggestCat, long suggestTypeId, String suggestDate, String regId, long subjectId, String suggestText, long replyed, String replyText, long replyView, long isDeleted, long isSync) {
        this.localSuggestId = localSuggestId;
        this.suggestId = suggestId;
        this.yearId = yearId;
        this.suggestCat = suggestCat;
        this.suggestTypeId = suggestTypeId;
        this.suggestDate = suggestDate;
        this.regId = regId;
        this.subjectId = subjectId;
        this.suggestText = suggestText;
        this.replyed = replyed;
        this.replyText = replyText;
        this.replyView = replyView;
        this.isDeleted = isDeleted;
        this.isSync = isSync;
    }

    /**
     * Every read must match writeToParcel in both order and type. Swapping two long reads, such as
     * yearId and suggestCat, would not fail; it would silently exchange the two values. readString
     * returns null wherever a null string was written.
     */
    protected ComplaintModel(Parcel in) {
        localSuggestId = in.readLong();
        suggestId = in.readLong();
        yearId = in.readLong();
        suggestCat = in.readLong();
        suggestTypeId = in.readLong();
        suggestDate = in.readString();
        regId = in.readString();
        subjectId = in.readLong();
        suggestText = in.readString();
        replyed = in.readLong();
        replyText = in.readString();
        replyView = in.readLong();
        isDeleted = in.readLong();
        isSync = in.readLong();
    }

    /**
     * Android's Parcelable mechanism uses this CREATOR to rebuild the object, for example when the
     * receiving screen reads the "suggest" extra. newArray supplies typed arrays for parcelled
     * arrays of this class.
     */
    public static final Creator<ComplaintModel> CREATOR = new Creator<ComplaintModel>() {
        @Override
        public ComplaintModel createFromParcel(Parcel in) {
            return new ComplaintModel(in);
        }

        @Override
        public ComplaintModel[] newArray(int size) {
            return new ComplaintModel[size];
        }
    };

    public long getLocalSuggestId() {
        return localSuggestId;
    }

    public void setLocalSuggestId(long localSuggestId) {
        this.localSuggestId = localSuggestId;
    }

    public long getSuggestId() {
        return suggestId;
    }

    public void setSuggestId(long suggestId) {
        this.suggestId = suggestId;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getSuggestCat() {
        return suggestCat;
    }

    public void setSuggestCat(long suggestCat) {
        this.suggestCat = suggestCat;
    }

    public long getSuggestTypeId() {
        return suggestTypeId;
    }

    public void setSuggestTypeId(long suggestTypeId) {
        this.suggestTypeId = suggestTypeId;
    }

    public String getSuggestDate() {
        return suggestDate;
    }

    public void setSuggestDate(String suggestDate) {
        this.suggestDate = suggestDate;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(long subjectId) {
        this.subjectId = subjectId;
    }

    public String getSuggestText() {
        return suggestText;
    }

    public void setSuggestText(String suggestText) {
        this.suggestText = suggestText;
    }

    public long getReplyed() {
        return replyed;
    }

    public void setReplyed(long replyed) {
        this.replyed = replyed;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public long getReplyView() {
        return replyView;
    }

    public void setReplyView(long replyView) {
        this.replyView = replyView;
    }

    public long isDeleted() {
        return isDeleted;
    }

    public void setDeleted(long deleted) {
        isDeleted = deleted;
    }

    public long isSync() {
        return isSync;
    }

    public void setSync(long sync) {
        isSync = sync;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the record holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fourteen values are written here: ten longs and four strings. The Parcel constructor
        // reads them back in this same sequence, so adding a field means changing both places in
        // the same position.
        dest.writeLong(localSuggestId);
        dest.writeLong(suggestId);
        dest.writeLong(yearId);
        dest.writeLong(suggestCat);
        dest.writeLong(suggestTypeId);
        dest.writeString(suggestDate);
        dest.writeString(regId);
        dest.writeLong(subjectId);
        dest.writeString(suggestText);
        dest.writeLong(replyed);
        dest.writeString(replyText);
        dest.writeLong(replyView);
        dest.writeLong(isDeleted);
        dest.writeLong(isSync);
    }
}
