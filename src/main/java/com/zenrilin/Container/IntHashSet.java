/*
 * Integer set using separate chaining: each value is hashed with FNV-1a 32-bit, reduced modulo
 * numValues to choose a slot, and stored in a doubly linked chain of HashBucket nodes. The table
 * never grows, so numValues is fixed after construction and chains lengthen as values are added.
 * Add does not look for an existing value, so a value added twice takes two nodes.
 */
package com.zenrilin.Container;

import ij.IJ;

import org.getopt.util.hash.FNV1a32;

public class IntHashSet
{
	private FNV1a32 hasher = new FNV1a32();
	private final int INITIAL_SIZE = 500;
	private final float RESIZE_FACTOR = 1.5f;
	
	private class HashBucket
	{
		public int val;
		public HashBucket prev;
		public HashBucket next;
		
		public HashBucket(int v)
		{
			this.val = v;
		}
		
		public void addBefore(HashBucket bucket)
		{
			if(this.prev != null)
			{
				this.prev.next = bucket;
				bucket.prev = this.prev;
			}
			
			this.prev = bucket;
			bucket.next = this;
		}
		
		public void addAfter(HashBucket bucket)
		{
			if(this.next != null)
			{
				this.next.prev = bucket;
				bucket.next = this.next;
			}
			
			this.next = bucket;
			bucket.prev = this;
		}
	}
	
	long numValues;
	HashBucket[] values;
	
	public IntHashSet(int capacity) {
		// Three quarters of the requested capacity plus one; e.g. capacity 100 gives 76 slots
		// reachable by the modulo, and the array gets one extra entry.
		this.numValues = (int)((double)capacity * 0.75 + 1.0);
		this.values = new HashBucket[(int)this.numValues + 1];
	}
	
	public IntHashSet() {
		this.numValues = INITIAL_SIZE;
		this.values = new HashBucket[(int)this.numValues + 1];
	}
	
	public long GetCapacity()
	{
		return this.numValues;
	}
	
	//TODO: Implement resizing
	
	public void Add(int val) {
		int idx = (int) (this.hasher.getHash(val) % this.numValues);
		try {
			if(this.values[idx] == null) {
				this.values[idx] = new HashBucket(val);
			} else {
				// New values are linked directly after the head node, so the first value stays at
				// the head of its slot.
				this.values[idx].addAfter(new HashBucket(val));
			}
		} catch(Exception e) {
			long hash = this.hasher.getHash(val); 
			IJ.log(String.format("Hash was: %s, raw index was %s, int index was  %d", 
					String.valueOf(hash),
					String.valueOf(hash % this.numValues),
					(int)(hash % this.numValues)));

			throw e;
		}
	}
	
	public boolean Contains(int val)
	{
		int idx = (int)(this.hasher.getHash(val) % this.numValues);
		HashBucket bucket = this.values[idx];
		// Walks the chain from the slot's head until a node holds val; an empty slot returns false
		// at once.
		while(bucket != null)
		{
			if(bucket.val == val)
			{
				return true;
			}
			bucket = bucket.next;
		}
		
		return false;
	}
	
	public void Remove(int val)
	{
		int idx = (int)(this.hasher.getHash(val) % this.numValues);
		HashBucket bucket = this.values[idx];
		while(bucket != null)
		{
			if(bucket.val == val)
			{
				// A head node is replaced by its successor, otherwise its predecessor is linked
				// past it; the successor is linked back to the predecessor. Only the first
				// matching node is unlinked, so a value added twice is still found afterwards.
				if(bucket.prev == null)
				{
					this.values[idx] = bucket.next;
				}
				else
				{
					bucket.prev.next = bucket.next;
				}
				if(bucket.next != null)
				{
					bucket.next.prev = bucket.prev;
				}
				
				

				return;
			}
			bucket = bucket.next;
		}
	}
}
