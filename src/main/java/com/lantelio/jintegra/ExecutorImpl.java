package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Default, cross-thread callback executor
 * 
 */
public class ExecutorImpl implements Executor
{
	// implmentation of keyed threads based on use of Hashtables to find
	// the thread to dispatch callbacks to depending on the callback key value...

	// is this implementation of keyed threading enabled ?
	private boolean keyedThreadsEnabled = PropertyLookup.isKeyedThreadsEnabled();

	// hashtable of all keyed threads against their keys
	private Hashtable threadsByKey = new Hashtable();

	// hashtable of all keys against their keyed threads
	private Hashtable keysByThread = new Hashtable();




	// the collection of threads currently alloocated (at the application level) -- all access to this must be synchronized
	private Vector activeThreads = new Vector();

	// the collectionof currently unallocated threads
	private Vector idleThreads = new Vector();

	// the collection of currently active oneshot threads. unused, once used (and inactive) threads are stored in idleOneShotThreads
	private Vector activeOneShotThreads = new Vector();
	// the collection of currently idle oneshot threads
	private Vector idleOneShotThreads = new Vector();

	private int keyedThreadCount;

	// how long to maintain idle threads for
	private long idleThreadTimeout;


	// maximum number of threads to be allocated and active at any one time
	private int maxThreads = PropertyLookup.getMaxThreads();

	// a counter used to name threads
	private long threadCounter = 0;

	/**
	 * removes the given thread from the keyed thread tables or from the thread lists
	 */
	synchronized void discardThread(QueuedExecutorThread t) {

		boolean breakOut = Dispatch.controlFlag;
		if(t.daemon){


			if(keyedThreadsEnabled){
				Object key = keysByThread.remove(t);
				if(key != null){
					threadsByKey.remove(key);
				}else{
					return;
				}
				if(!breakOut) return;

			}

			activeThreads.removeElement(t);
			idleThreads.removeElement(t);
			if(!breakOut) return;

		}

		activeOneShotThreads.removeElement(t);
		idleOneShotThreads.removeElement(t);
	}


	/**
	 * called  when a thread has finished; the thread is moved from the
	 * active list to the idle list and a waiting caller is notified
	 */
	void recycleThread(QueuedExecutorThread t)
	{
		if(t.daemon){
			synchronized(this)
			{
				if(activeThreads.removeElement(t)){
					idleThreads.addElement(t);
					notify();
				}
			}
		} else {
			synchronized(this)
			{
				if(activeOneShotThreads.removeElement(t)){
					idleOneShotThreads.addElement(t);
				}
			}
		}
	}






	/**
	 * called when a thread is allocated to an object; an idle thread is taken
	 * (or a new one created) and moved to the active list. While the maximum
	 * number of threads is active the caller waits.
	 */
	private synchronized QueuedExecutorThread acquireThread()
	{
		boolean breakOut = Dispatch.controlFlag;
		while(true){

			// take or create a thread unless the maximum number is already active
			if(activeThreads.size() != maxThreads && !breakOut){

				// sanity check -- no idle threads...
				if(idleThreads.size() == 0) {
					QueuedExecutorThread qet = new QueuedExecutorThread(idleThreadTimeout, this, true);
					qet.setDaemon(true);
					qet.setName(decode("") + (threadCounter++));
					activeThreads.addElement(qet);
					return qet;
				}

				QueuedExecutorThread qet = (QueuedExecutorThread) idleThreads.firstElement();
				idleThreads.removeElementAt(0);

				activeThreads.addElement(qet);
				return qet; // we are finished

			}

			// otherwise wait until a thread is recycled
			try
			{
				this.wait();
			}catch(InterruptedException ie){
				// ignored; the available threads are checked again
			}

		}
	}


