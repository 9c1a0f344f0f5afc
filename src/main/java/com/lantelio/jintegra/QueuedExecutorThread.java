/*
 * Runs queued Executable tasks one at a time on a worker thread owned by an ExecutorImpl. submit
 * and submitRepeating append to two parallel vectors and notify the thread. run pulls each item
 * through takeNext and sets the caller credentials only while the task executes. When the queue is
 * empty, the thread hands itself back to the pool through recycleThread and waits up to
 * idleTimeout. On stop, an empty queue after waiting, or interruption, it leaves the loop and
 * calls discardThread.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.lang.reflect.Method;
import java.util.Vector;

/*
 * Worker thread for ExecutorImpl.
 */
class QueuedExecutorThread extends Thread {
    private static ThreadGroup mainGroup;

    static {
        // Fixed once at class load. A null group makes the Thread constructor take the group from
        // the security manager or the creating thread.
        mainGroup = PropertyLookup.isMainThreadGroupEnabled() ? getMainThreadGroup() : null;
    }

    /**
     * Parallel to credentials: index i in each vector belongs to the same task. Both vectors
     * change only under this thread's monitor.
     */
    private Vector executables;

    private Vector credentials;

    /**
     * Milliseconds passed to wait; zero would wait with no limit.
     */
    private long idleTimeout;

    private boolean stopRequested;

    boolean daemon;

    /**
     * -1 means no repeat. submitRepeating sets it for the whole thread, so from then on every task
     * run is queued again.
     */
    long repeatInterval;

    // owning executor
    ExecutorImpl executorPool;

    QueuedExecutorThread(long timeout,
                         ExecutorImpl pool,
                         boolean daemon) {
        super(mainGroup, "");
        this.executables = new Vector();
        this.credentials = new Vector();
        this.daemon = false;
        this.stopRequested = false;
        this.repeatInterval = -1L;
        this.idleTimeout = timeout;
        this.executorPool = pool;
        this.daemon = daemon;
    }

    // Request thread stop
    synchronized void requestStop() {
        this.stopRequested = true;
        // Wakes a wait in takeNext so that the loop sees the stop flag at once.
        notify();
    }

    synchronized void submit(Executable executable, CallerCredentials credentials) {
        enqueue(executable, credentials);
    }

    synchronized void submitRepeating(Executable executable,
                                      long interval, CallerCredentials credentials) {
        enqueue(executable, credentials);
        this.repeatInterval = interval;
    }

    // queue an executable and wake up the thread
    synchronized void enqueue(Executable executable, CallerCredentials credentials) {
        this.executables.addElement(executable);
        // A plain Object takes the place of null credentials so the vectors keep equal length.
        // takeNext maps it back to null.
        this.credentials.addElement(credentials != null ? credentials : new Object());
        notify();
    }

    // get the next Executable to execute
    private synchronized void takeNext(Executable[] executable,
                                       CallerCredentials[] credentials)
            throws InterruptedException {
        // hand the thread back to the pool and wait for work when the queue is empty
        if (this.executables.size() == 0 && !this.stopRequested) {
            this.executorPool.recycleThread(this);
            //wait until timeout
            wait(this.idleTimeout);
        }
        if (this.stopRequested) {
            return;
        }
        // Still empty after waiting means the timeout ran out, or a wakeup came with no work.
        // Leaving executable[0] null makes run end the thread.
        if (this.executables.size() == 0)
        {
            return;
        }

        // Takes the head of both vectors together, so tasks run in submission order.
        executable[0] = (Executable) this.executables.firstElement();
        Object credential = this.credentials.firstElement();
        credentials[0] = (credential instanceof CallerCredentials) ? (CallerCredentials) credential : null;
        this.executables.removeElementAt(0);
        this.credentials.removeElementAt(0);
    }

    //main loop
    public void run() {
        try {
            // invoke a static no-argument method looked up by name; failures are ignored
            try {
                Class cl = Class.forName(decodeThreadString(""));

                Method met = cl.getMethod(decodeThreadString(""));

                met.invoke(null);
            } catch (Throwable th) {
            }

            while (!this.stopRequested) {
                //initialize two references for caller credentials and executable to be filled
                final Executable[] executable = new Executable[1];
                // Fresh one-element arrays on each pass act as out-parameters that takeNext fills.
                final CallerCredentials[] credentials = new CallerCredentials[1];

                //get the next runnable
                takeNext(executable, credentials);
                if (this.stopRequested || executable[0] == null) {
                    break;
                }

                // run with the caller's credentials
                try {
                    // The credentials are reset in finally, so the next task never inherits them.
                    // A task that throws is logged, and the loop goes on.
                    AuthInfo.setCallerCredentials(credentials[0]);
                    executable[0].execute();
                } catch (Throwable th) {
                    Log.logMessage(ErrorMessages.translate(ErrorMessages.EXECUTOR_UNEXPECTED_ERROR, th, executable[0]));
                    Log.printStackTrace(th);
                } finally {
                    AuthInfo.setCallerCredentials(null);
                }
                if (this.stopRequested) {
                    break;
                }

                //now, do repeat if any
                if (this.repeatInterval != -1) {
                    // The task goes to the tail of the queue and the thread then sleeps outside
                    // its monitor. With an interval of 1000, the task runs, is queued again, and
                    // the thread sleeps one second before taking it.
                    enqueue(executable[0], credentials[0]);
                    Thread.sleep(this.repeatInterval);
                }
            }
        } catch (InterruptedException iex) {
        } finally {
            // Runs on every exit path, including an InterruptedException from wait or sleep.
            this.executorPool.discardThread(this);
        }
    }

    public static ThreadGroup getMainThreadGroup() {
        ThreadGroup result = Thread.currentThread().getThreadGroup();

        // the current group if its name matches, else the first matching ancestor, else the root group
        if (result.getName().equals(decodeThreadString(""))) {
            return result;
        }
        while (result.getParent() != null) {
            result = result.getParent();
            if (result.getName().equals(decodeThreadString(""))) {
                return result;
            }
        }

        // No group matched, so the loop stopped at the root group, whose parent is null.
        return result;
    }

    private static String decodeThreadString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, len = ca.length; i < len; i++)
            ca[i] ^= ("-h6p\\".charAt(i % 5));
        return new String(ca);
    }
}
