package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.List;

public class JavaUtilListCollector implements Collectionable
{
	JavaUtilListCollector()
	  throws ClassNotFoundException
	{
	  Class.forName(decode(""));
	}

	List list;

	/**
	 *  Returns the element at the given index
	 *
	 *  @param  key  1-based index, or an array holding it as first element
	 *  @return      the element
	 */
	public Object item(Object key) throws AutomationException
	{
		if (key != null && (key.getClass().isArray()))
			key = Array.get(key, 0);
		if (key != null && key instanceof Number)
		{
			int idx;
			idx = ((Number)key).intValue();
	   	// Numeric key to be interpreted relative to 1, not 0
			Object o = list.get(idx-1);
			if (o == null)
				throw new AutomationException(2147614725L);
			return o;
		}
		else
		{
			
			Log.logMessage(ErrorMessages.translate(ErrorMessages.PARAMETER_NOT_A_NUMBER, key));
			throw new AutomationException(2147614725L);
		}
	}



	public void add (Object element, Object key, Object before, Object after) throws AutomationException
	{
    
  	if (key != null)
  	{
  		throw new AutomationException (2147614725L, ErrorMessages.KEY_CANNOT_BE_SPECIFIED);
  	}
		if (before != null)
		{
			if (after != null)
			throw new AutomationException (2147614725L, ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);
			
			// try to find element before
			int elementIndex = -1;
			if (before instanceof Number)
			{
				// numeric position is relative to 1
				elementIndex = ((Number)before).intValue() -1;
				list.add(elementIndex,element);
				return;
			}
			else
			{
				elementIndex = list.indexOf(before);
			}
			if (elementIndex == -1)
			{
				throw new AutomationException (2147614725L, ErrorMessages.BEFORE_OBJECT_NOT_FOUND);
			}
			list.add(elementIndex,element);
			return;
		}
		if (after != null)
		{
			if (before != null)
				throw new AutomationException (2147614725L, ErrorMessages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);
				
			// try to find element after
			int elementIndex =-1;
			if (after instanceof Number)
			{
				// numeric position is relative to 1, so it is the index to insert at
				elementIndex = ((Number)after).intValue(); 
				list.add(elementIndex,element);
				return;
			}
			else
			{
				elementIndex = list.indexOf(after);
			}

			
			if (elementIndex == -1)
			{
				throw new AutomationException (2147614725L, ErrorMessages.AFTER_OBJECT_NOT_FOUND);
			}
			list.add(elementIndex + 1,element);
			return;
		}
		list.add(element);		
	}

	public int count () throws AutomationException
	{
    
		return list.size();
	}

	/**
	 *  Returns an enumeration over the list
	 *
	 *  @return Enumeration
	 */
	public Enumeration _NewEnum() throws AutomationException
	{
		return new EnumerationWrapper(new ListIteratorAdapter(list.listIterator()));
	}

	/**
	 *  Removes an element, given by 1-based index or by value
	 *
	 *  @param  element               index or element to remove
	 *  @exception  AutomationException
	 */
	public void remove (Object element) throws AutomationException
	{
		if (element == null)
		{
			throw new AutomationException (2147614725L);
		}
		if (element instanceof Number)
		{
	  		// Numeric key to be interpreted relative to 1, not 0
			int idx = ((Number)element).intValue() -1;
			list.remove(idx);
			return;
		}

		boolean done = list.remove(element);
		if (!done)
		{
			throw new AutomationException (2147614725L,ErrorMessages.OBJECT_NOT_FOUND);
		}
	}

	
	/**
	 *  Accepts the collection if it is a List
	 *
	 *  @param  nativeCollection  the collection
	 *  @return                   true if it is handled
	 */
	public boolean canHandle(Object nativeCollection)
	{
		if (nativeCollection instanceof List)
		{
			list = (List) nativeCollection;
			return true;
		}
		else
			return false;
	}

	
  private static String decode(String value)
	{
		char[] charArray = value.toCharArray();
		int length = charArray.length;
		for (int aIdx=0;aIdx<length;aIdx++)
		{
			int c = charArray[aIdx];
			switch (aIdx %5)
			{
				case 0 :
				{
					c^=22;
					break;
				}
				case 1 :
				{
					c^=100;
					break;
				}
				case 2 :
				{
					c^=127;
					break;
				}
				case 3 :
				{
					c^=25;
					break;
				}
				default :
				{
					c^=109;
					break;
				}
			}
			charArray[aIdx]=(char)c;
		}
		return new String(charArray);
	}

}
