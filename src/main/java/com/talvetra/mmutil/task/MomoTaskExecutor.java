package com.talvetra.mmutil.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks off the main thread and reports their result or error on the main thread. Errors no
 * task handles itself go to the shared error processor, if one is set.
 */
public class MomoTaskExecutor {
    private static volatile TaskErrorProcessor taskErrorProcessor;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface TaskErrorProcessor {
        void processTaskError(Throwable t);
    }

    public static TaskErrorProcessor getTaskErrorProcessor() {
        return taskErrorProcessor;
    }

    public static void setTaskErrorProcessor(TaskErrorProcessor processor) {
        taskErrorProcessor = processor;
    }

    /**
     * Runs the task with these params on the user pool.
     */
    @SafeVarargs
    public static <Params> void executeTask(final Task<Params, ?, ?> task, final Params... params) {
        ThreadUtils.execute(ThreadUtils.TYPE_USER, new Runnable() {
            @Override
            public void run() {
                task.runTask(params);
            }
        });
    }

    public abstract static class Task<Params, Progress, Result> {
        protected abstract Result executeTask(Params[] params) throws Exception;

        protected void onTaskSuccess(Result result) {
        }

        protected void onTaskError(Exception e) {
            TaskErrorProcessor processor = taskErrorProcessor;
            if (processor != null) {
                processor.processTaskError(e);
            }
        }

        void runTask(Params[] params) {
            try {
                final Result result = executeTask(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskSuccess(result);
                    }
                });
            } catch (final Exception e) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskError(e);
                    }
                });
            }
        }
    }
}
