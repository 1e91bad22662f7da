/*
 * Tallies the answers given on a single calendar day: the constructor sets the day, each answer is
 * counted through log, and matchesDate tells callers whether a date belongs to this summary.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import java.util.Date;

public class QuestionHistorySummary {

    private Date myDate;
    private int numberAttempted;
    private int numberCorrect;
    private int numberIncorrect;

    public QuestionHistorySummary(Date d) {
        this.myDate = d;
        this.numberAttempted =0;
        this.numberCorrect = 0;
        this.numberIncorrect = 0;
    }

    /**
     * Each call adds one to the attempted count and one to exactly one of the correct or incorrect
     * counts, so attempted stays their sum unless the setters change them.
     */
    public void log(boolean correct) {
        this.numberAttempted++;
        if (correct) {
            this.numberCorrect++;
        } else {
            this.numberIncorrect++;
        }
    }

    public Date getMyDate() {
        return myDate;
    }

    public int getNumberAttempted() {
        return numberAttempted;
    }

    public int getNumberCorrect() {
        return numberCorrect;
    }

    public int getNumberIncorrect() {
        return numberIncorrect;
    }

    /**
     * Compares only year, month and day, so times on the same day match; a null on either side
     * gives false.
     */
    public boolean matchesDate(Date d) {
        return (d != null && this.myDate != null &&
                d.getYear() == this.myDate.getYear()
                && d.getMonth() == this.myDate.getMonth()
                && d.getDate() == this.myDate.getDate());
    }

    /**
     * Day comes first with no year or zero padding, so 5 March shows as "5/3".
     */
    public String getDateForDisplay(Context context) {
        // Date.getMonth() is zero-based
        return myDate.getDate() + "/" + (myDate.getMonth() + 1);
    }

    public void setNumberAttempted(int numberAttempted) {
        this.numberAttempted = numberAttempted;
    }

    public void setNumberCorrect(int numberCorrect) {
        this.numberCorrect = numberCorrect;
    }

    public void setNumberIncorrect(int numberIncorrect) {
        this.numberIncorrect = numberIncorrect;
    }

}
