/*
 * Checks ExecutorImpl's one-shot and repeating runs by counting down latches from Executables. It
 * also checks that a QueuedExecutorThread running a repeating task sets the submitter's
 * CallerCredentials on its thread. Each wait is capped at five seconds, so a task that never runs
 * fails the test instead of hanging it.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertTrue;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.lang.reflect.Field;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The shipped executor runs an Executable once, in a context, and repeatedly. */
public class ExecutorImplTest
{
  /**
   * Each execution counts the latch down once.
   */
  private static Executable countDown(final CountDownLatch latch)
  {
    return new Executable()
    {
      public void execute()
      {
        latch.countDown();
      }
    };
  }

  @Test
  public void runsOnceAndRepeatedly() throws Exception
  {
    ExecutorImpl executor = new ExecutorImpl();
    executor.setIdleThreadTimeout(1000);

    CountDownLatch once = new CountDownLatch(2);
    assertTrue(executor.executeOnce(countDown(once), null, null));
    assertTrue(executor.executeOnce(countDown(once), "context", null));
    assertTrue(once.await(5, TimeUnit.SECONDS));

    CountDownLatch repeated = new CountDownLatch(3);
    // A latch of three passes only after at least three runs.
    executor.executeRepeatedly(countDown(repeated), 10);
    assertTrue(repeated.await(5, TimeUnit.SECONDS));
  }

  @Test
  public void repetitionsKeepTheCallersCredentials() throws Exception
  {
    final CallerCredentials caller = new CallerCredentialsImpl("domain", "user", true);
    // AuthInfo keeps the current credentials in a private static ThreadLocal. It is read here by
    // reflection with a null receiver.
    final Field current = AuthInfo.class.getDeclaredField("callerCredentials");
    current.setAccessible(true);
    final CountDownLatch twice = new CountDownLatch(2);
    QueuedExecutorThread t = new QueuedExecutorThread(1000, new ExecutorImpl(), true);
    // A daemon thread, so one that requestStop does not end cannot keep the JVM running.
    t.setDaemon(true);
    t.submitRepeating(new Executable()
    {
      public void execute()
      {
        try
        {
          if (((ThreadLocal) current.get(null)).get() == caller)
            twice.countDown();
        }
        catch (IllegalAccessException e)
        {
        }
      }
    }, 10, caller);
    t.start();
    assertTrue(twice.await(5, TimeUnit.SECONDS));
    t.requestStop();
  }
}
