/*
 * Holds the bookkeeping shared by the typed dynamic arrays: an untyped backing array, the number
 * of used slots and the allocated capacity, plus a growth factor never below 1.5. Subclasses
 * supply the typed storage, copying and resizing.
 */
package com.zenrilin.Container;

public abstract class DynamicArray implements IDynamicArray
{
	protected Object m_Array;
	protected int m_nElementCount;
	protected int m_nCapacity;
	protected float m_fGrowthFactor = 1.5f;
	protected final float m_MinGrowthFactor = 1.5f;
	
	public DynamicArray()
	{
		this.m_Array = null;
		this.m_nElementCount = 0;
		this.m_nCapacity = 0;
	}
	public DynamicArray(DynamicArray src)
	{
		this.m_nElementCount = src.m_nElementCount;
		this.m_nCapacity = src.m_nCapacity;
		this.m_fGrowthFactor = src.m_fGrowthFactor;
		// The backing array comes from src's GetArrayCopy, so the two objects don't share storage;
		// a src that never allocated one leaves this one unallocated too.
		this.m_Array = src.m_Array == null ? null : src.GetArrayCopy();
	}

	protected int calcNewCapacity() {
		// An unallocated array starts at 50 slots; otherwise capacity is multiplied and truncated,
		// e.g. 50 * 1.5 gives 75, then 112, and grows by at least one slot (1 * 1.5 gives 2). The
		// new value is also stored in m_nCapacity.
		this.m_nCapacity = this.m_nCapacity == 0 ? 50 :
				Math.max(this.m_nCapacity + 1, (int)(this.m_nCapacity * this.m_fGrowthFactor));
		return m_nCapacity;
	}
	
	public void RemoveAll() {
		this.m_Array = null;
		this.m_nElementCount = 0;
		this.m_nCapacity = 0;
	}
	
	public boolean isEmpty() {
		return (this.m_nElementCount == 0);
	}

	public int GetSize() {
		return this.m_nElementCount;
	}
	
	public void SetGrowthFactor(float gf) {
		// Values below 1.5 are raised to 1.5.
		this.m_fGrowthFactor = gf < m_MinGrowthFactor ? m_MinGrowthFactor : gf;
	}

	public final Object GetArray() {
		return this.m_Array;
	}
	
	public abstract Object GetArrayCopy();
	abstract protected void resizeIfNecessary();
	abstract protected void ensureCapacity(int newCapacity);

}
