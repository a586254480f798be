package com.common.draft.model;

/**
 * The ordinal is stored in the draft log, so the order must not change.
 */
public enum CurdType {
    ADD,
    UPDATE,
    DELETE
}
