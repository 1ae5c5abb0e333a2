/*
 * Contract for box, pyramid or Gaussian kernels built around a centre with a given half size, with
 * optional normalization.
 */
package com.zenrilin.ImageFilter;

public interface FilterKernel {
	public enum KernelType { Box, Pyramid, Gaussian };
	public void CreateKernel(FilterKernel.KernelType type, int sizeAround);
	public void CreateKernelNormalized(FilterKernel.KernelType type, int sizeAround);
	public void Normalize();
	public boolean IsNormalized();
	public int Size();
	public int HalfSize();
	public Object GetKernel();
}
