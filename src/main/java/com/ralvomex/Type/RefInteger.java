/*
 * A mutable int box that methods can update in place through Add, Set and Get; the public value
 * field can also be used directly, and Add wraps on overflow like plain int addition.
 */
package com.ralvomex.Type;

public class RefInteger {

	public int value = 0;

	public RefInteger(int t_value) {
		this.value = t_value;
	}
	
	public void Add(int t_value) {
		this.value = this.value + t_value;
	}
	
	public void Set(int t_value) {
		this.value = t_value;
	}

	public int Get() {
		return this.value;
	}
}
