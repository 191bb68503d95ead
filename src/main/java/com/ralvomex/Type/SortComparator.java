/*
 * Orders items ascending by the number in the first two characters of their toString text; for
 * example, "03x" gives 3 and "12y" gives 12, so 3 - 12 places "03x" first.
 */
package com.ralvomex.Type;

import java.util.Comparator;

public class SortComparator implements Comparator{

	@Override
	public int compare(Object lhs, Object rhs) {
	    int value1 = Integer.valueOf(lhs.toString().substring(0,2));
	    int value2 = Integer.valueOf(rhs.toString().substring(0,2));

	    return value1 - value2;
	}

}
