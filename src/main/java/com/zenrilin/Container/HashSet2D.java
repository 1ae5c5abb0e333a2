/*
 * Records points by putting x values and y values into two separate IntHashSet instances; Contains
 * tests each coordinate against its own set independently.
 */
package com.zenrilin.Container;

public class HashSet2D {

	private final IntHashSet hashSetX;
	private final IntHashSet hashSetY;
	
	public HashSet2D() {
		this.hashSetX = new IntHashSet();
		this.hashSetY = new IntHashSet();
	}
	
	public void Add(int x, int y)
	{
		this.hashSetX.Add(x);
		this.hashSetY.Add(y);
	}
	
	public boolean Contains(int x, int y)
	{
		return this.hashSetX.Contains(x) && this.hashSetY.Contains(y);
	}
}
