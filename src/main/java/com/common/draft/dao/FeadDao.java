/*
 * Turns FeadConditionDo queries into HQL on the current session of the injected SessionFactory,
 * and reads and writes the draft log rows (FeadLogDdo). Row reads, counts and bulk deletes all go
 * through createQuery, which appends AND-joined conditions to "from", "select count(*) from" or
 * "delete from" and binds each value after converting it to its property's type. The draft-log
 * helpers build their filter with draftLogCondition, so category type and value always apply and a
 * null table name widens the match to every table. No method here begins or commits a transaction.
 */
package com.common.draft.dao;

import com.common.draft.model.Comparator;
import com.common.draft.model.CurdType;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.ddo.FeadLogDdo;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data access through the current session of the caller's SessionFactory; the caller owns the
 * transaction.
 */
public class FeadDao {

    @Autowired
    private SessionFactory mSessionFactory;

    public SessionFactory getSessionFactory() {
        return mSessionFactory;
    }

    public Session getSession() {
        return mSessionFactory.getCurrentSession();
    }

    /**
     * A new row gets its generated key set on the object.
     */
    public void update(Object data) {
        getSession().saveOrUpdate(data);
    }

    public void update(List<?> datas) {
        // Each element gets its own saveOrUpdate; an empty list writes nothing.
        datas.forEach(this::update);
    }

    public void delete(Object data) {
        getSession().delete(data);
    }

    public void delete(List<?> datas) {
        datas.forEach(this::delete);
    }

    public <T> T querySingle(FeadConditionDo conditionDo) {
        // Hibernate's uniqueResult returns null when no row matches and throws when more than one
        // does.
        return (T) createQuery("from ", conditionDo).uniqueResult();
    }

    public <T> List<T> queryListByIndex(FeadConditionDo conditionDo, int firstIndex, int count) {
        return createQuery("from ", conditionDo).setFirstResult(firstIndex).setMaxResults(count).list();
    }

    /**
     * Pages are counted from 1.
     */
    public <T> List<T> queryListByPage(FeadConditionDo conditionDo, int pageIndex, int pageSize) {
        // Page 1 starts at index 0; page 3 of size 10 starts at (3 - 1) * 10 = 20.
        return queryListByIndex(conditionDo, (pageIndex - 1) * pageSize, pageSize);
    }

    public long getCount(FeadConditionDo conditionDo) {
        // HQL count(*) comes back as a Long, hence the cast before unboxing.
        return (Long) createQuery("select count(*) from ", conditionDo).uniqueResult();
    }

    public int deleteByCondition(FeadConditionDo conditionDo) {
        // A bulk HQL delete runs in the database without loading the rows and returns how many it
        // removed.
        return createQuery("delete from ", conditionDo).executeUpdate();
    }

    public FeadLogDdo queryDraftLog(String tableName, Long primaryValue) {
        // A log is found by table name and row key alone, with no category filter, so querySingle
        // depends on there being at most one log per row.
        return querySingle(new FeadConditionDo(FeadLogDdo.class)
                .addAnd(Comparator.EQ, "tableName", tableName)
                .addAnd(Comparator.EQ, "primaryValue", primaryValue));
    }

    public void updateDraftLog(FeadLogDdo feadLogDdo) {
        update(feadLogDdo);
    }

    public void deleteDraftLog(FeadLogDdo feadLogDdo) {
        delete(feadLogDdo);
    }

    public List<FeadLogDdo> queryDraftLog(int categoryType, long categoryValue, String tableName, CurdType curdType) {
        // The log stores the CurdType ordinal, so the enum is compared by ordinal(); a max of
        // Integer.MAX_VALUE rows from index 0 reads every match.
        return queryListByIndex(draftLogCondition(categoryType, categoryValue, tableName)
                .addAnd(Comparator.EQ, "curdType", curdType.ordinal()), 0, Integer.MAX_VALUE);
    }