	/**
	 * called when a one-shot thread is needed; an idle one-shot thread is taken
	 * (or a new one created) and moved to the active one-shot list.
	 */
	private synchronized QueuedExecutorThread acquireOneShotThread()
	{

		QueuedExecutorThread t = null;

		// sanity check -- no idle threads...
		if(idleOneShotThreads.size() == 0) {

			t = new QueuedExecutorThread(idleThreadTimeout, this, false); // there is no limit to the number of oneshot threads (clearly thats a bad idea in general, but its up to the application to decide that...)
			t.setDaemon(true);
			t.setName(decode(""));

		} else {

			t = (QueuedExecutorThread) idleOneShotThreads.firstElement();
			idleOneShotThreads.removeElementAt(0);

		}

		activeOneShotThreads.addElement(t);
		return t;
	}





	/**
	 * Executes the given callback. Without an execution context a 'one-shot'
	 * thread is used; otherwise the callback is queued on a keyed or pooled thread.
	 *
	 * @param r	the callback
	 * @param executionContext	optional linear execution context for function
	 * @param callerCredentials optional credentials for callback execution
	 *
	 */
	public boolean executeOnce(Executable r, Object executionContext, CallerCredentials callerCredentials){

		if(executionContext == null){

			QueuedExecutorThread t = acquireOneShotThread();
			t.submit(r, callerCredentials);
			if(!t.isAlive()) t.start();
			return true;

		} else {

			QueuedExecutorThread t = null;

			if(keyedThreadsEnabled){

				synchronized(this){

					// get the thread for the thread context, if it exists
					t = (QueuedExecutorThread) threadsByKey.get(executionContext);

					// otherwise start a thread for the thread context, if we can
					if(t == null){

						// can we create a new thread
						if(threadsByKey.size() >= maxThreads) return false;

						t = new QueuedExecutorThread(idleThreadTimeout, this, true);
						t.setDaemon(true);

						t.setName(decode("") + (keyedThreadCount++));

						t.start();

						threadsByKey.put(executionContext, t);
						keysByThread.put(t, executionContext);

					}
				}

				// having located/created a suitable thread for the thread context, queue the callback for execution on that thread
				t.enqueue(r, callerCredentials);

				return true;

			} else {

				t = acquireThread();
				if(t != null){
					t.enqueue(r, callerCredentials);
					if(!t.isAlive()) t.start();
					return true;
				}

				// shouldn't ever get here
				return false;
			}

		}

	}

	public Object getCurrentThreadContext()
	{
		return keysByThread.get(Thread.currentThread());
	}

	public void setCurrentThreadContext(Object key)
	{
		keysByThread.put(Thread.currentThread(), key);
	}

	public void clearCurrentThreadContext()
	{
		keysByThread.remove(Thread.currentThread());
	}


	public void executeRepeatedly(Executable r, long interval){

		QueuedExecutorThread t = new QueuedExecutorThread(idleThreadTimeout, this, false);
		t.setDaemon(true);
		t.setName(decode("") + r);

		t.submitRepeating(r, interval, null);
		t.start();

	}

	/**
	 * discards the thread associated with a particular thread context
	 *
	 * @param threadContext the thread context
	 */
	public void releaseThreadContext(Object threadContext)
	{
		QueuedExecutorThread t = (QueuedExecutorThread) threadsByKey.get(threadContext);
		if(t != null) t.requestStop();
	}

	/**
	 * reports whether new threads can be started
	 */
	public boolean isThreadingAvailable(){

		// fails in environments where threads cannot be started
		try{
			Thread t = new Thread(decode(""));
			t.setDaemon(true);
			t.start();
			return true;
		}catch(Throwable ex){

			return false;
		}
	}

	/**
	 * Sets how long idle threads are kept
	 *
	 */
	public void setIdleThreadTimeout(long idleThreadTimeout)
	{
		this.idleThreadTimeout = idleThreadTimeout;
	}

	private static String decode(String s){
		char[] d = s.toCharArray();
		int k;
		for (int i = 0; i < d.length; i++) {
			switch (i % 5) {
			case 0:
				k = 122;
				break;
			case 1:
				k = '\r';
				break;
			case 2:
				k = '|';
				break;
			case 3:
				k = '`';
				break;
			default:
				k = '\001';
				break;
			}
			d[i] = ((char) (d[i] ^ k));
		}
		return new String(d);
	}
}
