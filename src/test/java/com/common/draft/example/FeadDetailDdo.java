/*
 * A detail entity for the example_detail table that reports itself as draft business data filed
 * under its master's draft. Its category type is the master's constant and its category value is
 * the master's id, so all details of one master share that master's draft. It names that master
 * through a MasterData built from the master class and id.
 */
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
 * The example's detail row, Long-keyed: it belongs to the draft of its master.
 */
@Entity
@Table(name = "example_detail")
public class FeadDetailDdo implements FeadBase {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Held as an int while the master key is an Integer; it feeds both categoryValue and
     * getMasterData.
     */
    private int masterId;

    private String name;

    /** set by the library when read with publish status: 0 pending, 1 published */
    @Transient
    private int publishStatus;

    public FeadDetailDdo() {
    }

    public FeadDetailDdo(int masterId, String name) {
        this.masterId = masterId;
        this.name = name;
    }

    @Override
    public DataType dataType() {
        return DataType.DRAFT_BUSINESS;
    }

    @Override
    public int categoryType() {
        return FeadMasterDdo.CATEGORY_TYPE;
    }

    @Override
    public long categoryValue() {
        // The int widens to long, so a detail of master 7 yields category value 7, the same value
        // the master gives for itself.
        return masterId;
    }

    @Override
    public MasterData getMasterData() {
        return new MasterData(FeadMasterDdo.class, masterId);
    }

    public Long getId() {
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
