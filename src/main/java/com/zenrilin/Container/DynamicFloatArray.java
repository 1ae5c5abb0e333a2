/*
 * Growable float array built on DynamicArray's count and capacity fields. Single Add grows
 * geometrically through resizeIfNecessary, while bulk Add grows to exactly the needed size through
 * ensureCapacity. Get and Set index the backing array directly and are not checked against the
 * element count.
 */
package com.zenrilin.Container;

import java.util.Arrays;

public class DynamicFloatArray extends DynamicArray
{
	public DynamicFloatArray()
	{
		super();
	}
	
	public DynamicFloatArray(int initialCapacity)
	{
		super();
		this.m_nCapacity = initialCapacity;
		this.m_nElementCount = 0;
		this.m_Array = new float[this.m_nCapacity];
	}
	
	public DynamicFloatArray(float[] arr)
	{
		super();
		this.m_nCapacity = arr.length;
		this.m_nElementCount = arr.length;
		// The array is cloned, so later changes to arr don't reach this object.
		this.m_Array = arr.clone();
	}
	
	public void Add(float value) {
		// Grows first when every slot is used, so the post-incremented index is always below
		// capacity.
		this.resizeIfNecessary();
		((float[])this.m_Array)[this.m_nElementCount++] = value;
	}
	
	public void Add(float arr[]) {
		int start = this.m_nElementCount;
		// The count is raised before growing, so ensureCapacity receives the final size; e.g. 10
		// used plus 5 new asks for 15 slots.
		this.m_nElementCount += arr.length;
		this.ensureCapacity(this.m_nElementCount);
		System.arraycopy(arr, 0, (float[])this.m_Array, start, arr.length);
	}
	
	public float Get(int index) {
		return ((float[])this.m_Array)[index];
	}
	
	public void Set(int index, float value)
	{
		((float[])this.m_Array)[index] = value;
	}
	
	@Override
	public void Remove(int index) 
	{
		// Shifts the elements after index one slot left; for count 5 and index 1, the three
		// elements at 2..4 move to 1..3.
		System.arraycopy(
				(float[])this.m_Array, index+1, 
				(float[])this.m_Array, index, 
				this.m_nElementCount - (index + 1));
		this.m_nElementCount--;
	}

	@Override
	public void Remove(int startIndex, int endIndex)
	{
		// Removes startIndex up to, not including, endIndex.
		System.arraycopy(
				(float[])this.m_Array, endIndex, 
				(float[])this.m_Array, startIndex, 
				this.m_nElementCount - endIndex);
		this.m_nElementCount -= endIndex - startIndex;
	}
	
	protected void resizeIfNecessary() {
		if(this.m_nElementCount == this.m_nCapacity) {
			if(this.m_Array == null){
				this.m_Array = new float[this.calcNewCapacity()];
			} else {
				this.m_Array = Arrays.copyOf((float[])this.m_Array, this.calcNewCapacity());
			}
		}
	}

	protected void ensureCapacity(int newCapacity) {
		if(newCapacity > this.m_nCapacity) {
			this.m_nCapacity = newCapacity;
			if(this.m_Array == null) {
				this.m_Array = new float[this.m_nCapacity];
			} else {
				this.m_Array = Arrays.copyOf((float[])this.m_Array, this.m_nCapacity);				
			}
		}
	}

	public float back() {
		// Reads the last used element; on an empty array the index is -1 or the array is null, and
		// the access throws.
		return ((float[])this.m_Array)[this.m_nElementCount - 1];
	}
	@Override
	public int CheckSum() {
		// Hashes the whole backing array, including unused slots beyond the element count.
		return Arrays.hashCode((float[])this.m_Array);
	}
	@Override
	public Object GetArrayCopy() {
		return ((float[])this.m_Array).clone();
	}
}
