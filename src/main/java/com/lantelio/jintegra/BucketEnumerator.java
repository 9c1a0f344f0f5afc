/*
 * Walks a bucket array from its last slot down to slot 0, following each slot's chain through next
 * and yielding each entry's key or value as chosen at construction. hasMoreElements and
 * nextElement share index and nextEntry, so hasMoreElements may be called any number of times
 * before nextElement without skipping entries.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Enumerates the keys or values of a bucket array of hash entries. */

class BucketEnumerator implements Enumeration
{
	boolean returnKeys;
	int index;
	HashEntry[] buckets;
	HashEntry nextEntry;

	BucketEnumerator(HashEntry[] buckets,boolean returnKeys)
	{
		this.buckets = buckets;
		this.returnKeys = returnKeys;
		// Starting at the length lets the pre-decrement in both scans visit slot length-1 first;
		// an empty array ends the walk at once, and nextElement then throws
		// NoSuchElementException.
		index = buckets.length;
	}

	public boolean hasMoreElements()
	{
		if(nextEntry != null){
			return true;
		}
		while(index-- > 0)
		{
			if((nextEntry = buckets[index]) != null){
				return true;
			}
		}
		return false;
	}

	public Object nextElement()
	{
		if(nextEntry == null){
			while((index-- > 0) && ((nextEntry = buckets[index]) == null))
			{
				;
			}
		}
		if(nextEntry != null){
			HashEntry e = nextEntry;
			nextEntry = e.next;
			return returnKeys ? e.key : e.value;
		}
		throw new NoSuchElementException(decodeString(""));
	}

	/** Decode the obfuscated strings. */

	private static String decodeString(String input)
	{
		final char XOR_MASK[] =
		{
			'^','n','b','L','V'
		};
		char[] data = input.toCharArray();
		for(int i = 0, len = data.length;i < len;i++)
		{
			data[i] ^= XOR_MASK[i % XOR_MASK.length];
		}
		return new String(data);
	}
}
