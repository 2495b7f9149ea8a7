/*
 * Checks that the named pools run work on threads with their expected name prefixes, whether
 * reached as coroutine dispatchers, Rx executors or the job pool, and that they keep working after
 * whenNeedClean. It also checks tagged delayed posts on the main looper. Cancelling with a
 * distinct but equal tag object removes only the matching posts, and runOnUiThread from a worker
 * queues the task instead of running it inline. Waits are bounded, so a stuck pool fails the test
 * instead of hanging it.
 */
package com.talvetra.mmutil.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvetra.framework.rxjava.executor.impl.ExecutorFactory;
import com.talvetra.module_thread.task.AbsJob;
import com.talvetra.module_thread.task.ThreadPool;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The named pools as dispatchers and Rx executors, the job pool, and tagged main-thread posts. */
@RunWith(RobolectricTestRunner.class)
public class ExecutorsTest {

    /**
     * Runs one task on the executor and returns the name of the thread that ran it; if nothing
     * runs within five seconds, get throws TimeoutException.
     */
    private static String threadOf(java.util.concurrent.Executor executor) throws Exception {
        CompletableFuture<String> name = new CompletableFuture<>();
        executor.execute(() -> name.complete(Thread.currentThread().getName()));
        return name.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void poolsRunWorkAndComeBackAfterCleaning() throws Exception {
        String onInner = (String) BuildersKt.runBlocking(MMDispatchers.INSTANCE.getInner(),
                (scope, continuation) -> Thread.currentThread().getName());
        assertTrue(onInner, onInner.startsWith("MMPool-2"));
        assertTrue(threadOf(MMThreadExecutors.INSTANCE.getUser()).startsWith("MMPool-1"));
        assertTrue(threadOf(ExecutorFactory.f().getIsolatedExecutor()).startsWith("MMIsolated"));

        // After the clean, the inner pool still hands out threads with the same prefix.
        MThreadUtilsKt.whenNeedClean();
        assertTrue(threadOf(MMThreadExecutors.INSTANCE.getInner()).startsWith("MMPool-2"));

        CompletableFuture<String> job = new CompletableFuture<>();
        ThreadPool.submit(new AbsJob() {
            @Override
            protected void run() {
                // The job's tag, the name given to submit and the worker's thread name all go into
                // one string, so a single assertion checks all three.
                job.complete(getTAG() + "/" + getName() + "@" + Thread.currentThread().getName());
            }
        }, "load");
        assertTrue(job.get(5, TimeUnit.SECONDS).startsWith("ThreadPool/load@ThreadPool"));
    }

    @Test
    public void delayedWorkGoesOnAfterThePoolIsCleaned() throws Exception {
        // The delay stays suspended on the inner dispatcher while the pool is cleaned; the job
        // must still finish and not be cancelled.
        Job job = BuildersKt.launch(GlobalScope.INSTANCE, MMDispatchers.INSTANCE.getInner(), CoroutineStart.DEFAULT,
                (scope, continuation) -> DelayKt.delay(300, continuation));
        MThreadUtilsKt.whenNeedClean();
        // Polls for at most about five seconds: 500 rounds of 10 ms.
        for (int i = 0; i < 500 && !job.isCompleted(); i++) Thread.sleep(10);
        assertTrue(job.isCompleted() && !job.isCancelled());
    }

    @Test
    public void taggedPostsAreCancelledByEqualTags() throws Exception {
        List<String> ran = new ArrayList<>();
        Runnable a = () -> ran.add("a");
        Runnable b = () -> ran.add("b");
        Runnable c = () -> ran.add("c");
        ThreadPool.postDelayed(1000, a, 100);
        ThreadPool.postDelayed(1000, b, 100);
        ThreadPool.postDelayed("page", c, 100);
        // A newly boxed Long, not the object passed when posting, still cancels a and only a; b,
        // posted with the same tag, still runs.
        ThreadPool.cancelSpecificRunnable(Long.valueOf(1000), a);
        // A StringBuilder holding "page" cancels every post tagged "page", so tags are matched by
        // their text.
        ThreadPool.cancelAllRunnables(new StringBuilder("page"));
        // Advances the main looper past the 100 ms delay so that the surviving posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("b"), ran);

        assertTrue(ThreadPool.isMainThread());
        Thread worker = new Thread(() -> ThreadPool.runOnUiThread(() -> ran.add("ui")));
        worker.start();
        worker.join();
        // Posted from another thread, the task waits on the main looper and runs only once the
        // looper is idled.
        assertEquals(List.of("b"), ran);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("b", "ui"), ran);
    }
}
