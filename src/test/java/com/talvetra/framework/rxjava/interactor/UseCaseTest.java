/*
 * Exercises the use-case base classes and Flowable tasks under Robolectric. Work runs on a pool
 * and results are posted to the paused main looper, so each check drains that looper through
 * idleUntil before asserting. The seen list carries over between steps of the first test, so the
 * error check reads index 3 after the three numbers. Cancel hooks are expected to fire on dispose
 * only for streams that have not finished.
 */
package com.talvetra.framework.rxjava.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvetra.framework.rxjava.executor.impl.ExecutorFactory;
import com.talvetra.framework.rxjava.util.FlowableMomoTask;
import com.talvetra.mmutil.task.MMThreadExecutors;
import com.talvetra.mmutil.task.MomoTaskExecutor;

import io.reactivex.Flowable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Use cases on the pools with results on the main thread, cancel hooks, and Flowable tasks. */
@RunWith(RobolectricTestRunner.class)
public class UseCaseTest {
    private final List<Object> seen = new ArrayList<>();

    /**
     * Each round drains the main looper and sleeps 10 ms, up to 500 rounds (about 5 s). Pool
     * threads post callbacks there, and the paused Robolectric looper runs them only when idled.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private class Numbers extends IterableUseCase<Integer, Integer> {
        Numbers() {
            // Subscribes on the user pool and delivers on the UI thread, which the first test
            // checks through the thread of the first onNext.
            super(MMThreadExecutors.INSTANCE.getUser(), ExecutorFactory.f().getUIThread());
        }

        @Override
        protected Flowable<Integer> buildUseCaseFlowable(Integer n) {
            return n < 0 ? Flowable.error(new IllegalStateException("negative")) : Flowable.range(1, n);
        }

        @Override
        protected Flowable<Integer> buildIterableUseCaseFlowable(Integer n) {
            // Never emits or ends, so a subscription from executeNext stays live until dispose.
            return Flowable.never();
        }
    }

    @Test
    public void useCaseDeliversOnMainAndRunsCancelHookOnlyBeforeCompletion() throws Exception {
        Numbers useCase = new Numbers();
        AtomicBoolean done = new AtomicBoolean();
        List<Thread> threads = new ArrayList<>();
        useCase.execute(new CommonSubscriber<Integer>() {
            @Override public void onNext(Integer v) { seen.add(v); threads.add(Thread.currentThread()); }
            @Override public void onComplete() { done.set(true); }
        }, 3);
        idleUntil(done::get);
        assertEquals(List.of(1, 2, 3), seen);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        // A subscriber without onError is expected to hand the error to this processor, which
        // appends it to seen as the fourth entry.
        MomoTaskExecutor.setTaskErrorProcessor(seen::add);
        useCase.execute(new CommonSubscriber<Integer>(), -1);
        idleUntil(() -> seen.size() == 4);
        assertEquals("negative", ((Throwable) seen.get(3)).getMessage());

        List<String> hooks = new ArrayList<>();
        // Only this hook should run on dispose. The other stream has completed, so its hook is
        // dropped.
        useCase.executeNext(new CommonSubscriber<Integer>(), () -> hooks.add("interrupted"));
        AtomicBoolean completed = new AtomicBoolean();
        useCase.execute(new CommonSubscriber<Integer>() {
            @Override public void onComplete() { completed.set(true); }
        }, 1, () -> hooks.add("completed-then-cancelled"));
        idleUntil(completed::get);
        useCase.dispose();
        assertEquals(List.of("interrupted"), hooks);
    }

    @Test
    public void flowableTaskReturnsFirstItemAndUnwrapsCheckedErrors() throws Exception {
        List<Object> results = new ArrayList<>();
        MomoTaskExecutor.executeTask(new FlowableMomoTask<String, Void, String>() {
            // Two items are emitted, but only the first is expected to reach onTaskSuccess.
            @Override protected Flowable<String> getFlowable(String[] params) { return Flowable.just(params[0] + "!", "later"); }
            @Override protected void onTaskSuccess(String result) { results.add(result); }
        }, "x");
        MomoTaskExecutor.executeTask(new FlowableMomoTask<String, Void, String>() {
            @Override protected Flowable<String> getFlowable(String[] params) { return Flowable.error(new IOException("io")); }
            @Override protected void onTaskError(Exception e) { results.add(e); }
        });
        // The two tasks may finish in either order. So the success is found by value, and the
        // error is then checked by its exact class, not a wrapper.
        idleUntil(() -> results.size() == 2);
        assertTrue(results.contains("x!"));
        results.remove("x!");
        assertEquals(IOException.class, results.get(0).getClass());
    }
}
