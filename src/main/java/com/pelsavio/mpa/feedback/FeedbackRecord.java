/*
 * An immutable value for one FeebackData row, keeping the DataType both as its stored int ordinal
 * and as the enum. The constructor taking an int is the one FeedbackDb uses when reading rows, and
 * it maps an unknown ordinal to a null dataType. The enum constructors are the ones used for new
 * cache entries, and they set retryNum to -1.
 */
package com.pelsavio.mpa.feedback;

import com.pelsavio.mpa.feedback.FeedbackManager.DataType;

public class FeedbackRecord {
    private final String token;
    private final int type;
    private final DataType dataType;
    private final String fileName;
    private final int retryNum;
    private final String extra;

    /**
     * Used for Text submissions: extra is empty, so the text itself is not kept in the record.
     */
    FeedbackRecord(String token, String fileName) {
        this(token, fileName, DataType.Text, "");
    }

    FeedbackRecord(String token, String fileName, int retryNum, int type, String extra) {
        this.token = token;
        this.fileName = fileName;
        this.retryNum = retryNum;
        this.extra = extra;
        this.type = type;
        this.dataType = this.toDataType(this.type);
    }

    FeedbackRecord(String token, String fileName, DataType type, String extra) {
        this.token = token;
        this.fileName = fileName;
        // The -1 exists only in memory; FeedbackDb.insert does not write retry_num, so the stored
        // row gets the schema default of 2.
        retryNum = -1;
        this.extra = extra;
        this.type = type.ordinal();
        this.dataType = type;
    }

    /**
     * Compares against ordinals, so it follows the enum's declaration order; any other value, such
     * as 5, yields null.
     */
    private DataType toDataType(int type) {
        if (type == DataType.Text.ordinal()) {
            return DataType.Text;
        }
        if (type == DataType.File.ordinal()) {
            return DataType.File;
        }
        if (type == DataType.Folder.ordinal()) {
            return DataType.Folder;
        }
        return null;
    }

    public String getToken() {
        return this.token;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getRetryNum() {
        return this.retryNum;
    }

    public String getExtra() {
        return this.extra;
    }

    public int getType() {
        return this.type;
    }

    public DataType getDataType() {
        return this.dataType;
    }
}
