package com.common.draft;

import com.common.draft.model.DataType;
import com.common.draft.model.MasterData;

import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads how the caller's SessionFactory maps a class, and the draft settings of a FeadBase class
 * from a new instance of it.
 */
public class FeadTableManager {

    @Autowired
    private SessionFactory mSessionFactory;

    /**
     * The mapped table, or null for a class the SessionFactory does not map.
     */
    public String getMappingTableName(Class classType) {
        try {
            return ((AbstractEntityPersister) mSessionFactory.getClassMetadata(classType)).getTableName();
        } catch (MappingException e) {
            return null;
        }
    }

    public String getMappingPrimaryKey(Class classType) {
        return mSessionFactory.getClassMetadata(classType).getIdentifierPropertyName();
    }

    public DataType getClassDataType(Class classType) {
        FeadBase feadBase = newFeadBase(classType);
        return feadBase == null ? null : feadBase.dataType();
    }

    public Integer getCategoryType(Class classType) {
        FeadBase feadBase = newFeadBase(classType);
        return feadBase == null ? null : feadBase.categoryType();
    }

    public MasterData getMasterDataByClassType(Class classType) {
        FeadBase feadBase = newFeadBase(classType);
        return feadBase == null ? null : feadBase.getMasterData();
    }

    private FeadBase newFeadBase(Class classType) {
        if (!FeadBase.class.isAssignableFrom(classType)) {
            return null;
        }
        return (FeadBase) BeanUtils.instantiateClass(classType);
    }
}
