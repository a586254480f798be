package com.common.draft.model;

/**
 * One draft: the category type and value its logs are recorded under.
 */
public class FeadCategory {

    private final int mType;
    private final long mValue;

    public FeadCategory(int type, long value) {
        mType = type;
        mValue = value;
    }

    public int getType() {
        return mType;
    }

    public long getValue() {
        return mValue;
    }
}
