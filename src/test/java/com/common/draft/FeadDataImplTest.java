/*
 * Exercises FeadData end to end in the example context from FeadExample.newContext, with PlainDdo
 * as a mapped entity that is not drafted. Each test runs inside a transaction begun on the current
 * session and rolled back afterwards, so rows and logs from one test are gone before the next.
 * Tests create a master and its details through helpers, publish or clear parts of the draft, and
 * check the log rows through logOf, which reads a FeadLogDdo by table name and row key.
 */
package com.common.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.common.draft.example.FeadDetailDdo;
import com.common.draft.example.FeadExample;
import com.common.draft.example.FeadMasterDdo;
import com.common.draft.model.Comparator;
import com.common.draft.model.CurdType;
import com.common.draft.model.DataType;
import com.common.draft.model.FeadCategory;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPageDo;
import com.common.draft.model.MasterData;
import com.common.draft.model.ddo.FeadLogDdo;
import com.common.draft.utils.FeadUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The jobs of FeadData as the example caller wires it, each test in a transaction rolled back.
 */
class FeadDataImplTest {

    /**
     * The table names the log rows carry for the example master and detail classes; logOf matches
     * them.
     */
    private static final String MASTER_TABLE = "example_master";
    private static final String DETAIL_TABLE = "example_detail";

    private static AnnotationConfigApplicationContext sContext;
    private static FeadData sFeadData;

    /**
     * Begun in begin() and rolled back in rollback(), around every test.
     */
    private Transaction mTransaction;

    /** a row that is not drafted */
    @Entity
    @Table(name = "example_plain")
    static class PlainDdo implements FeadBase {

        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private Long id;

        @Override
        public DataType dataType() {
            // BUSINESS, so writes of this class leave no log, which
            // nonDraftRowsAreWrittenAndDeletedWithNoLog checks, even though it reports the
            // master's category type.
            return DataType.BUSINESS;
        }

        @Override
        public int categoryType() {
            return FeadMasterDdo.CATEGORY_TYPE;
        }

        @Override
        public long categoryValue() {
            return 0L;
        }

        @Override
        public MasterData getMasterData() {
            return null;
        }
    }

    @BeforeAll
    static void wire() {
        // PlainDdo is handed to the example context; the tests write and count it through
        // FeadData, so the SessionFactory there must map it.
        sContext = FeadExample.newContext(PlainDdo.class);
        sFeadData = sContext.getBean(FeadData.class);
    }

    @AfterAll
    static void close() {
        sContext.close();
    }

    @BeforeEach
    void begin() {
        // getSession is the SessionFactory's current session, so this one transaction covers every
        // FeadData call in the test.
        mTransaction = sFeadData.getSession().beginTransaction();
    }

    @AfterEach
    void rollback() {
        mTransaction.rollback();
    }

    @Test
    void wiresBesideCallerSessionFactory() {
        SessionFactory sessionFactory = sContext.getBean(SessionFactory.class);
        assertSame(sessionFactory, sFeadData.getSessionFactory());
        // Within one thread and transaction, the current session is the same object each time it
        // is asked for.
        assertSame(sessionFactory.getCurrentSession(), sFeadData.getSession());
    }

    @Test
    void updateLogsNewAndSavedRowsAndTheirMaster() {
        FeadMasterDdo master = newMaster();
        // A new master has no category of its own, so it is logged ADD under its own key and its
        // categoryValue equals its id.
        FeadLogDdo masterLog = logOf(MASTER_TABLE, master.getId());
        assertEquals(CurdType.ADD.ordinal(), masterLog.getCurdType());
        assertEquals((long) master.getId(), masterLog.getCategoryValue());

        // Updating the master while it is still logged ADD reuses its log and raises the version
        // from 0 to 1.
        sFeadData.update(master);
        assertEquals(1L, logOf(MASTER_TABLE, master.getId()).getVersion());

        // Publishing removes the master's log; a new detail then logs ADD for itself and UPDATE
        // for its master through getMasterData.
        sFeadData.releaseSuccess(draftOf(master));
        FeadDetailDdo detail = newDetail(master, "pen");
        assertEquals(CurdType.ADD.ordinal(), logOf(DETAIL_TABLE, detail.getId()).getCurdType());
        assertEquals(CurdType.UPDATE.ordinal(), logOf(MASTER_TABLE, master.getId()).getCurdType());

        sFeadData.releaseSuccess(draftOf(master));
        // Once its ADD has been published, an update of the detail logs UPDATE.
        sFeadData.update(detail);
        assertEquals(CurdType.UPDATE.ordinal(), logOf(DETAIL_TABLE, detail.getId()).getCurdType());
    }

