package com.lantelio.jintegra;

import static org.junit.Assert.assertTrue;

import com.lantelio.spi.Executable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The shipped executor runs an Executable once, in a context, and repeatedly. */
public class ExecutorImplTest
{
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
    executor.executeRepeatedly(countDown(repeated), 10);
    assertTrue(repeated.await(5, TimeUnit.SECONDS));
  }
}
