/*
 * Holds a URL rating's category, score and risk, which default to 0, 100 and 0. UrlCheckResult
 * builds on it.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

public class UrlScore {
    public int category = 0;
    public int score = 100;
    public int risk = 0;

    public UrlScore() {
    }

    public UrlScore(int category, int score, int risk) {
        setValues(category, score, risk);
    }

    public UrlScore(UrlScore source) {
        copyFrom(source);
    }

    public void setValues(int category, int score, int risk) {
        this.category = category;
        this.score = score;
        this.risk = risk;
    }

    /**
     * A null source leaves the current values untouched, so new UrlScore(null) keeps the defaults.
     */
    public void copyFrom(UrlScore source) {
        if (source != null) {
            setValues(source.category, source.score, source.risk);
        }
    }

    /**
     * Both category and score must be non-zero. The defaults fail this test because category
     * starts at 0.
     */
    public boolean isScored() {
        return (category != 0 && score != 0);
    }

    public boolean isScore71() {
        return 71 == score;
    }

    public boolean isCategory95() {
        return 95 == category;
    }

    @Override
    public String toString() {
        return "category: " + category + ", score: " + score + ", risk: " + risk;
    }
}
