/*
 * One page of rows together with its page index, its size and the total row count of the
 * condition. The list is taken as List<T> through an unchecked cast and can be replaced through
 * setData; the other fields stay fixed.
 */
package com.common.draft.model;

import java.util.List;

/**
 * One page of rows, pages counted from 1, with the total count of the condition.
 */
public class FeadPageDo<T> {

    private List<T> mData;
    private final int mPageIndex;
    private final int mPageSize;
    private final long mRecordCount;

    public FeadPageDo(List<?> data, int pageIndex, int pageSize, long recordCount) {
        mData = (List<T>) data;
        mPageIndex = pageIndex;
        mPageSize = pageSize;
        mRecordCount = recordCount;
    }

    public List<T> getData() {
        return mData;
    }

    public void setData(List<T> data) {
        mData = data;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public long getRecordCount() {
        return mRecordCount;
    }
}
