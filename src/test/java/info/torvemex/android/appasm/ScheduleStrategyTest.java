/*
 * Checks two schedule strategies on the same small DAG of beans registered with AppAsm. graph()
 * registers three Step beans (ids 2 to 4) and builds the DAG, and run(Step) records each bean's
 * name and thread. MainThreadScheduleStrategy is checked for dependency order, main-thread
 * placement of RunOnMainThread beans and the cost file it writes, and DAG.substract is also
 * checked. HigherCostFirstStrategy is checked for listener events and the costs it saves, even
 * when restoring costs fails. Each test calls graph() itself, so registration with AppAsm happens
 * again in every test.
 */
package info.torvemex.android.appasm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import info.torvemex.android.appasm.strategy.HigherCostFirstStrategy;
import info.torvemex.android.appasm.strategy.MainThreadScheduleStrategy;
import info.torvemex.android.appasm.strategy.RunOnMainThread;
import info.torvemex.android.appasm.strategy.ScheduleStrategyListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/** A DAG of beans run in dependency order by both strategies, with costs saved and restored. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleStrategyTest {
    /**
     * Gives each test its own cost file, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Step {
        final String name;
        Step(String name) { this.name = name; }
    }

    /**
     * The RunOnMainThread marker is what the first test relies on to require the main looper's
     * thread for "ui".
     */
    public static class MainStep extends Step implements RunOnMainThread {
        MainStep(String name) { super(name); }
    }

    /**
     * Synchronized because the strategies may call run from worker threads at the same time.
     */
    private final List<String> order = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Thread> threads = Collections.synchronizedMap(new HashMap<>());

    /** 0 -> 2 -> 3 -> 1 and 0 -> 4 -> 1; beans 2..4, where 3 must run on the main thread. */
    private DAG graph() {
        AppAsm.register(new BeanDefinition<>(2, Step.class), new Step("load"));
        AppAsm.register(new BeanDefinition<>(3, MainStep.class), new MainStep("ui"));
        AppAsm.register(new BeanDefinition<>(4, Step.class), new Step("net"));
        DAG dag = new DAG();
        dag.addEdge(DAG.START_ID, 2);
        dag.addEdge(2, 3);
        dag.addEdge(3, DAG.END_ID);
        dag.addEdge(DAG.START_ID, 4);
        dag.addEdge(4, DAG.END_ID);
        return dag;
    }

    /**
     * Returns Unit because the strategies take a Kotlin function. Recording the thread lets the
     * test see where each bean ran.
     */
    private Unit run(Step step) {
        order.add(step.name);
        threads.put(step.name, Thread.currentThread());
        return Unit.INSTANCE;
    }

    @Test
    public void mainThreadStrategyKeepsOrderAndSavesCosts() throws Exception {
        File store = folder.newFile("costs");
        // The store is written with two lines before scheduling, so the strategy has existing
        // content to restore; after scheduling it must hold ten lines.
        Files.write(store.toPath(), "2\n5\n".getBytes());
        MainThreadScheduleStrategy<Step> strategy = new MainThreadScheduleStrategy<>(store, 2, this::run);
        DAG dag = graph();
        strategy.schedule(dag);

        assertEquals(3, order.size());
        assertTrue(order.indexOf("load") < order.indexOf("ui"));
        assertSame(Looper.getMainLooper().getThread(), threads.get("ui"));
        List<String> lines = Files.readAllLines(store.toPath());
        assertEquals(10, lines.size());
        // Taking nodes 2 and 3 keeps the path START→2→3→END, adds no START→3 shortcut, and drops
        // node 4 altogether, as the two assertions check edge by edge.
        DAG sub = dag.substract(new HashSet<>(List.of(2, 3)));
        assertTrue(sub.contains(DAG.START_ID, 2) && sub.contains(2, 3) && sub.contains(3, DAG.END_ID));
        assertTrue(!sub.contains(DAG.START_ID, 3) && sub.get(4) == null);
    }

    @Test
    public void asyncScheduleReportsOnceAndSavesCosts() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        Map<Integer, Long> saved = new HashMap<>();
        HigherCostFirstStrategy<Step> strategy = new HigherCostFirstStrategy<Step>(2, this::run) {
            // Restoring always throws here, so a completed future proves the async path goes on
            // without stored costs.
            @Override public Map<Integer, Long> restoreScheduleCosts() { throw new IllegalStateException("no store"); }
            @Override public void saveScheduleCosts(Map<Integer, Long> costs) { saved.putAll(costs); }
        };
        strategy.setScheduleStrategyListener(new ScheduleStrategyListener<Step>() {
            public void onPrepare(int totalSize) { events.add("prepare " + totalSize); }
            public void onNodeStart(Step bean) { }
            public void onNodeEnd(Step bean, long nanos, Exception error) { events.add("end " + bean.name); }
            public void onFinish() { events.add("finish"); }
        });
        // get waits up to 10 seconds and throws TimeoutException if the schedule never finishes,
        // failing the test.
        strategy.scheduleAsync(graph()).get(10, TimeUnit.SECONDS);

        // totalSize is 5 because START and END count with beans 2 to 4. Five events in all means
        // prepare, three node ends and finish, so the listener hears no node end for START or END.
        // Saved costs still cover all five ids, 0 to 4.
        assertEquals("prepare 5", events.get(0));
        assertEquals("finish", events.get(events.size() - 1));
        assertEquals(5, events.size());
        assertEquals(new HashSet<>(List.of(0, 1, 2, 3, 4)), saved.keySet());
    }
}
