/*
 * Declares the draft layer: writing and deleting the caller's entities, reading them by condition
 * or key, listing the pending ADD, UPDATE and DELETE changes of a draft, and publishing or
 * clearing a draft. A FeadCategory names a draft by its category type and value. Calls on one
 * class take that class together with the draft. All calls share the current session returned by
 * getSession(), so the caller begins a transaction on it first, as the tests do.
 */
package com.common.draft;

import com.common.draft.model.CurdType;
import com.common.draft.model.FeadCategory;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.FeadPrimaryValue;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The draft layer over the caller's Hibernate SessionFactory. Every call runs in the session's
 * current transaction, which the caller owns.
 */
public interface FeadData {

    SessionFactory getSessionFactory();

    Session getSession();

    void update(FeadBase draftData);

    <T> int update(List<T> draftDataList);

    void delete(FeadBase draftData);

    void deleteById(Class classType, long id);

    int deleteAll(Class classType, List<Long> ids);

    <T> int deleteAll(List<T> datas);

    int delete(FeadConditionDo draftConditionDo);

    <T> List<T> query(FeadConditionDo draftConditionDo);

    <T> List<T> queryWithDataPublishStatus(boolean needSetPublishStatus, FeadConditionDo draftConditionDo);

    /**
     * Pages are counted from 1.
     */
    <T> FeadPageDo<T> query(FeadConditionDo draftConditionDo, int pageSize, int pageIndex);

    <T> T querySingle(FeadConditionDo feadConditionDo);

    <T> T queryById(long id, Class zClass);

    long count(FeadConditionDo feadConditionDo);

    <T> List<T> queryAdd(Class classType, FeadCategory feadCategory);

    <T> List<T> queryUpdate(Class classType, FeadCategory feadCategory);

    List<Long> queryDelete(Class classType, FeadCategory feadCategory);

    List<Long> queryAddIds(Class classType, FeadCategory feadCategory);

    List<Long> queryUpdateIds(Class classType, FeadCategory feadCategory);

    /**
     * The paged form counts pages from 1 and reports the total number of changes. In the tests,
     * page 2 of size 2 over 3 changes holds 1 row with a total of 3.
     */
    FeadPageDo queryModifyIds(Class classType, FeadCategory feadCategory, int pageId, int pageSize);

    List<FeadPrimaryValue> queryModifyIds(Class classType, FeadCategory feadCategory);

    long feadRecordCount(FeadCategory feadCategory, Class classType);

    long feadRecordCount(FeadCategory feadCategory);

    /**
     * The tests show that the logs of the excluded classes' tables stay and the other logs of the
     * draft are removed.
     */
    void clearEditRecord(FeadCategory feadCategory, Class... excludeClass);

    void releaseSuccess(FeadCategory feadCategory, Class classType);

    void releaseSuccess(FeadCategory feadCategory);

    <T> void rollbackData(List<T> datas, CurdType curdType);
}
