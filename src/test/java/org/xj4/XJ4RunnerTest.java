/*
 * Each fixture is a nested class run through JUnitCore, and it records events into one shared
 * static log, which the expected lists are compared against. Recorder and its subclasses write
 * start and stop lines naming the field and, for instance fields, the fixture's simple class name,
 * so one list pins down both order and level. Failures come back as messages only, which lets the
 * refused-class tests compare exact error text. The log is static and shared, so running these
 * tests concurrently would mix their entries.
 */
package org.xj4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.xj4.lifecycle.PreemptLifecycle.ConditionType.AFTER;
import static org.xj4.lifecycle.PreemptLifecycle.ConditionType.BEFORE;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.xj4.lifecycle.AbstractLifecycle;
import org.xj4.lifecycle.Dependencies;
import org.xj4.lifecycle.Lifecycle;
import org.xj4.lifecycle.LifecycleProvider;
import org.xj4.lifecycle.Manage;
import org.xj4.lifecycle.PreemptLifecycle;
import org.xj4.lifecycle.Requires;

/**
 * Runs small fixture classes with {@link XJ4Runner} through {@link JUnitCore}, as JUnit runs a user's
 * class, and checks what they record.
 */
public class XJ4RunnerTest {
    /**
     * Static so that fixture instances, which JUnit creates inside JUnitCore, can reach the same
     * list the assertions read.
     */
    static List<String> log = new ArrayList<String>();

    /**
     * This outer class uses the default runner, so this runs before each test here and no earlier
     * fixture's entries leak into an expected list.
     */
    @Before
    public void clearLog() {
        log.clear();
    }

    /**
     * An empty result means every test of the fixture passed; a refused class comes back as a
     * single message listing all of its errors, as badClassIsRefusedWithEveryErrorListed expects.
     */
    private static List<String> run(Class<?> fixture) {
        List<String> failures = new ArrayList<String>();
        for (Failure failure : JUnitCore.runClasses(fixture).getFailures()) {
            failures.add(failure.getMessage());
        }
        return failures;
    }

    // What the fixtures manage, and their lifecycles.

    public static class Db {
        String name;

        public Db(String name) {
            this.name = name;
        }
    }

    public static class Conn {
        Db db;
    }

    /**
     * Supports both levels and requires only Object, so it can manage any field, static or
     * instance.
     */
    public static class Recorder extends AbstractLifecycle {
        public boolean supportsClassLevel() {
            return true;
        }

        public boolean supportsInstanceLevel() {
            return true;
        }

        public Class<?> requiredType() {
            return Object.class;
        }

        /**
         * A null target marks a static field, giving just "start shared"; an instance field adds
         * the fixture's name, e.g. "start a of Instance".
         */
        public void start(XJ4TestClass testClass, Field field, Object target) {
            log.add("start " + field.getName() + (target == null ? "" : " of " + target.getClass().getSimpleName()));
        }

        public void stop(XJ4TestClass testClass, Field field, Object target) {
            log.add("stop " + field.getName() + (target == null ? "" : " of " + target.getClass().getSimpleName()));
        }
    }

    /**
     * Restricted to Db fields; Bad's String field notDb produces error 2 from this type check.
     */
    public static class DbLifecycle extends Recorder {
        public Class<?> requiredType() {
            return Db.class;
        }
    }

    /**
     * Declaring Db makes the Db field start first and makes retrieving Db legal; Bad has no Db
     * field, so it gets error 1.
     */
    @Requires(Db.class)
    public static class ConnLifecycle extends Recorder {
        public Class<?> requiredType() {
            return Conn.class;
        }

        /**
         * Injects the started Db into the Conn held by the field before recording, so Dependent
         * can check the injected object is its own c.
         */
        public void start(XJ4TestClass testClass, Field field, Object target, Dependencies dependencies) {
            try {
                ((Conn) field.get(target)).db = dependencies.retrieve(Db.class);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            super.start(testClass, field, target, dependencies);
        }
    }

    /**
     * A Db lifecycle that requires Conn; paired with ConnLifecycle, which requires Db, it forms
     * the cycle in Circular.
     */
    @Requires(Conn.class)
    public static class NeedsConn extends DbLifecycle {
    }

    /**
     * Retrieves Db without declaring it, so the retrieve fails the test even though a Db field
     * exists; it never calls super, so nothing is logged.
     */
    public static class Undeclared extends Recorder {
        public void start(XJ4TestClass testClass, Field field, Object target, Dependencies dependencies) {
            dependencies.retrieve(Db.class);
        }
    }

    /**
     * Logs its start and then throws, so FailingStart shows "start b" yet b is never stopped.
     */
    public static class Broken extends Recorder {
        public void start(XJ4TestClass testClass, Field field, Object target) {
            super.start(testClass, field, target);
            throw new IllegalStateException("broken");
        }
    }

    //Supports neither level (AbstractLifecycle's default), and refuses every field itself.
    public static class Plain extends AbstractLifecycle {
        public Class<?> requiredType() {
            return Object.class;
        }

