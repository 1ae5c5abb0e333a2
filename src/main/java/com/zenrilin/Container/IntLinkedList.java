/*
 * Singly linked FIFO queue of ints: Add appends at the tail in constant time, and PopFront
 * detaches the root node and returns it, or returns null when the list is empty.
 */
package com.zenrilin.Container;

public class IntLinkedList {
	public class IntListBin
	{
		public IntListBin next;
		public int value;
		public IntListBin(int val) {
			this.value = val;
		}
	}
	
	private IntListBin root;
	private IntListBin tail;
	
	public void Add(int val)
	{
		if(this.root == null) {
			this.root = new IntListBin(val);
			this.tail = this.root;
		} else {
			this.tail.next = new IntListBin(val);
			this.tail = this.tail.next;
		}
	}
	
	public IntListBin PopFront() {
		IntListBin retval = this.root;
		if(this.root != null) {
			this.root = this.root.next;
		}
		return retval;
	}
	
	public boolean IsEmpty() {
		return this.root == null;
	}
}
