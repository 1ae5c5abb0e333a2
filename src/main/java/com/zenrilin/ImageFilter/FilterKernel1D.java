package com.zenrilin.ImageFilter;

public class FilterKernel1D implements FilterKernel {

    float[] m_arrKernel;
    boolean m_bNormalized;

    /**
     *
     * @param kernelType type of kernel
     * @param n half size of the kernel: [0..n..0]
     * @param bNormalize true if the kernel should be normalized
     */
    public FilterKernel1D(KernelType kernelType, int n, boolean bNormalize) {
        create(kernelType, n, bNormalize);
    }

    @Override
    /**
     * creation of the kernel (n=half size of the kernel: [0..n..0])
     */
    public void CreateKernel(KernelType kernelType, int n) {        
        create(kernelType, n, false);
    }

    @Override
    /**
     * creation of the kernel followed by normalization
     */
    public void CreateKernelNormalized(KernelType kernelType, int n) {
        create(kernelType, n, true);
    }

    @Override
    /**
     * normalizes the filter kernel
     */
    public void Normalize() {
        float sum = 0;
        
        for (int i = 0; i < m_arrKernel.length; i++) {
            sum+=m_arrKernel[i];
        }
        
        for (int i = 0; i < m_arrKernel.length; i++) {
            // Divides by the sum, which is never zero for the kernels built here since all entries
            // are positive.
            m_arrKernel[i]/=sum;
        }        
        m_bNormalized = true;
    }

    @Override
    /**
     *
     * @return true if kernel is normalized
     */
    public boolean IsNormalized() {
        return m_bNormalized;
    }

    @Override
    public int Size() {
        return m_arrKernel.length;
    }

    @Override
    public int HalfSize() {
        // Integer division of an odd length 2n+1 gives n.
        return m_arrKernel.length/2;
    }

    @Override
    /**
     *
     * @return kernel as float[]
     */
    public Object GetKernel() {
        return m_arrKernel;
    }

    private void create(KernelType kernelType, int n, boolean bNormalize) {
        // n=0 becomes 1 and a negative n becomes -n before the array is sized to 2n+1.
        if (n<1) {
            if (n==0) {
                n = 1;
            } else {
                n=-n;
            }
        }
        m_arrKernel = new float[n*2+1];
        
        switch(kernelType) {
            case Box: createBoxKernel(n); break;
            case Gaussian: createGaussKernel(n); break;
            case Pyramid: createPyramidKernel(n); break;
        }

        m_bNormalized = bNormalize;

        if (m_bNormalized) {
            Normalize();
        }
    }

    private void createBoxKernel(int n) {
        for (int i = 0; i < m_arrKernel.length; i++) {
            m_arrKernel[i]=1;            
        }
    }

    private void createGaussKernel(int n) {
        // Sigma grows with the half size, e.g. n=3 gives sigma 4/3.5, about 1.14.
        float sigma = (n+1)/3.5f;
        
        // Fills both halves at once from the outer edge to the center; i=0 writes the center entry
        // twice.
        for (int i = -n; i < 1; i++) {
            m_arrKernel[-i+n] = m_arrKernel[i+n] = (float)Math.exp(-(i)*(float)(i)/(2.0*sigma*sigma));            
        }        
    }

    private void createPyramidKernel(int n) {
        for (int i = -n; i < 1; i++) {
            // Entries go n+1+i with i from -n to 0, so the outer entries hold 1 and the center
            // holds n+1; e.g. n=2 gives [1,2,3,2,1].
            m_arrKernel[i+n] = m_arrKernel[-i+n] = n+1+i;
        }
    }


}