        /**
         * Adds one error per field, which appears as error 5 for Bad.shared right after the
         * static-support error 4.
         */
        public void validate(List<Throwable> errors, Field field) {
            errors.add(new Exception("Plain refuses " + field.getName()));
        }
    }

    //Registered in src/test/resources/META-INF/services/org.xj4.lifecycle.LifecycleProvider
    public static class DbProvider implements LifecycleProvider {
        public boolean canHandle(Field field) {
            return field.getType() == Db.class;
        }

        public List<? extends Lifecycle> handle(Field field) {
            // A new DbLifecycle for each handled field.
            return Collections.singletonList(new DbLifecycle());
        }
    }

    // A plain JUnit class, with instance fields managed around each test.

    public static class TwoTests {
        /**
         * Class hooks plus two tests, so the expected logs show where managed starts fall relative
         * to beforeClass and afterClass.
         */
        @BeforeClass
        public static void beforeClass() {
            log.add("beforeClass");
        }

        @Test
        public void one() {
            log.add("test");
        }

        @Test
        public void two() {
            log.add("test");
        }

        @AfterClass
        public static void afterClass() {
            log.add("afterClass");
        }
    }

    @RunWith(XJ4Runner.class)
    public static class Instance extends TwoTests {
        /**
         * Uses the value form here and the lifecycle form on b so both annotation forms are
         * covered; a starts before b and stops after it.
         */
        @Manage(Recorder.class) private String a = "a";
        @Manage(lifecycle = Recorder.class) private String b = "b";

        @Before
        public void before() {
            log.add("before");
        }

        @After
        public void after() {
            log.add("after");
        }
    }

    @Test
    public void instanceFieldsStartAndStopAroundEachTest() {
        assertEquals(Collections.emptyList(), run(Instance.class));
        // For each test, fields start before @Before and stop after @After in reverse order,
        // because the extension's wrappers sit outside withAfters.
        List<String> eachTest = Arrays.asList("start a of Instance", "start b of Instance", "before", "test", "after",
            "stop b of Instance", "stop a of Instance");
        List<String> expected = new ArrayList<String>();
        expected.add("beforeClass");
        expected.addAll(eachTest);
        expected.addAll(eachTest);
        expected.add("afterClass");
        assertEquals(expected, log);
    }

    // A static field, once around the class.

    @RunWith(XJ4Runner.class)
    public static class Static extends TwoTests {
        @Manage(Recorder.class) static String shared = "shared";
    }

    @Test
    public void staticFieldStartsOnceAroundTheClass() {
        assertEquals(Collections.emptyList(), run(Static.class));
        assertEquals(Arrays.asList("start shared", "beforeClass", "test", "test", "afterClass", "stop shared"), log);
    }

    // A bare @Manage served by a registered LifecycleProvider.

    @RunWith(XJ4Runner.class)
    public static class Provided {
        /**
         * No lifecycle is named, so one must come from a registered LifecycleProvider; DbProvider
         * handles this field.
         */
        @Manage private Db db = new Db("main");

        @Test
        public void test() {
            log.add("test");
        }
    }

    @Test
    public void bareManageTakesTheLifecyclesOfAProviderThatCanHandleTheField() {
        assertEquals(Collections.emptyList(), run(Provided.class));
        assertEquals(Arrays.asList("start db of Provided", "test", "stop db of Provided"), log);
    }

    // A badly built class is refused before any test runs, with every error listed.

    @RunWith(XJ4Runner.class)
    public static class Bad {
        /**
         * Each field causes a different refusal, in the order the expected message numbers them: a
         * Db dependency that is absent, a String under a Db-only lifecycle, no provider at all,
         * and a static field under Plain, which supports no level and also rejects the field
         * itself.
         */
        @Manage(ConnLifecycle.class) private Conn conn = new Conn();
        @Manage(DbLifecycle.class) private String notDb;
        @Manage private String nothing;
        @Manage(Plain.class) static String shared;

        @Test
        public void test() {
            log.add("test");
        }
    }

    @Test
    public void badClassIsRefusedWithEveryErrorListed() {
        assertEquals(Arrays.asList("Invalid test class '" + Bad.class.getName() + "':"
            + "\n  1. There are unsatisfied dependencies: " + Db.class.getName()
            + "\n  2. Lifecycle type " + DbLifecycle.class.getName() + " only operates on fields of type " + Db.class + "."
            + "\n  3. No lifecycle providers could be located for managed field nothing."
            + "\n  4. Lifecycle type " + Plain.class.getName() + " does not support static fields."
            + "\n  5. Plain refuses shared"), run(Bad.class));
        // A refused class runs no test and starts no field, so nothing is logged.
        assertEquals(Collections.emptyList(), log);
    }

    // A lifecycle's @Requires starts the field of that type first, whatever the field order.

    @RunWith(XJ4Runner.class)
    public static class Dependent {
        @Manage(ConnLifecycle.class) private Conn a = new Conn();
        @Manage(Recorder.class) private String b = "b";
        @Manage(DbLifecycle.class) private Db c = new Db("main");