    @Test
    void updateRefusesRowLoggedDelete() {
        FeadMasterDdo master = newMaster();
        FeadDetailDdo detail = newDetail(master, "pen");
        sFeadData.releaseSuccess(draftOf(master));
        // Deleting the published detail logs DELETE; a later update of the same row must throw
        // FeadException.
        sFeadData.delete(detail);
        assertThrows(FeadException.class, () -> sFeadData.update(detail));
    }

    @Test
    void nonDraftRowsAreWrittenAndDeletedWithNoLog() {
        PlainDdo plain = new PlainDdo();
        PlainDdo other = new PlainDdo();
        sFeadData.update(plain);
        sFeadData.update(Collections.singletonList(other));
        assertEquals(2L, sFeadData.count(new FeadConditionDo(PlainDdo.class)));
        sFeadData.delete(plain);
        // deleteAll by ids returns the count of rows removed; at the end no FeadLogDdo row exists
        // at all.
        assertEquals(1, sFeadData.deleteAll(PlainDdo.class, Arrays.asList(other.id)));
        assertEquals(0L, sFeadData.count(new FeadConditionDo(PlainDdo.class)));
        assertEquals(0L, sFeadData.count(new FeadConditionDo(FeadLogDdo.class)));
    }

    @Test
    void updateBatchLogsEachClassAndItsMasterOnce() {
        FeadMasterDdo master = newMaster();
        FeadDetailDdo saved = newDetail(master, "pen");
        sFeadData.releaseSuccess(draftOf(master));
        FeadDetailDdo added = new FeadDetailDdo(master.getId(), "ink");
        saved.setName("red pen");

        // One call writes three rows: ADD for the new detail, UPDATE for the saved one and nothing
        // for PlainDdo. The shared master gets one UPDATE log whose version stays 0, so the draft
        // holds 3 logs.
        assertEquals(3, sFeadData.update(Arrays.asList(added, saved, new PlainDdo())));
        assertEquals(CurdType.ADD.ordinal(), logOf(DETAIL_TABLE, added.getId()).getCurdType());
        assertEquals(CurdType.UPDATE.ordinal(), logOf(DETAIL_TABLE, saved.getId()).getCurdType());
        FeadLogDdo masterLog = logOf(MASTER_TABLE, master.getId());
        assertEquals(CurdType.UPDATE.ordinal(), masterLog.getCurdType());
        assertEquals(0L, masterLog.getVersion());
        assertEquals(3L, sFeadData.feadRecordCount(draftOf(master)));
    }

    @Test
    void deleteDropsAddLogAndTurnsOthersIntoDelete() {
        FeadMasterDdo master = newMaster();
        FeadDetailDdo updated = newDetail(master, "ink");
        FeadDetailDdo published = newDetail(master, "cap");
        // Publishing only the detail class drops both detail logs and keeps the master's ADD log.
        sFeadData.releaseSuccess(draftOf(master), FeadDetailDdo.class);
        FeadDetailDdo added = newDetail(master, "nib");
        sFeadData.update(updated);

        // Deleting a row still logged ADD removes its log. Deleting an updated or published row
        // logs DELETE, and the second deleteById of the same key still leaves a single log.
        sFeadData.delete(added);
        sFeadData.delete(updated);
        sFeadData.deleteById(FeadDetailDdo.class, published.getId());
        sFeadData.deleteById(FeadDetailDdo.class, published.getId());

        assertNull(logOf(DETAIL_TABLE, added.getId()));
        assertEquals(CurdType.DELETE.ordinal(), logOf(DETAIL_TABLE, updated.getId()).getCurdType());
        assertEquals(CurdType.DELETE.ordinal(), logOf(DETAIL_TABLE, published.getId()).getCurdType());
        assertEquals(0L, sFeadData.count(detailsOf(master)));
        // The master was never published, so its log stays ADD when its details are deleted.
        assertEquals(CurdType.ADD.ordinal(), logOf(MASTER_TABLE, master.getId()).getCurdType());
    }

