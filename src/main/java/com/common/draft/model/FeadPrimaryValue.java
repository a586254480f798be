package com.common.draft.model;

/**
 * A pending change: the row key and the CurdType ordinal of its log.
 */
public class FeadPrimaryValue {

    private final long mPrimaryValue;
    private final int mCurdType;

    public FeadPrimaryValue(long primaryValue, int curdType) {
        mPrimaryValue = primaryValue;
        mCurdType = curdType;
    }

    public long getPrimaryValue() {
        return mPrimaryValue;
    }

    public int getCurdType() {
        return mCurdType;
    }
}
