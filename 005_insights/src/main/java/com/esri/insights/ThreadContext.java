/*
 * Keeps a per-thread map of non-empty strings and carries it into tasks that run on executor
 * threads. ContextPreservingRunnable captures the submitting thread's Context object and the
 * thread itself when it is constructed. Run on another thread, it installs that same object, runs
 * the task and then clears the thread-local. Because the object is shared rather than copied, both
 * threads see later puts, which the concurrent map allows.
 */
package com.esri.insights;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

/**
 * Grab the thread context on construction.
 * <p/>
 * Place the thread context on execution.
 */
public class ThreadContext {
    private static final ThreadLocal<Context> local = ThreadLocal.withInitial(Context::new);

    private static void setContext(Context context) {
        local.set(context);
    }

    public static Context getContext() {
        return local.get();
    }

    public static void remove() {
        local.remove();
    }

    public static Future<?> contextPreservingSubmit(Runnable task, ExecutorService executorService) {
        return executorService.submit(new ContextPreservingRunnable(task));
    }

    public static class Context {
        private final Map<String, String> map;

        public Context() {
            this.map = new ConcurrentHashMap<>();
        }

        public void put(String key, String value) {
            // Null or empty values are skipped, so they never overwrite an existing entry.
            if (!StringUtils.isEmpty(value)) {
                map.put(key, value);
            }
        }

        public String get(String key) {
            return map.get(key);
        }
    }

    public static class ContextPreservingRunnable implements Runnable {
        private final Context context;
        private final Runnable runnable;
        private final Thread thread;

        public ContextPreservingRunnable(Runnable runnable) {
            this.runnable = runnable;
            this.context = getContext();
            this.thread = Thread.currentThread();
        }

        @Override
        public void run() {
            if (Thread.currentThread() != thread) {
                setContext(context);
                try {
                    runnable.run();
                } finally {
                    // Clearing afterward means the pooled thread's next task starts from a fresh
                    // Context made by withInitial.
                    remove();
                }
            } else {
                // Run inline on the submitting thread, the caller's context is already in place
                // and must not be removed.
                runnable.run();
            }
        }
    }
}
