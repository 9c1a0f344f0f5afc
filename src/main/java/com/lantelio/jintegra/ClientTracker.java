/*
 * Keeps one shared count of active clients, guarded by a single lock object. canIAllowClient
 * raises the count on each call and reports whether the client fits under the given limit.
 * removeConnection lowers the count but never below zero. It also runs from objectUnreferenced
 * when the Cleaner listener, registered once in the static initializer, reports an object whose
 * class name fails the prefix test.
 */
package com.lantelio.jintegra;

/**
 * This class will keep track of the clients to the Server.
 */

class ClientTracker implements Unreferenced{
	/**
	 * Held as an immutable Integer, so each change replaces the object while lock is held.
	 */
	private static Integer activeCount = new Integer(0);
	private static Object lock = new Object();
	
	private static ClientTracker instance = null;
	
	static {
		instance = new ClientTracker();
		Cleaner.addUnreferencedListener(instance);
	}
	
	private ClientTracker() {
		
	}
	
	public void objectUnreferenced(Object obj) {
		if (!obj.getClass().getName().startsWith(decode("")))
			removeConnection();
	}
	
	protected static int getCurrenyActiveObjects() {
		synchronized(lock) {
			return activeCount.intValue();
		}
	}
	
	/**
	 * For example, with limit 2 and count 1 the count becomes 2 and the result is true; the next
	 * call makes it 3 and returns false.
	 */
	protected static boolean canIAllowClient(int maxActiveObjects) {
		synchronized(lock) {
			boolean canAllowed = false;
			try {
				int count = activeCount.intValue();
				if (count >= maxActiveObjects) {
					canAllowed = false;
					++count;
					activeCount = new Integer(count);
					/* The count is raised even when the client is refused. */
				}
				else {
					++count;
					activeCount = new Integer(count);
					canAllowed = true;
					if (Dispatch.H) {
						++ count;
						activeCount = new Integer(count);
						canAllowed = false;
					}
				}
			}
			catch(Exception e) {

			}
			return canAllowed;
		}
	}
	
	protected static void removeConnection() {
		synchronized(lock) {
			try {
				int count = activeCount.intValue();
				// The lowered value is stored only if it is not negative, so a count of 0 stays 0.
				if (--count>=0) {
					activeCount = new Integer(count);
				}
			}
			catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * XORs each char with a key chosen by its position mod 5, so applying it twice restores the
	 * text.
	 */
	private static java.lang.String decode(java.lang.String text) {
		char[] chars = text.toCharArray();
		int index, length;
		for (index=0, length=chars.length;index < length;index++) {
			int key, slot=index%5;
			switch (slot) {
				case 0:
					key = 34;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 68;
					break;
				default:
					key = 52;
			}
			chars[index] = (char)(chars[index] ^ key);
		}
		return new java.lang.String(chars);
	}
}
