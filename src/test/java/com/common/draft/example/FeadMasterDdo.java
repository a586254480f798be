package com.common.draft.example;

import com.common.draft.FeadBase;
import com.common.draft.model.DataType;
import com.common.draft.model.MasterData;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The example's master row, Integer-keyed: each master is a draft of its own, its category value
 * being its own key.
 */
@Entity
@Table(name = "example_master")
public class FeadMasterDdo implements FeadBase {

    public static final int CATEGORY_TYPE = 1;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    /** set by the library when read with publish status: 0 pending, 1 published */
    @Transient
    private int publishStatus;

    public FeadMasterDdo() {
    }

    public FeadMasterDdo(String name) {
        this.name = name;
    }

    @Override
    public DataType dataType() {
        return DataType.DRAFT_BUSINESS;
    }

    @Override
    public int categoryType() {
        return CATEGORY_TYPE;
    }

    @Override
    public long categoryValue() {
        return id == null ? 0L : id;
    }

    @Override
    public MasterData getMasterData() {
        return null;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPublishStatus() {
        return publishStatus;
    }
}
