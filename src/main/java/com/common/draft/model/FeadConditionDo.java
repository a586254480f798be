/*
 * A query on one mapped class, held as an ordered list of conditions that FeadDao turns into HQL
 * joined by AND. addAnd appends and returns this, so calls chain on one growing object.
 */
package com.common.draft.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on one mapped class: its conditions are joined by AND.
 */
public class FeadConditionDo {

    private final Class<?> mClassType;
    private final List<Condition> mConditions = new ArrayList<>();

    public FeadConditionDo(Class<?> classType) {
        mClassType = classType;
    }

    public Class<?> getClassType() {
        return mClassType;
    }

    /**
     * The field itself is returned, so changes the caller makes to the list change the query.
     */
    public List<Condition> getConditions() {
        return mConditions;
    }

    /**
     * The value of IN is a collection.
     */
    public FeadConditionDo addAnd(Comparator comparator, String property, Object value) {
        // The position in the list sets the parameter name, p0 for the first condition, p1 for the
        // next, and so on.
        mConditions.add(new Condition(comparator, property, value));
        return this;
    }

    public static final class Condition {

        private final Comparator mComparator;
        private final String mProperty;
        private final Object mValue;

        private Condition(Comparator comparator, String property, Object value) {
            mComparator = comparator;
            mProperty = property;
            mValue = value;
        }

        public Comparator getComparator() {
            return mComparator;
        }

        public String getProperty() {
            return mProperty;
        }

        public Object getValue() {
            return mValue;
        }
    }
}
