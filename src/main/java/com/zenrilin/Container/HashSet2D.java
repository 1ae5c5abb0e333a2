/*
 * Records points in two IntHashSet instances: one holds the x values, the other each point's x and
 * y packed into one int, x in the high and y in the low 16 bits, which tells points apart while
 * both coordinates lie in -32768..32767.
 */
package com.zenrilin.Container;

public class HashSet2D {

	private final IntHashSet hashSetX;
	private final IntHashSet hashSetXY;
	
	public HashSet2D() {
		this.hashSetX = new IntHashSet();
		this.hashSetXY = new IntHashSet();
	}
	
	public void Add(int x, int y)
	{
		this.hashSetX.Add(x);
		this.hashSetXY.Add((x << 16) ^ y);
	}
	
	public boolean Contains(int x, int y)
	{
		return this.hashSetX.Contains(x) && this.hashSetXY.Contains((x << 16) ^ y);
	}
}
