/*
 * Keeps a draft change log alongside ordinary persistence: entities whose class maps to
 * DataType.DRAFT_BUSINESS have their writes through the update and delete methods recorded as log
 * rows keyed by mapped table name and primary value, while other types go straight to the DAO. The
 * table manager supplies each class's table name, primary key field, data type, category type and
 * master-data link, and getPrimaryValue reads the key by reflection, treating zero as absent.
 * Single-item writes fold each operation into one log row, batch writes go through
 * saveDraftLogByCurdTypeAndPrimaryValues, and a change to a child that names a master also bumps
 * or creates an UPDATE log for that master. Queries can stamp a publishStatus field from the logs,
 * and the release and clear methods drop a category's logs.
 */
package com.common.draft;

import com.common.draft.config.FeadBeanConfig;
import com.common.draft.dao.FeadDao;
import com.common.draft.model.Comparator;
import com.common.draft.model.CurdType;
import com.common.draft.model.DataType;
import com.common.draft.model.FeadCategory;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.FeadPrimaryValue;
import com.common.draft.model.MasterData;
import com.common.draft.model.ddo.FeadLogDdo;
import com.common.draft.utils.FeadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public final class FeadDataImpl implements FeadData {

    private static final Logger logger = LogManager.getLogger(FeadDataImpl.class);

    /**
     * Performs every row read and write, including the draft log reads, inserts, updates and
     * deletes.
     */
    @Autowired
    private FeadDao mFeadDao;

    /**
     * Source of per-class metadata: mapped table name, primary key field name, DataType, category
     * type and MasterData link.
     */
    @Autowired
    private FeadTableManager mTableManager;

    @Autowired
    FeadBeanConfig config;

    @Override
    public SessionFactory getSessionFactory() {
        return mFeadDao.getSessionFactory();
    }

    @Override
    public Session getSession() {
        return mFeadDao.getSession();
    }

    /**
     * Writes one entity and its log, then refreshes the draft log of its master record, if any.
     */
    @Override
    public void update(FeadBase draftData) {
        updateData(draftData, true);
    }

    /**
     * Used for a master record touched by a child change: an existing log only gets its version
     * bumped, whatever its curd type, and a missing one is created as UPDATE. Non-draft data and
     * data without a key are ignored.
     */
    private void updateDraftLogByEditData(FeadBase draftData) {
        if (draftData == null) {
            logger.error("update draftLog param null. no draftData");
            return;
        }
        if (draftData.dataType() != DataType.DRAFT_BUSINESS) {
            return;
        }
        final Long primaryValue = getPrimaryValue(draftData);
        if (primaryValue == null) {
            return;
        }
        String tableName = mTableManager.getMappingTableName(draftData.getClass());
        FeadLogDdo draftLogDdo = mFeadDao.queryDraftLog(tableName, primaryValue);
        if (draftLogDdo != null) {
            draftLogDdo.setVersion(draftLogDdo.getVersion() + 1);
            mFeadDao.updateDraftLog(draftLogDdo);
        } else {
            FeadLogDdo feadLogDdo = genDraftLog(draftData.categoryType(),
                    draftData.categoryValue(),
                    primaryValue,
                    tableName,
                    CurdType.UPDATE);
            mFeadDao.updateDraftLog(feadLogDdo);
        }

    }

    /**
     * Non-draft data is written directly. Draft data with a key gets its log bumped or created as
     * UPDATE before the row is written; draft data without a key is written first and then logged
     * as ADD under the key the write produced. Passing true also refreshes the master's log.
     */
    private void updateData(FeadBase draftData, boolean needUpdateMasterDraftLog) {
        if (draftData == null) {
            logger.error("update draftData param is null");
            throw new IllegalArgumentException("update draftData param is null");
        }
        if (draftData.dataType() != DataType.DRAFT_BUSINESS) {
            mFeadDao.update(draftData);
            return;
        }

        String tableName = mTableManager.getMappingTableName(draftData.getClass());
        Long primaryValue = getPrimaryValue(draftData);
        if (primaryValue != null) {
            FeadLogDdo draftLogDdo = mFeadDao.queryDraftLog(tableName, primaryValue);
            if (draftLogDdo != null) {
                // A row whose log already says DELETE cannot be updated again within the same
                // draft.
                if (draftLogDdo.getCurdType() == CurdType.DELETE.ordinal()) {
                    throw new FeadException("[FeadData->update] draft log curd type error");
                }
                // The curd type is left as is, so a row added in this draft stays ADD however
                // often it is edited later.
                draftLogDdo.setVersion(draftLogDdo.getVersion() + 1);
                mFeadDao.updateDraftLog(draftLogDdo);
            } else {
                FeadLogDdo feadLogDdo = genDraftLog(draftData.categoryType(),
                        draftData.categoryValue(),
                        primaryValue,
                        tableName,
                        CurdType.UPDATE);
                mFeadDao.updateDraftLog(feadLogDdo);
            }
            mFeadDao.update(draftData);
        } else {
            // The key is read again after the write; if it is still null or zero the method throws
            // rather than log a row it cannot identify.
            mFeadDao.update(draftData);
            primaryValue = getPrimaryValue(draftData);
            if (primaryValue == null) {
                throw new FeadException("[FeadData->update] draft log read primaryValue error");
            }
            long categoryValue = draftData.categoryValue();
            // A zero category falls back to the row's own new key, e.g. a new record saved with
            // key 42 and category value 0 is logged under category value 42.
            if (categoryValue == 0L) {
                categoryValue = primaryValue;
            }
            mFeadDao.updateDraftLog(genDraftLog(draftData.categoryType(),
                    categoryValue,
                    primaryValue,
                    tableName,
                    CurdType.ADD));
        }

        if (needUpdateMasterDraftLog) {
            updateMasterDraftLogByCurrent(draftData);
        }
    }

    /**
     * Only acts when the child names a master class and a positive master id; the master is loaded
     * by id, and updateDraftLogByEditData then logs it only if that master is itself draft data
     * with a key.
     */
    private void updateMasterDraftLogByCurrent(FeadBase draftData) {
        // master data, has change update master
        final MasterData masterData = draftData.getMasterData();
        if (masterData == null
                || masterData.getMasterClass() == null
                || masterData.getMasterId() <= 0L) {
            return;
        }

        final FeadBase dbMasterData = queryByIdBase(masterData.getMasterId(), masterData.getMasterClass());
        if (dbMasterData != null) {
            updateDraftLogByEditData(dbMasterData);
        }
    }

    /**
     * Groups the list by runtime class and handles each group in one batch; the returned count is
     * the sum of the group sizes, i.e. the number of items passed in, not a count of rows the DAO
     * changed. Group order follows the HashMap and is unspecified.
     */
    @Override
    public <T> int update(List<T> draftDataList) {
        if (CollectionUtils.isEmpty(draftDataList)) {
            logger.error("update draftData param is null");
            return 0;
        }

        Map<Class, List<T>> clz2DataMap = new HashMap<>();
        draftDataList.forEach(e -> {
            if (!clz2DataMap.containsKey(e.getClass())) {
                clz2DataMap.put(e.getClass(), new ArrayList<T>());
            }
            clz2DataMap.get(e.getClass()).add(e);
        });

        int size = 0;
        for (Map.Entry<Class, List<T>> entry : clz2DataMap.entrySet()) {
            size += updateDatasByClassType(entry.getKey(), entry.getValue());
        }
        return size;
    }

    /**
     * For draft classes, items with a positive key are treated as updates and the rest as inserts;
     * each set is written in one DAO call and then logged in one batch, and distinct master ids
     * are logged as UPDATE afterwards. Non-draft or unmapped classes are written directly.
     */
    private <T> int updateDatasByClassType(Class classType, List<T> draftDataList) {

        DataType dataType = mTableManager.getClassDataType(classType);
        if (dataType == null || dataType != DataType.DRAFT_BUSINESS) {
            mFeadDao.update(draftDataList);
            return draftDataList.size();
        }

        List<Long> masterDataPrimaryValues = new ArrayList<>();
        final MasterData masterData = mTableManager.getMasterDataByClassType(classType);

        List<FeadBase> addList = new ArrayList<>();
        List<FeadBase> updateList = new ArrayList<>();

        // AtomicLong only serves as a mutable holder the lambda can assign to.
        AtomicLong atomicCategoryValue = new AtomicLong();
        draftDataList.forEach(e -> {
            final Long primaryValue = getPrimaryValue(e);
            FeadBase draftData = (FeadBase) e;

            // The value is replaced while it is still zero, so it ends up as the first nonzero
            // category value in list order, e.g. categories 0, 7, 9 give 7, and every log from
            // this batch uses it.
            if (atomicCategoryValue.get() == 0) {
                atomicCategoryValue.set(draftData.categoryValue());
            }

            if (primaryValue != null && primaryValue > 0) {
                updateList.add(draftData);
            } else {
                addList.add(draftData);
            }

            if (masterData != null) {
                checkMasterData(draftData, masterDataPrimaryValues);
            }
        });

        // Inserts are written before their keys are read back, so the logged keys are the ones the
        // write produced.
        if (!CollectionUtils.isEmpty(addList)) {
            mFeadDao.update(addList);

            saveDraftLogByCurdTypeAndPrimaryValues(atomicCategoryValue.get(), CurdType.ADD, classType,
                    addList.stream().map(e -> getPrimaryValue(e)).collect(Collectors.toList()));
        }

        if (!CollectionUtils.isEmpty(updateList)) {
            mFeadDao.update(updateList);

            // 保存log 信息
            saveDraftLogByCurdTypeAndPrimaryValues(atomicCategoryValue.get(), CurdType.UPDATE, classType,
                    updateList.stream().map(e -> getPrimaryValue(e)).collect(Collectors.toList()));
        }

        // Master rows are logged as UPDATE with the batch's category value; the helper skips them
        // if the master class is not draft data.
        if (!CollectionUtils.isEmpty(masterDataPrimaryValues)) {
            saveDraftLogByCurdTypeAndPrimaryValues(atomicCategoryValue.get(), CurdType.UPDATE,
                    masterData.getMasterClass(),
                    masterDataPrimaryValues);
        }

        return draftDataList.size();
    }

    /**
     * Builds a fresh log at version 0. The curd type is stored as the enum ordinal, so reordering
     * CurdType constants would change how existing stored logs are read.
     */
    private FeadLogDdo genDraftLog(int categoryType, long categoryValue, long primaryValue, String tableName, CurdType curdType) {
        FeadLogDdo draftLogDdo = new FeadLogDdo();
        draftLogDdo.setVersion(0);
        draftLogDdo.setCategoryType(categoryType);
        draftLogDdo.setCategoryValue(categoryValue);
        draftLogDdo.setTableName(tableName);
        draftLogDdo.setCurdType(curdType.ordinal());
        draftLogDdo.setPrimaryValue(primaryValue);
        return draftLogDdo;
    }

    @Override
    public void delete(FeadBase draftData) {
        deleteData(draftData, true);
    }

    /**
     * Draft data has its log adjusted before the row is deleted, using the category and key still
     * on the entity; the master's log is refreshed afterwards when requested.
     */
    private void deleteData(FeadBase draftData, boolean needUpdateMasterDraftLog) {
        if (draftData == null) {
            logger.error("[DraftData->delete]delete draftData param is null");
            throw new IllegalArgumentException("delete draftData param is null");
        }
        if (draftData.dataType() == DataType.DRAFT_BUSINESS) {
            Long primaryValue = getPrimaryValue(draftData);
            deleteDraftLog(draftData.categoryType(),
                    draftData.categoryValue(),
                    draftData.getClass(),
                    primaryValue);
        }
        mFeadDao.delete(draftData);

        if (needUpdateMasterDraftLog) {
            // master data, has change update master
            updateMasterDraftLogByCurrent(draftData);
        }
    }

    /**
     * Loads the row first so delete can read its category and master link; an id that matches
     * nothing is a silent no-op.
     */
    @Override
    public void deleteById(Class classType, long id) {
        checkClassType(classType);
        String primaryKey = mTableManager.getMappingPrimaryKey(classType);
        FeadConditionDo draftConditionDo = new FeadConditionDo(classType);
        draftConditionDo.addAnd(Comparator.EQ, primaryKey, id);
        FeadBase data = mFeadDao.querySingle(draftConditionDo);
        if (data == null) {
            return;
        }
        delete(data);
    }

    /**
     * Deletes all given rows with one IN condition on the key, then logs per category value: a
     * DELETE batch for the rows and, when the class has a master mapping, an UPDATE batch for the
     * distinct master ids. E.g. keys 5 and 6 in category 10 and key 7 in category 11 give one
     * delete of (5, 6, 7) and DELETE logs [5, 6] under 10 and [7] under 11. Returns the DAO's
     * delete count.
     */
    private int deleteByPrimaryKeyAndDataList(Class classType, List<FeadBase> dbDataList) {
        if (CollectionUtils.isEmpty(dbDataList)) {
            return 0;
        }

        String primaryKey = mTableManager.getMappingPrimaryKey(classType);
        List<Long> primaryValues = new ArrayList<>(dbDataList.size());
        final MasterData masterData = mTableManager.getMasterDataByClassType(classType);

        Map<Long, List<Long>> categoryValue2DelDataPrimaryValueMap = new HashMap<>();
        Map<Long, List<Long>> categoryValue2MasterDataPrimaryValueMap = new HashMap<>();

        for (FeadBase data : dbDataList) {
            if (!categoryValue2DelDataPrimaryValueMap.containsKey(data.categoryValue())) {
                categoryValue2DelDataPrimaryValueMap.put(data.categoryValue(), new ArrayList<>());
            }
            long primaryValue = getPrimaryValue(data);
            primaryValues.add(primaryValue);
            categoryValue2DelDataPrimaryValueMap.get(data.categoryValue()).add(primaryValue);

            if (masterData != null) {
                // 如果有主数据, 需要更新主数据
                MasterData master = data.getMasterData();
                if (master != null
                        && master.getMasterClass() != null
                        && master.getMasterId() > 0L) {

                    if (!categoryValue2MasterDataPrimaryValueMap.containsKey(data.categoryValue())) {
                        categoryValue2MasterDataPrimaryValueMap.put(data.categoryValue(), new ArrayList<>());
                    }
                    // Keeps each master id once per category, so two children of master 3 produce
                    // a single UPDATE for 3.
                    if (!categoryValue2MasterDataPrimaryValueMap.get(data.categoryValue()).contains(master.getMasterId())) {
                        categoryValue2MasterDataPrimaryValueMap.get(data.categoryValue()).add(master.getMasterId());
                    }
                }
            }
        }

        FeadConditionDo conditionDo = new FeadConditionDo(classType).addAnd(Comparator.IN, primaryKey, primaryValues);
        int deleteCount = mFeadDao.deleteByCondition(conditionDo);
        // 保存log 信息
        for (Map.Entry<Long, List<Long>> entry : categoryValue2DelDataPrimaryValueMap.entrySet()) {
            saveDraftLogByCurdTypeAndPrimaryValues(entry.getKey(), CurdType.DELETE, classType, entry.getValue());
            // This map only gets entries when masterData is non-null, so masterData is set
            // whenever this branch runs.
            if (!CollectionUtils.isEmpty(categoryValue2MasterDataPrimaryValueMap.get(entry.getKey()))) {
                saveDraftLogByCurdTypeAndPrimaryValues(entry.getKey(),
                        CurdType.UPDATE,
                        masterData.getMasterClass(),
                        categoryValue2MasterDataPrimaryValueMap.get(entry.getKey()));
            }
        }
        return deleteCount;
    }

    /**
     * An empty or null id list logs an error and returns 0. Non-draft classes are deleted by
     * condition directly; draft classes are loaded first so each row's category and master can be
     * logged.
     */
    @Override
    public int deleteAll(Class classType, List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            logger.error("[DraftData->delete]delete draftData param is null");
            return 0;
        }
        checkClassType(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        String primaryKey = mTableManager.getMappingPrimaryKey(classType);
        FeadConditionDo conditionDo = new FeadConditionDo(classType).addAnd(Comparator.IN, primaryKey, ids);
        if (dataType == null || dataType != DataType.DRAFT_BUSINESS) {
            return mFeadDao.deleteByCondition(conditionDo);
        }
        final List<FeadBase> dataList = queryBase(false, conditionDo);
        if (CollectionUtils.isEmpty(dataList)) {
            return 0;
        }

        return deleteByPrimaryKeyAndDataList(classType, dataList);
    }

    /**
     * Merges a batch operation into existing logs for the given keys in the class's table.
     * Existing logs: DELETE removes an ADD log, since the row never existed outside the draft,
     * turns an UPDATE log into DELETE with version + 1, and leaves a DELETE log untouched; ADD or
     * UPDATE only bump the version. Keys without a log get a new one of the requested type.
     * Non-draft classes are skipped.
     */
    private void saveDraftLogByCurdTypeAndPrimaryValues(long categoryValue, CurdType curdType, Class classType, List<Long> primaryValues) {
        final DataType dataType = mTableManager.getClassDataType(classType);
        if (dataType == null || dataType != DataType.DRAFT_BUSINESS) {
            return;
        }
        Integer categoryType = mTableManager.getCategoryType(classType);
        String tableName = mTableManager.getMappingTableName(classType);
        FeadConditionDo draftDataCondition = new FeadConditionDo(FeadLogDdo.class)
                .addAnd(Comparator.IN, "primaryValue", primaryValues)
                .addAnd(Comparator.EQ, "tableName", tableName);

        List<FeadLogDdo> logs = queryBase(false, draftDataCondition);
        // If the log table holds more than one log for a key, the first one returned is kept.
        Map<Long, FeadLogDdo> primaryValue2LogDataMap = logs.stream()
                .collect(Collectors.toMap(FeadLogDdo::getPrimaryValue, log -> log, (k1, k2) -> k1));

        List<FeadLogDdo> deleteLogList = new ArrayList<>();
        List<FeadLogDdo> saveLogList = new ArrayList<>();

        // A key listed twice with an existing log is bumped twice and added to saveLogList twice;
        // without a log it gets two new logs.
        for (long primaryValue : primaryValues) {
            if (primaryValue2LogDataMap.containsKey(primaryValue)) {
                FeadLogDdo dbLog = primaryValue2LogDataMap.get(primaryValue);
                if (curdType == CurdType.DELETE) {
                    if (dbLog.getCurdType() == CurdType.ADD.ordinal()) {
                        deleteLogList.add(dbLog);
                    } else if (dbLog.getCurdType() == CurdType.UPDATE.ordinal()) {
                        dbLog.setCurdType(CurdType.DELETE.ordinal());
                        dbLog.setVersion(dbLog.getVersion() + 1);
                        saveLogList.add(dbLog);
                    }
                } else {
                    dbLog.setVersion(dbLog.getVersion() + 1);
                    saveLogList.add(dbLog);
                }
            } else {
                // Any curd type other than DELETE or UPDATE is logged as ADD.
                if (curdType == CurdType.DELETE) {
                    saveLogList.add(genDraftLog(categoryType, categoryValue, primaryValue, tableName, CurdType.DELETE));
                } else if (curdType == CurdType.UPDATE) {
                    saveLogList.add(genDraftLog(categoryType, categoryValue, primaryValue, tableName, CurdType.UPDATE));
                } else {
                    saveLogList.add(genDraftLog(categoryType, categoryValue, primaryValue, tableName, CurdType.ADD));
                }
            }
        }
        // Obsolete ADD logs are removed before the changed and new logs are written.
        if (!CollectionUtils.isEmpty(deleteLogList)) {
            mFeadDao.delete(deleteLogList);
        }
        if (!CollectionUtils.isEmpty(saveLogList)) {
            mFeadDao.update(saveLogList);
        }
    }


    /**
     * Collects the master id once, and only when the entity names a master class and a positive
     * id; contains makes this a linear scan per item.
     */
    private void checkMasterData(FeadBase draftData, List<Long> masterPrimaryValues) {
        final MasterData masterData = draftData.getMasterData();
        if (masterData == null
                || masterData.getMasterClass() == null
                || masterData.getMasterId() <= 0L) {
            return;
        }
        if (!masterPrimaryValues.contains(masterData.getMasterId())) {
            masterPrimaryValues.add(masterData.getMasterId());
        }

    }

    /**
     * 所有数据按第一条数据的类型处理
     */
    @Override
    public <T> int deleteAll(List<T> datas) {
        if (CollectionUtils.isEmpty(datas)) {
            logger.error("[DraftData->delete]delete draftData param is null");
            return 0;
        }

        Class classType = datas.get(0).getClass();
        DataType dataType = mTableManager.getClassDataType(classType);
        if (dataType == null || dataType != DataType.DRAFT_BUSINESS) {
            mFeadDao.delete(datas);
            return datas.size();
        }
        return deleteByPrimaryKeyAndDataList(classType, (List<FeadBase>) datas);
    }

    /**
     * Non-draft classes delete by condition directly; draft classes load the matching rows first
     * so the logs can be written, and 0 is returned when nothing matches.
     */
    @Override
    public int delete(FeadConditionDo draftConditionDo) {

        checkCondition(draftConditionDo);
        checkClassType(draftConditionDo.getClassType());

        DataType dataType = mTableManager.getClassDataType(draftConditionDo.getClassType());
        if (dataType == null || dataType != DataType.DRAFT_BUSINESS) {
            return mFeadDao.deleteByCondition(draftConditionDo);
        }

        List<FeadBase> draftBases = queryBase(false, draftConditionDo);
        if (CollectionUtils.isEmpty(draftBases)) {
            return 0;
        }
        return deleteByPrimaryKeyAndDataList(draftConditionDo.getClassType(), draftBases);
    }

    /**
     * Single-row log transition: an ADD log is removed, an UPDATE log becomes DELETE without a
     * version bump, a DELETE log is left as is, and a missing log is created as DELETE.
     */
    private void deleteDraftLog(int categoryType, long categoryValue, Class zClass, long id) {
        String tableName = mTableManager.getMappingTableName(zClass);
        FeadLogDdo draftLogDdo = mFeadDao.queryDraftLog(tableName, id);
        if (draftLogDdo != null) {
            if (draftLogDdo.getCurdType() == CurdType.ADD.ordinal()) {
                mFeadDao.deleteDraftLog(draftLogDdo);
            } else if (draftLogDdo.getCurdType() == CurdType.UPDATE.ordinal()) {
                draftLogDdo.setCurdType(CurdType.DELETE.ordinal());
                mFeadDao.updateDraftLog(draftLogDdo);
            }
        } else {
            mFeadDao.updateDraftLog(genDraftLog(categoryType, categoryValue, id, tableName, CurdType.DELETE));
        }
    }


    /**
     * Loads all matching rows without stamping publishStatus.
     */
    @Override
    public <T> List<T> query(FeadConditionDo draftConditionDo) {
        return queryBase(false, draftConditionDo);
    }

    @Override
    public <T> List<T> queryWithDataPublishStatus(boolean needSetPublishStatus, FeadConditionDo draftConditionDo) {
        return queryBase(needSetPublishStatus, draftConditionDo);
    }

    /**
     * Paged query; publishStatus is always stamped for draft classes with a mapped category type.
     */
    @Override
    public <T> FeadPageDo<T> query(FeadConditionDo draftConditionDo, int pageSize, int pageIndex) {
        return queryBase(draftConditionDo, pageSize, pageIndex);
    }

    /**
     * Only the condition is checked here, not its class type, and the looked-up table name is not
     * used further.
     */
    @Override
    public <T> T querySingle(FeadConditionDo feadConditionDo) {
        checkCondition(feadConditionDo);
        Class<?> classType = feadConditionDo.getClassType();
        mTableManager.getMappingTableName(classType);

        return mFeadDao.querySingle(feadConditionDo);
    }

    @Override
    public <T> T queryById(long id, Class zClass) {
        checkClassType(zClass);
        return queryByIdBase(id, zClass);
    }

    /**
     * Skips the class null check so internal callers such as the master lookup can use it
     * directly.
     */
    private <T> T queryByIdBase(long id, Class zClass) {
        String primaryKey = mTableManager.getMappingPrimaryKey(zClass);
        FeadConditionDo feadConditionDo = new FeadConditionDo(zClass);
        feadConditionDo.addAnd(Comparator.EQ, primaryKey, id);
        return mFeadDao.querySingle(feadConditionDo);
    }

    /**
     * Passes the condition straight to the DAO with no null or class check.
     */
    @Override
    public long count(FeadConditionDo feadConditionDo) {
        return mFeadDao.getCount(feadConditionDo);
    }

    /**
     * The DAO receives page index before page size, and recordCount is the total number of matches
     * for the condition, not the size of this page.
     */
    private <T> FeadPageDo<T> queryBase(FeadConditionDo feadConditionDo, int pageSize, int pageIndex) {
        checkCondition(feadConditionDo);
        Class<?> classType = feadConditionDo.getClassType();
        checkClassType(classType);
        String tableName = mTableManager.getMappingTableName(classType);
        List<?> dataList = mFeadDao.queryListByPage(feadConditionDo, pageIndex, pageSize);
        long recordCount = mFeadDao.getCount(feadConditionDo);
        DataType dataType = mTableManager.getClassDataType(classType);
        Integer categoryType = mTableManager.getCategoryType(classType);
        if (!CollectionUtils.isEmpty(dataList) && dataType != null
                && dataType == DataType.DRAFT_BUSINESS
                && categoryType != null) {
            setPublishStatus(categoryType, tableName, dataList);
        }
        return new FeadPageDo<>(dataList, pageIndex, pageSize, recordCount);
    }

    private <T> List<T> queryBase(boolean needSetPublishStatus, FeadConditionDo draftConditionDo) {
        checkCondition(draftConditionDo);
        Class<?> classType = draftConditionDo.getClassType();
        checkClassType(classType);
        String tableName = mTableManager.getMappingTableName(classType);
        // Offset 0 and Integer.MAX_VALUE fetch every matching row.
        List<?> dataList = mFeadDao.queryListByIndex(draftConditionDo, 0, Integer.MAX_VALUE);
        if (!needSetPublishStatus) {
            // A null or empty DAO result becomes a new empty list, so callers never receive null.
            return CollectionUtils.isEmpty(dataList) ? new ArrayList<>() : (List<T>) dataList;
        }

        DataType dataType = mTableManager.getClassDataType(classType);
        Integer categoryType = mTableManager.getCategoryType(classType);

        // Stamping needs draft data, a mapped category type and at least one row.
        if (!CollectionUtils.isEmpty(dataList) && dataType != null
                && dataType == DataType.DRAFT_BUSINESS
                && categoryType != null) {
            setPublishStatus(categoryType, tableName, dataList);
        }
        return CollectionUtils.isEmpty(dataList) ? new ArrayList<>() : (List<T>) dataList;
    }

    /**
     * Returns full rows whose logs in the category and table are ADD.
     */
    @Override
    public <T> List<T> queryAdd(Class classType, FeadCategory feadCategory) {
        return queryDraftBase(classType, feadCategory, CurdType.ADD);
    }

    @Override
    public <T> List<T> queryUpdate(Class classType, FeadCategory feadCategory) {
        return queryDraftBase(classType, feadCategory, CurdType.UPDATE);
    }

    /**
     * Returns only ids: the delete methods remove the rows themselves, so only their DELETE logs
     * remain to read.
     */
    @Override
    public List<Long> queryDelete(Class classType, FeadCategory feadCategory) {
        return queryDraftBaseIds(classType, feadCategory, CurdType.DELETE);
    }

    @Override
    public List<Long> queryAddIds(Class classType, FeadCategory feadCategory) {
        return queryDraftBaseIds(classType, feadCategory, CurdType.ADD);
    }

    @Override
    public List<Long> queryUpdateIds(Class classType, FeadCategory feadCategory) {
        return queryDraftBaseIds(classType, feadCategory, CurdType.UPDATE);
    }

    /**
     * Reads one page of the category's logs for the class's table and replaces the page data with
     * key and curd type ordinal pairs. Throws IllegalArgumentException unless the class is draft
     * data.
     */
    @Override
    public FeadPageDo queryModifyIds(Class classType, FeadCategory feadCategory, int pageId, int pageSize) {
        String tableName = mTableManager.getMappingTableName(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        FeadPageDo feadPageDo = mFeadDao.queryDraftLog(feadCategory.getType(),
                feadCategory.getValue(),
                tableName,
                pageId,
                pageSize);
        List<FeadPrimaryValue> primaryValues = new ArrayList<>();
        feadPageDo.getData().forEach(feadLogDdo -> {
            FeadLogDdo logDdo = (FeadLogDdo) feadLogDdo;
            primaryValues.add(new FeadPrimaryValue(logDdo.getPrimaryValue(), logDdo.getCurdType()));
        });
        feadPageDo.setData(primaryValues);
        return feadPageDo;
    }

    /**
     * Same as the paged form but reads page 1 with Integer.MAX_VALUE as page size, returning every
     * log of the category for the table.
     */
    @Override
    public List<FeadPrimaryValue> queryModifyIds(Class classType, FeadCategory feadCategory) {
        String tableName = mTableManager.getMappingTableName(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        FeadPageDo feadPageDo = mFeadDao.queryDraftLog(feadCategory.getType(),
                feadCategory.getValue(),
                tableName,
                1,
                Integer.MAX_VALUE);
        List<FeadPrimaryValue> primaryValues = new ArrayList<>();
        feadPageDo.getData().forEach(feadLogDdo -> {
            FeadLogDdo logDdo = (FeadLogDdo) feadLogDdo;
            primaryValues.add(new FeadPrimaryValue(logDdo.getPrimaryValue(), logDdo.getCurdType()));
        });
        return primaryValues;
    }

    /**
     * Collects the keys of logs with the given curd type, then loads the rows through query with
     * an IN condition on the primary key.
     */
    private <T> List<T> queryDraftBase(Class<T> classType, FeadCategory feadCategory, CurdType curdType) {
        String tableName = mTableManager.getMappingTableName(classType);
        String primaryKey = mTableManager.getMappingPrimaryKey(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        List<FeadLogDdo> feadLogDdos = mFeadDao.queryDraftLog(feadCategory.getType(),
                feadCategory.getValue(),
                tableName,
                curdType);
        List<Long> primaryValues = new ArrayList<>();
        feadLogDdos.forEach(feadLogDdo -> {
            primaryValues.add(feadLogDdo.getPrimaryValue());
        });
        // Returns early so no IN condition is built from an empty key list.
        if (primaryValues.isEmpty()) {
            return new ArrayList<>();
        }
        FeadConditionDo feadConditionDo = new FeadConditionDo(classType);
        feadConditionDo.addAnd(Comparator.IN, primaryKey, primaryValues);
        return query(feadConditionDo);
    }

    /**
     * Like queryDraftBase but stops at the logged keys without loading rows.
     */
    private List<Long> queryDraftBaseIds(Class classType, FeadCategory feadCategory, CurdType curdType) {
        String tableName = mTableManager.getMappingTableName(classType);
        DataType dataType = mTableManager.getClassDataType(classType);
        checkDataType(dataType, DataType.DRAFT_BUSINESS, true);
        List<FeadLogDdo> feadLogDdos = mFeadDao.queryDraftLog(feadCategory.getType(),
                feadCategory.getValue(),
                tableName,
                curdType);
        List<Long> primaryValues = new ArrayList<>();
        feadLogDdos.forEach(feadLogDdo -> {
            primaryValues.add(feadLogDdo.getPrimaryValue());
        });
        return primaryValues;
    }

    /**
     * Counts the category's logs for one class's table.
     */
    @Override
    public long feadRecordCount(FeadCategory feadCategory, Class classType) {
        String tableName = mTableManager.getMappingTableName(classType);
        return mFeadDao.countDraftLog(feadCategory.getType(), feadCategory.getValue(), tableName);
    }

    /**
     * Passes null in place of the table name.
     */
    @Override
    public long feadRecordCount(FeadCategory feadCategory) {
        return mFeadDao.countDraftLog(feadCategory.getType(), feadCategory.getValue(), null);
    }

    /**
     * Translates each excluded class to its table name before handing the list to the DAO; a null
     * varargs array leaves the exclusion list empty.
     */
    @Override
    public void clearEditRecord(FeadCategory feadCategory, Class... excludeClass) {
        List<String> excludeTable = new ArrayList<>();
        if (excludeClass != null) {
            for (Class c : excludeClass) {
                String tableName = mTableManager.getMappingTableName(c);
                excludeTable.add(tableName);
            }
        }
        mFeadDao.clearDraftLogWithExclude(feadCategory.getType(), feadCategory.getValue(), excludeTable);
    }

    /**
     * Drops the category's logs for one table; an empty mapped table name makes this a no-op.
     */
    @Override
    public void releaseSuccess(FeadCategory feadCategory, Class classType) {
        String tableName = mTableManager.getMappingTableName(classType);
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        mFeadDao.clearDraftLog(feadCategory.getType(), feadCategory.getValue(), tableName);
    }

    @Override
    public void releaseSuccess(FeadCategory feadCategory) {
        mFeadDao.clearDraftLog(feadCategory.getType(), feadCategory.getValue(), null);
    }

    /**
     * Writes stored copies back through the session. UPDATE merges the copy over its row when the
     * key still exists and saves it otherwise, ADD always inserts, and DELETE removes the rows.
     * Any other type does nothing, and a null or empty list throws.
     */
    @Override
    public <T> void rollbackData(List<T> datas, CurdType curdType) {
        // No draft logs are read or written by any branch here.
        if (FeadUtil.isEmpty(datas)) {
            logger.error("[FeadData] rollbackData data is null ");
            throw new IllegalArgumentException("rollbackData is nul");
        }
        if (CurdType.UPDATE == curdType) {
            for (T val : datas) {
                Long primaryVal = getPrimaryValue(val);
                if (primaryVal == null) {
                    throw new IllegalArgumentException("primary value is empty");
                }
                // queryById checks the class and loads by key; the answer chooses between merging
                // over the existing row and saving a new one.
                T exists = queryById(primaryVal, val.getClass());
                if (exists != null) {
                    getSession().merge(val);
                } else {
                    getSession().save(val);
                }
            }
        } else if (CurdType.ADD == curdType) {
            for (T val : datas) {
                getSession().save(val);
            }
        } else if (CurdType.DELETE == curdType) {
            mFeadDao.delete(datas);
        }
    }

    /**
     * Single-row form: publishStatus becomes 1 when the row has no log in the table and 0 when it
     * has one, written by reflection to a field named publishStatus.
     */
    private void setPublishStatus(Object data, String tableName) {
        if (data == null) {
            return;
        }
        if (!(data instanceof FeadBase)) {
            return;
        }
        FeadBase dataBase = (FeadBase) data;
        if (dataBase.dataType() != DataType.DRAFT_BUSINESS) {
            return;
        }
        Long primaryValue = getPrimaryValue(data);
        if (primaryValue == null) {
            return;
        }
        FeadLogDdo feadLogDdo = mFeadDao.queryDraftLog(tableName, primaryValue);
        FeadUtil.setFieldValueByName("publishStatus",
                feadLogDdo == null ? 1 : 0,
                data);
    }

    /**
     * Loads the logs once for the table and the first row's category value, then sets
     * publishStatus on each row: 0 if its key has a log, 1 otherwise. E.g. logs for keys {3, 8}
     * and rows with keys 3 and 4 give 0 and 1. Rows with no key are left untouched.
     */
    private void setPublishStatus(int categoryType, String tableName, List<?> datas) {
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        FeadBase feadData = (FeadBase) datas.get(0);
        long categoryValue = feadData.categoryValue();
        List<FeadLogDdo> feadLogDdos = mFeadDao.queryDraftLogByTable(categoryType, categoryValue, tableName);
        Set<Long> feadValues = new HashSet<>();
        if (!CollectionUtils.isEmpty(feadLogDdos)) {
            feadLogDdos.forEach(feadLogDdo -> {
                feadValues.add(feadLogDdo.getPrimaryValue());
            });
        }
        datas.forEach(data -> {
            if (!(data instanceof FeadBase)) {
                return;
            }
            Long primaryValue = getPrimaryValue(data);
            if (primaryValue != null) {
                FeadUtil.setFieldValueByName("publishStatus",
                        feadValues.contains(primaryValue) ? 0 : 1,
                        data);
            }
        });
    }

    /**
     * Reads the field named by the mapped primary key by reflection. Integer and Long are accepted
     * and widened to Long, with zero meaning no key: Integer 0 gives null and Integer 17 gives
     * 17L. Any other non-null type throws FeadException.
     */
    private Long getPrimaryValue(Object draftData) {
        String primaryKey = mTableManager.getMappingPrimaryKey(draftData.getClass());
        Object primaryValue = FeadUtil.getFieldValueByName(primaryKey, draftData);
        if (primaryValue == null) {
            return null;
        }
        if (primaryValue instanceof Integer) {
            Integer value = (Integer) primaryValue;
            if (value.intValue() == 0) {
                return null;
            }
            return value.longValue();
        } else if (primaryValue instanceof Long) {
            Long value = (Long) primaryValue;
            if (value.longValue() == 0L) {
                return null;
            }
            return value;
        }
        throw new FeadException("primaryKey Type Error table:" + draftData.getClass().getName());
    }

    private void checkCondition(FeadConditionDo draftConditionDo) {
        if (draftConditionDo == null) {
            logger.error("[FeaodData] DraftConditionDo is null");
            throw new IllegalArgumentException("DraftConditionDo is nul");
        }
    }

    private void checkClassType(Class zClass) {
        if (zClass == null) {
            logger.error("[FeaodData] ClassType empty");
            throw new IllegalArgumentException("ClassType empty");
        }
    }

    private void checkCategoryType(int categoryType) {
        if (categoryType == 0) {
            logger.error("[FeaodData] categoryType empty");
            throw new IllegalArgumentException("categoryType empty");
        }
    }

    private void checkCategoryValue(long categoryValue) {
        if (categoryValue == 0L) {
            logger.error("[FeaodData] categoryValue empty");
            throw new IllegalArgumentException("categoryValue empty");
        }
    }

    /**
     * With needEqual true the data type must equal checkType, with false it must differ; e.g.
     * DRAFT_BUSINESS against DRAFT_BUSINESS with true passes. A null data type throws either way.
     */
    private void checkDataType(DataType dataType, DataType checkType, boolean needEqual) {
        if (dataType == null) {
            logger.error("[FeaodData] the class data type is null ");
            throw new IllegalArgumentException("the class data type is null");
        }

        boolean bOk = needEqual ? dataType == checkType : dataType != checkType;
        if (!bOk) {
            logger.error("[FeaodData]the data type not fit use other interface ");
            throw new IllegalArgumentException("the data type not fit use other interface");
        }
    }
}
