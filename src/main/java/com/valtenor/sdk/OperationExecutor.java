/*
 * Provides one static thread pool for SDK work. It has CPU count + 1 core threads, up to 2 × CPU
 * count + 1 threads, and a queue bounded at 128 tasks; extra threads idle for 1 second are
 * retired. For example, 4 CPUs give 5 core threads and at most 9.
 */
package com.valtenor.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to expose the EXECUTOR thread pool to the rest of the SDK
 */
abstract class OperationExecutor {

  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

  private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
    private final AtomicInteger counter = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, "BCOperation #" + counter.getAndIncrement());
    }
  };

  private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);

  /**
   * ThreadPoolExecutor adds threads beyond the core size only after 128 tasks are queued. With all
   * threads busy and the queue full, it rejects new tasks with a RejectedExecutionException.
   */
  public static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, workQueue, THREAD_FACTORY);
}
