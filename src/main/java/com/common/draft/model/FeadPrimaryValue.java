package com.common.draft.model;

/**
 * A pending change: the row key and the CurdType ordinal of its log.
 */
public class FeadPrimaryValue {

    private final int mPrimaryValue;
    private final int mCurdType;

    public FeadPrimaryValue(int primaryValue, int curdType) {
        mPrimaryValue = primaryValue;
        mCurdType = curdType;
    }

    public int getPrimaryValue() {
        return mPrimaryValue;
    }

    public int getCurdType() {
        return mCurdType;
    }
}
