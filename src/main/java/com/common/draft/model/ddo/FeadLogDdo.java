/*
 * One row of table fead_log for each pending change, found by tableName and primaryValue and
 * grouped into a draft by categoryType and categoryValue. The id is generated by the database on
 * insert, so it stays null until the row is saved.
 */
package com.common.draft.model.ddo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The draft log: one pending change of one row, until its draft is published or cleared. The
 * caller's SessionFactory must map this class.
 */
@Entity
@Table(name = "fead_log")
public class FeadLogDdo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The tests see 0 on a new log and 1 after an added master is updated again in the same draft,
     * so the log is reused rather than duplicated.
     */
    private long version;

    private int categoryType;

    private long categoryValue;

    private String tableName;

    /** CurdType ordinal */
    private int curdType;

    /**
     * The key of the changed row; the tests store keys beyond the int range, such as 3000000000.
     */
    private long primaryValue;

    public Long getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public long getCategoryValue() {
        return categoryValue;
    }

    public void setCategoryValue(long categoryValue) {
        this.categoryValue = categoryValue;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getCurdType() {
        return curdType;
    }

    public void setCurdType(int curdType) {
        this.curdType = curdType;
    }

    public long getPrimaryValue() {
        return primaryValue;
    }

    public void setPrimaryValue(long primaryValue) {
        this.primaryValue = primaryValue;
    }
}