    @Test
    void deleteManyLogsDeleteAndMasterUpdate() {
        FeadMasterDdo master = newMaster();
        FeadMasterDdo other = newMaster();
        List<FeadDetailDdo> details = Arrays.asList(newDetail(master, "a"), newDetail(master, "b"),
                newDetail(master, "c"), newDetail(master, "d"));
        sFeadData.releaseSuccess(draftOf(master));
        sFeadData.releaseSuccess(draftOf(other));

        // The four details go through three delete paths: by ids, by objects and by condition;
        // each call returns the number of rows it removed.
        assertEquals(1, sFeadData.deleteAll(FeadDetailDdo.class, Arrays.asList(details.get(0).getId())));
        assertEquals(2, sFeadData.deleteAll(details.subList(1, 3)));
        assertEquals(1, sFeadData.delete(new FeadConditionDo(FeadDetailDdo.class)
                .addAnd(Comparator.EQ, "name", "d")));
        assertEquals(1, sFeadData.deleteAll(FeadMasterDdo.class, Arrays.asList((long) other.getId())));

        // All four detail deletes are logged DELETE in the master's draft, and the master moves to
        // UPDATE. The other master, published and then deleted by id, is logged DELETE.
        assertEquals(4, sFeadData.queryDelete(FeadDetailDdo.class, draftOf(master)).size());
        assertEquals(CurdType.UPDATE.ordinal(), logOf(MASTER_TABLE, master.getId()).getCurdType());
        assertEquals(CurdType.DELETE.ordinal(), logOf(MASTER_TABLE, other.getId()).getCurdType());
        assertEquals(0L, sFeadData.count(detailsOf(master)));
    }

    @Test
    void readRowsWithPublishStatus() {
        FeadMasterDdo master = newMaster();
        FeadDetailDdo published = newDetail(master, "pen");
        FeadDetailDdo pending = newDetail(master, "ink");
        sFeadData.releaseSuccess(draftOf(master));
        sFeadData.update(pending);

        // With true, each row gets a publish status: 1 for the detail with no pending log, 0 for
        // the one just updated.
        List<FeadDetailDdo> details = sFeadData.queryWithDataPublishStatus(true, detailsOf(master));
        assertEquals(2, details.size());
        assertEquals(1, details.get(0).getPublishStatus());
        assertEquals(0, details.get(1).getPublishStatus());
        assertEquals(2, sFeadData.query(detailsOf(master)).size());
        assertEquals(2L, sFeadData.count(detailsOf(master)));
        // Page 1 of size 2 reports a total of 2 and starts with the pending detail, ink.
        FeadPageDo<FeadDetailDdo> page = sFeadData.query(detailsOf(master), 1, 2);
        assertEquals(2L, page.getRecordCount());
        assertEquals("ink", page.getData().get(0).getName());
        // queryById returns the instance the session already holds, hence assertSame rather than
        // assertEquals.
        assertSame(published, sFeadData.queryById(published.getId(), FeadDetailDdo.class));
        assertSame(master, sFeadData.queryById(master.getId(), FeadMasterDdo.class));
        assertSame(pending, sFeadData.querySingle(new FeadConditionDo(FeadDetailDdo.class)
                .addAnd(Comparator.EQ, "name", "ink")));
    }

    @Test
    void listPendingChangesOfDraft() {
        FeadMasterDdo master = newMaster();
        FeadDetailDdo updated = newDetail(master, "pen");
        FeadDetailDdo deleted = newDetail(master, "ink");
        sFeadData.releaseSuccess(draftOf(master));
        FeadDetailDdo added = newDetail(master, "cap");
        sFeadData.update(updated);
        sFeadData.delete(deleted);
        FeadCategory draft = draftOf(master);

        // The draft holds ADD for cap, UPDATE for pen and DELETE for ink, plus the master's UPDATE
        // log: 3 logs for the detail class and 4 in all.
        assertSame(added, sFeadData.<FeadDetailDdo>queryAdd(FeadDetailDdo.class, draft).get(0));
        assertSame(updated, sFeadData.<FeadDetailDdo>queryUpdate(FeadDetailDdo.class, draft).get(0));
        assertEquals(Arrays.asList(deleted.getId()), sFeadData.queryDelete(FeadDetailDdo.class, draft));
        assertEquals(Arrays.asList(added.getId()), sFeadData.queryAddIds(FeadDetailDdo.class, draft));
        assertEquals(Arrays.asList(updated.getId()), sFeadData.queryUpdateIds(FeadDetailDdo.class, draft));
        assertEquals(3, sFeadData.queryModifyIds(FeadDetailDdo.class, draft).size());
        // Page 2 of size 2 over 3 changes holds only the last one, and the total is still 3.
        FeadPageDo page = sFeadData.queryModifyIds(FeadDetailDdo.class, draft, 2, 2);
        assertEquals(1, page.getData().size());
        assertEquals(3L, page.getRecordCount());
        assertEquals(3L, sFeadData.feadRecordCount(draft, FeadDetailDdo.class));
        assertEquals(4L, sFeadData.feadRecordCount(draft));

        // a key beyond the int range
        sFeadData.getSession()
                .createNativeQuery("insert into example_detail (id, masterId, name) values (:id, :masterId, 'nib')")
                .setParameter("id", 3000000000L).setParameter("masterId", master.getId()).executeUpdate();
        // The row inserted with a key past the int range is loaded by that long key and updated;
        // it must then come back from queryUpdate after the earlier update.
        FeadDetailDdo wide = sFeadData.queryById(3000000000L, FeadDetailDdo.class);
        sFeadData.update(wide);
        assertEquals(Arrays.asList(updated, wide), sFeadData.queryUpdate(FeadDetailDdo.class, draft));
    }

