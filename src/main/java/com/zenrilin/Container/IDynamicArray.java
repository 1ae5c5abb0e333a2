/*
 * Operations every dynamic array exposes: removing an index or a range, and hashing.
 */
package com.zenrilin.Container;

public interface IDynamicArray {
	void Remove(int index);
	void Remove(int startIndex, int endIndex);
	int CheckSum();
}
