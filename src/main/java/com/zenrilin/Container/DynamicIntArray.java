/*
 * Growable int array with the same growth rules as the float variant: single Add multiplies
 * capacity by the growth factor when full, and bulk Add sizes capacity to exactly what is needed.
 * It also offers a constructor that adopts every value of an int array, a copy constructor, and
 * conversion of the used elements to an IntHashSet.
 */
package com.zenrilin.Container;

import java.util.Arrays;

public class DynamicIntArray extends DynamicArray
{
	public DynamicIntArray()
	{
		super();
	}
	
	public DynamicIntArray(int initialCapacity)
	{
		super();
		this.m_nCapacity = initialCapacity;
		this.m_nElementCount = 0;
		this.m_Array = new int[this.m_nCapacity];
	}
	public DynamicIntArray(int[] arr)
	{
		super();
		this.m_nCapacity = arr.length;
		// All cloned values count as elements, so Add appends after them.
		this.m_nElementCount = arr.length;
		this.m_Array = arr.clone();
	}
	public DynamicIntArray(DynamicArray src) {
		// Takes count, capacity, growth factor and a copied backing array from src; src must hold
		// an int array, because every later access casts to int[].
		super(src);
	}

	public void Add(int value) {
		this.resizeIfNecessary();
		((int[])this.m_Array)[this.m_nElementCount++] = value;
	}
	
	public void Add(int[] arr) {
		int start = this.m_nElementCount;
		this.m_nElementCount += arr.length;
		this.ensureCapacity(this.m_nElementCount);
		System.arraycopy(arr, 0, (int[])this.m_Array, start, arr.length);
	}
	
	public int Get(int index) {
		return ((int[])this.m_Array)[index];
	}
	
	public void Set(int index, int value)
	{
		((int[])this.m_Array)[index] = value;
	}
	
	@Override
	public void Remove(int index) 
	{
		System.arraycopy(
				(int[])this.m_Array, index+1, 
				(int[])this.m_Array, index, 
				this.m_nElementCount - (index + 1));
		this.m_nElementCount--;
	}
	
	@Override
	public void Remove(int startIndex, int endIndex)
	{
		// Removes startIndex up to, not including, endIndex.
		System.arraycopy(
				(int[])this.m_Array, endIndex, 
				(int[])this.m_Array, startIndex, 
				this.m_nElementCount - endIndex);
		this.m_nElementCount -= endIndex - startIndex;
	}

	protected void resizeIfNecessary() {
		// Grows only when full; a null array gets 50 slots, otherwise Arrays.copyOf keeps the old
		// values and pads the new slots with zeros.
		if(this.m_nElementCount == this.m_nCapacity) {
			if(this.m_Array == null){
				this.m_Array = new int[this.calcNewCapacity()];
			} else {
				this.m_Array = Arrays.copyOf((int[])this.m_Array, this.calcNewCapacity());
			}
		}

	}

	protected void ensureCapacity(int newCapacity) {
		// Never shrinks: a request at or below the current capacity leaves the array untouched.
		if(newCapacity > this.m_nCapacity) {
			this.m_nCapacity = newCapacity;
			if(this.m_Array == null) {
				this.m_Array = new int[this.m_nCapacity];
			} else {
				this.m_Array = Arrays.copyOf((int[])this.m_Array, this.m_nCapacity);				
			}
		}
	}

	public float back() {
		// The last element is widened to float, so int values beyond 2^24 in magnitude can lose
		// precision.
		return ((int[])this.m_Array)[this.m_nElementCount - 1];
	}
	
	@Override
	public int CheckSum() {
		return Arrays.hashCode((int[])this.m_Array);
	}
	
	public IntHashSet AsHashSet()
	{
		// The set is sized from the element count and only used slots are inserted; repeated
		// values are inserted again, since IntHashSet.Add does not check Contains.
		IntHashSet hashSet = new IntHashSet(this.m_nElementCount);
		int[] arr = (int[])this.m_Array;
		for(int i = 0; i < this.m_nElementCount; i++)
		{
			hashSet.Add(arr[i]);
		}
		
		return hashSet;
	}
	@Override
	public Object GetArrayCopy() {
		return ((int[])this.m_Array).clone();
	}
}
