package com.common.draft.model;

public enum DataType {
    /** written with no draft log */
    BUSINESS,
    /** every change is recorded in the draft log */
    DRAFT_BUSINESS
}