    public FeadPageDo<FeadLogDdo> queryDraftLog(int categoryType, long categoryValue, String tableName, int pageIndex, int pageSize) {
        FeadConditionDo conditionDo = draftLogCondition(categoryType, categoryValue, tableName);
        // The count uses the same condition, so the page reports the total over all pages, not the
        // size of this page.
        return new FeadPageDo<>(queryListByPage(conditionDo, pageIndex, pageSize), pageIndex, pageSize,
                getCount(conditionDo));
    }

    public List<FeadLogDdo> queryDraftLogByTable(int categoryType, long categoryValue, String tableName) {
        return queryListByIndex(draftLogCondition(categoryType, categoryValue, tableName), 0, Integer.MAX_VALUE);
    }

    /**
     * A null table name counts the logs of every table.
     */
    public long countDraftLog(int categoryType, long categoryValue, String tableName) {
        return getCount(draftLogCondition(categoryType, categoryValue, tableName));
    }

    /**
     * A null table name clears the logs of every table.
     */
    public void clearDraftLog(int categoryType, long categoryValue, String tableName) {
        deleteByCondition(draftLogCondition(categoryType, categoryValue, tableName));
    }

    public void clearDraftLogWithExclude(int categoryType, long categoryValue, List<String> excludeTables) {
        // The draft's logs of every table are loaded, those of excluded tables are dropped from
        // the list, and the rest are deleted one by one through the session.
        List<FeadLogDdo> logs = queryDraftLogByTable(categoryType, categoryValue, null);
        logs.removeIf(log -> excludeTables.contains(log.getTableName()));
        delete(logs);
    }

    private FeadConditionDo draftLogCondition(int categoryType, long categoryValue, String tableName) {
        FeadConditionDo conditionDo = new FeadConditionDo(FeadLogDdo.class)
                .addAnd(Comparator.EQ, "categoryType", categoryType)
                .addAnd(Comparator.EQ, "categoryValue", categoryValue);
        // addAnd grows and returns the same object, so both branches keep the category conditions.
        return tableName == null ? conditionDo : conditionDo.addAnd(Comparator.EQ, "tableName", tableName);
    }

    /**
     * The conditions become HQL joined by AND, with every value bound as a parameter of the Java
     * type of its property, so that an int or a long key fits an Integer or a Long property.
     */
    private Query createQuery(String prefix, FeadConditionDo conditionDo) {
        Class<?> classType = conditionDo.getClassType();
        List<FeadConditionDo.Condition> conditions = conditionDo.getConditions();
        StringBuilder hql = new StringBuilder(prefix).append(classType.getName());
        // Condition i becomes "property = :pi" or "property in (:pi)", e.g. two conditions give
        // "from X where tableName = :p0 and primaryValue = :p1"; the property name goes into the
        // HQL text as given.
        for (int i = 0; i < conditions.size(); i++) {
            FeadConditionDo.Condition condition = conditions.get(i);
            hql.append(i == 0 ? " where " : " and ").append(condition.getProperty())
                    .append(condition.getComparator() == Comparator.IN ? " in (:p" + i + ")" : " = :p" + i);
        }
        Query query = getSession().createQuery(hql.toString());
        ClassMetadata classMetadata = mSessionFactory.getClassMetadata(classType);
        for (int i = 0; i < conditions.size(); i++) {
            FeadConditionDo.Condition condition = conditions.get(i);
            Class<?> propertyType = classMetadata.getPropertyType(condition.getProperty()).getReturnedClass();
            // Any Collection value is bound as a parameter list, element by element converted,
            // whatever the comparator.
            if (condition.getValue() instanceof Collection) {
                query.setParameterList("p" + i, ((Collection<?>) condition.getValue()).stream()
                        .map(value -> toPropertyType(propertyType, value))
                        .collect(Collectors.toList()));
            } else {
                query.setParameter("p" + i, toPropertyType(propertyType, condition.getValue()));
            }
        }
        return query;
    }

    private Object toPropertyType(Class<?> propertyType, Object value) {
        // A Number is matched to the boxed property type: 5L for an Integer property becomes 5,
        // and 7 for a Long property becomes 7L; all other values pass unchanged.
        if (value instanceof Number && propertyType == Integer.class) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && propertyType == Long.class) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
