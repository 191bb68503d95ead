package com.ralvomex.Type;

import java.util.Comparator;

public class ReverseComparator implements Comparator {

	public ReverseComparator() {
	}

	// Descending order of the number that starts at index 16 and ends at the next '_'
	@Override
	public int compare(Object lhs, Object rhs) {
		String value_str = lhs.toString();
		
		int idx_e = value_str.indexOf("_", 16);
		// Each string needs a '_' somewhere after index 16, with only digits between; otherwise
		// substring or Long.valueOf throws. Example: 42 against 7 gives 7 - 42 = -35, so 42 sorts
		// first.
		long host_s = Long.valueOf(value_str.substring(16, idx_e));
		
	    value_str = rhs.toString();
	    idx_e = value_str.indexOf("_", 16);
	    long host_e = Long.valueOf(value_str.substring(16, idx_e));

	    return (int)(host_e - host_s);
	}
}
