/*
 * Sorts by simple name, then by the member's toString text, which for methods lists the parameter
 * types, so overloads tie-break by signature.
 */
package com.lantelio.java2com;

import java.lang.reflect.Member;
import java.util.Comparator;

/**
 * Orders the methods or fields of a ClassTreeNode's class by name, overloads by their signature.
 */
class MemberComparator implements Comparator {

	public int compare(Object a, Object b) {
		int c = ((Member)a).getName().compareTo(((Member)b).getName());
		return c != 0 ? c : a.toString().compareTo(b.toString());
	}
}
