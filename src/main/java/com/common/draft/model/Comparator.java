/*
 * Condition kinds FeadDao renders into HQL: equality or IN membership.
 */
package com.common.draft.model;

public enum Comparator {
    EQ,
    IN
}