    @Test
    void publishOrClearDraftKeepsOtherDrafts() {
        FeadMasterDdo master = newMaster();
        FeadMasterDdo other = newMaster();
        FeadDetailDdo detail = newDetail(master, "pen");

        // Clearing with the detail class excluded removes only the master's log and leaves the
        // detail's ADD as the single log of the draft.
        sFeadData.clearEditRecord(draftOf(master), FeadDetailDdo.class);
        assertEquals(1L, sFeadData.feadRecordCount(draftOf(master), FeadDetailDdo.class));
        assertEquals(1L, sFeadData.feadRecordCount(draftOf(master)));
        sFeadData.releaseSuccess(draftOf(master), FeadDetailDdo.class);
        assertEquals(0L, sFeadData.feadRecordCount(draftOf(master)));

        sFeadData.update(detail);
        // Publishing the whole draft empties only the first master's draft; the other master's own
        // ADD log remains.
        sFeadData.releaseSuccess(draftOf(master));
        assertEquals(0L, sFeadData.feadRecordCount(draftOf(master)));
        assertEquals(1L, sFeadData.feadRecordCount(draftOf(other)));
    }

    @Test
    void rollbackWritesStoredCopiesBack() {
        FeadMasterDdo master = newMaster();
        FeadMasterDdo copy = new FeadMasterDdo(master.getName());
        // copy has the master's id and its original name "master"; rolling it back with UPDATE
        // writes that name over "edited".
        FeadUtil.setFieldValueByName("id", master.getId(), copy);
        master.setName("edited");
        sFeadData.update(master);

        sFeadData.rollbackData(Arrays.asList(copy), CurdType.UPDATE);
        assertEquals("master", sFeadData.<FeadMasterDdo>queryById(master.getId(), FeadMasterDdo.class).getName());

        FeadDetailDdo detail = new FeadDetailDdo(master.getId(), "pen");
        // Rolled back with ADD the detail row is written, and with DELETE it is removed again, as
        // the counts 1 then 0 show.
        sFeadData.rollbackData(Arrays.asList(detail), CurdType.ADD);
        assertEquals(1L, sFeadData.count(detailsOf(master)));
        sFeadData.rollbackData(Arrays.asList(detail), CurdType.DELETE);
        assertEquals(0L, sFeadData.count(detailsOf(master)));
    }

    @Test
    void refusesMissingInputAndNonDraftClass() {
        // A null entity, a null condition, an empty rollback list and a class that is not drafted
        // in a pending-change query each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> sFeadData.update((FeadBase) null));
        assertThrows(IllegalArgumentException.class, () -> sFeadData.delete((FeadBase) null));
        assertThrows(IllegalArgumentException.class, () -> sFeadData.query(null));
        assertThrows(IllegalArgumentException.class,
                () -> sFeadData.rollbackData(Collections.emptyList(), CurdType.ADD));
        assertThrows(IllegalArgumentException.class,
                () -> sFeadData.queryAdd(PlainDdo.class, new FeadCategory(FeadMasterDdo.CATEGORY_TYPE, 1L)));
    }

    private static FeadMasterDdo newMaster() {
        FeadMasterDdo master = new FeadMasterDdo("master");
        // update sets the generated id on the new master, and later calls read it through getId.
        sFeadData.update(master);
        return master;
    }

    private static FeadDetailDdo newDetail(FeadMasterDdo master, String name) {
        FeadDetailDdo detail = new FeadDetailDdo(master.getId(), name);
        sFeadData.update(detail);
        return detail;
    }

    private static FeadCategory draftOf(FeadMasterDdo master) {
        // A master's draft is keyed by the master category type and the master's own id, the same
        // value its first ADD log carries as categoryValue.
        return new FeadCategory(FeadMasterDdo.CATEGORY_TYPE, master.getId());
    }

    private static FeadConditionDo detailsOf(FeadMasterDdo master) {
        return new FeadConditionDo(FeadDetailDdo.class).addAnd(Comparator.EQ, "masterId", master.getId());
    }

    private static FeadLogDdo logOf(String tableName, long primaryValue) {
        // querySingle throws if one row has more than one log, so every check through here also
        // shows that each row has one log.
        return sFeadData.querySingle(new FeadConditionDo(FeadLogDdo.class)
                .addAnd(Comparator.EQ, "tableName", tableName)
                .addAnd(Comparator.EQ, "primaryValue", primaryValue));
    }
}
