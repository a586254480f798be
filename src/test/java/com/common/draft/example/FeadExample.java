/*
 * Builds a Spring context around a Hibernate SessionFactory on in-memory H2 plus the library's
 * beans, then runs one draft through edits and publication. main saves a master, adds two details,
 * renames one detail and deletes the other. It then prints the recorded changes for each entity
 * class, the pending count and the details, calls releaseSuccess, and prints the count and details
 * again. All of this runs inside one transaction, opened on the session that FeadData returns and
 * committed at the end.
 */
package com.common.draft.example;

import com.common.draft.FeadData;
import com.common.draft.config.FeadBeanConfig;
import com.common.draft.model.Comparator;
import com.common.draft.model.CurdType;
import com.common.draft.model.FeadCategory;
import com.common.draft.model.FeadConditionDo;
import com.common.draft.model.FeadPrimaryValue;
import com.common.draft.model.ddo.FeadLogDdo;

import java.util.Arrays;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plays the caller: its own SessionFactory on in-memory H2 (the stand-in for the caller's
 * database), wired with FeadBeanConfig into its Spring context, and one draft edited and published.
 */
public final class FeadExample {

    private FeadExample() {
    }

    /**
     * The caller's context: its SessionFactory, mapping FeadLogDdo, the example's entities and
     * the given ones, beside the library's beans.
     */
    public static AnnotationConfigApplicationContext newContext(Class<?>... entityClasses) {
        // The create setting builds the schema at startup, DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive after its last connection closes, and the thread setting binds the
        // current session to the calling thread.
        Configuration configuration = new Configuration()
                .setProperty(AvailableSettings.URL, "jdbc:h2:mem:fead;DB_CLOSE_DELAY=-1")
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "create")
                .setProperty(AvailableSettings.CURRENT_SESSION_CONTEXT_CLASS, "thread")
                .addAnnotatedClass(FeadLogDdo.class)
                .addAnnotatedClass(FeadMasterDdo.class)
                .addAnnotatedClass(FeadDetailDdo.class);
        // Extra entities are added after the fixed three; main passes none, so only those three
        // are mapped.
        Arrays.stream(entityClasses).forEach(configuration::addAnnotatedClass);
        SessionFactory sessionFactory = configuration.buildSessionFactory();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The SessionFactory is registered before FeadBeanConfig and refresh, so the context
        // already holds it when the library's beans are created.
        context.registerBean(SessionFactory.class, () -> sessionFactory);
        context.register(FeadBeanConfig.class);
        context.refresh();
        return context;
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = newContext()) {
            FeadData feadData = context.getBean(FeadData.class);
            Transaction transaction = feadData.getSession().beginTransaction();

            FeadMasterDdo master = new FeadMasterDdo("order 1");
            // The details take master.getId() as an int, so the master's id must be set by this
            // call; otherwise unboxing a null id would throw.
            feadData.update(master);
            FeadDetailDdo pen = new FeadDetailDdo(master.getId(), "pen");
            FeadDetailDdo ink = new FeadDetailDdo(master.getId(), "ink");
            feadData.update(Arrays.asList(pen, ink));
            pen.setName("red pen");
            feadData.update(pen);
            feadData.delete(ink);

            // The draft is keyed by the master's category type and id, the same pair that each
            // detail of this master reports.
            FeadCategory draft = new FeadCategory(FeadMasterDdo.CATEGORY_TYPE, master.getId());
            printChanges(feadData, draft, FeadMasterDdo.class);
            printChanges(feadData, draft, FeadDetailDdo.class);
            System.out.println("pending changes: " + feadData.feadRecordCount(draft));
            printDetails(feadData, master);

            feadData.releaseSuccess(draft);
            System.out.println("published; pending changes: " + feadData.feadRecordCount(draft));
            printDetails(feadData, master);
            transaction.commit();
        }
    }

    private static void printChanges(FeadData feadData, FeadCategory draft, Class<?> classType) {
        for (FeadPrimaryValue change : feadData.queryModifyIds(classType, draft)) {
            System.out.println(classType.getSimpleName() + " " + change.getPrimaryValue() + ": "
                    + CurdType.values()[change.getCurdType()]);
        }
    }

    private static void printDetails(FeadData feadData, FeadMasterDdo master) {
        FeadConditionDo condition = new FeadConditionDo(FeadDetailDdo.class)
                .addAnd(Comparator.EQ, "masterId", master.getId());
        // Filters the details by masterId and fills in their publish status; printing before and
        // after releaseSuccess shows the effect of publishing.
        for (FeadDetailDdo detail : feadData.<FeadDetailDdo>queryWithDataPublishStatus(true, condition)) {
            System.out.println("detail " + detail.getId() + " " + detail.getName()
                    + ", publishStatus " + detail.getPublishStatus());
        }
    }
}