        @Test
        public void test() {
            // Logs "test true" only if ConnLifecycle injected the very Db object held in c.
            log.add("test " + (a.db == c));
        }
    }

    @Test
    public void requiredFieldStartsFirstStopsLastAndIsRetrieved() {
        assertEquals(Collections.emptyList(), run(Dependent.class));
        // Compares positions rather than a full list, leaving b's place unspecified.
        assertTrue(log.toString(), log.indexOf("start c of Dependent") < log.indexOf("start a of Dependent"));
        assertTrue(log.toString(), log.indexOf("stop a of Dependent") < log.indexOf("stop c of Dependent"));
        assertTrue(log.toString(), log.contains("test true"));
    }

    @RunWith(XJ4Runner.class)
    public static class UndeclaredRetrieve {
        @Manage(Undeclared.class) private String a = "a";
        @Manage(DbLifecycle.class) private Db c = new Db("main");

        @Test
        public void test() {
            log.add("test");
        }
    }

    @RunWith(XJ4Runner.class)
    public static class Circular {
        @Manage(ConnLifecycle.class) private Conn a = new Conn();
        /**
         * A Db field whose lifecycle requires Conn, while a's lifecycle requires Db.
         */
        @Manage(NeedsConn.class) private Db c = new Db("main");

        @Test
        public void test() {
            log.add("test");
        }
    }

    @Test
    public void undeclaredRetrieveFailsTheTestAndCircularDependenciesRefuseTheClass() {
        assertEquals(Arrays.asList(Db.class.getName() + " was not declared as a dependency."), run(UndeclaredRetrieve.class));
        // Only the number of failures is checked, so the wording of the cycle error is not pinned
        // down.
        assertEquals(1, run(Circular.class).size());
        // Neither fixture logs: Undeclared never calls super.start and Circular is refused before
        // any test runs.
        assertEquals(Collections.emptyList(), log);
    }

    // @PreemptLifecycle methods run before the lifecycles of their level start and after they stop.

    @RunWith(XJ4Runner.class)
    public static class Preempted {
        @Manage(DbLifecycle.class) private Db db = new Db("main");
        @Manage(DbLifecycle.class) static Db shared = new Db("shared");

        @PreemptLifecycle(BEFORE)
        public void early() {
            log.add("early");
        }

        @PreemptLifecycle(AFTER)
        public void late() {
            log.add("late");
        }

        /**
         * Static and marked for both phases, so it runs once before everything at class level and
         * once after everything.
         */
        @PreemptLifecycle({BEFORE, AFTER})
        public static void both() {
            log.add("both");
        }

        @Test
        public void test() {
            log.add("test");
        }
    }

    @RunWith(XJ4Runner.class)
    public static class BadPreempt {
        @PreemptLifecycle(BEFORE)
        public void early(String argument) {
            log.add("early");
        }

        @Test
        public void test() {
            log.add("test");
        }
    }

    @Test
    public void preemptMethodsRunAroundTheLifecyclesOfTheirLevel() {
        assertEquals(Collections.emptyList(), run(Preempted.class));
        // Class level first: both runs, then shared starts; around the test, early runs before db
        // starts and late after db stops; then shared stops and both runs again.
        assertEquals(Arrays.asList("both", "start shared", "early", "start db of Preempted", "test",
            "stop db of Preempted", "late", "stop shared", "both"), log);
    }

    @Test
    public void preemptMethodWithAnArgumentRefusesTheClass() {
        assertEquals(Arrays.asList("Invalid test class '" + BadPreempt.class.getName() + "':"
            + "\n  1. Method early should have no parameters"), run(BadPreempt.class));
        assertEquals(Collections.emptyList(), log);
    }

    // The runner's error paths: what started is stopped, in reverse, when a start or the test fails.

    @RunWith(XJ4Runner.class)
    public static class FailingStart {
        @Manage(Recorder.class) private String a = "a";
        /**
         * a starts, then b throws during its start, so only a is undone.
         */
        @Manage(Broken.class) private String b = "b";

        @Test
        public void test() {
            log.add("test");
        }
    }

    @RunWith(XJ4Runner.class)
    public static class FailingTest {
        @Manage(Recorder.class) private String a = "a";

        @Test
        public void test() {
            log.add("test");
            // Failing after logging shows that managed fields still stop when the test itself
            // throws.
            fail("test failed");
        }
    }

    @Test
    public void whatStartedIsStoppedWhenAStartOrTheTestFails() {
        // The test body never runs, so "test" is absent from the log that follows.
        assertEquals(Arrays.asList("broken"), run(FailingStart.class));
        assertEquals(Arrays.asList("start a of FailingStart", "start b of FailingStart", "stop a of FailingStart"), log);

        log.clear();
        assertEquals(Arrays.asList("test failed"), run(FailingTest.class));
        assertEquals(Arrays.asList("start a of FailingTest", "test", "stop a of FailingTest"), log);
    }
}
