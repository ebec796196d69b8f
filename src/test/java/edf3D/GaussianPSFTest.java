/*
 * Checks the PSF builders against each other and against a closed-form 2D Gaussian. Full rows and
 * one-sided halves must agree, sum to one, fall off with radius and spread as defocus grows. The
 * 1D kernel's length and values are checked, and the derivative table is compared with a central
 * difference in sigma.
 */
package edf3D;

import static org.junit.Assert.*;

import org.junit.Test;

public class GaussianPSFTest{

    @Test
    public void psfRowsSumToOneAndWidenWithDefocus(){
        float[][] full = GaussianPSF.gaussianPSF(0.5f, 0.8f, 6, 4);
        float[][] half = GaussianPSF.gaussianPSFsym(0.5f, 0.8f, 6, 4);
        for(int z=0; z<4; z++){
            // A half row counts its center once and every other tap twice; the full row has 11
            // taps centered at index 5.
            float sum = 0, mirroredSum = half[z][0];
            for(int r=0; r<11; r++)
                sum += full[z][r];
            for(int r=1; r<6; r++){
                mirroredSum += 2*half[z][r];
                assertEquals(full[z][5+r], full[z][5-r], 0);
                assertEquals(full[z][5+r], half[z][r], 1e-6);
                assertTrue(half[z][r] < half[z][r-1]);
            }
            assertEquals(1f, sum, 1e-5);
            assertEquals(1f, mirroredSum, 1e-5);
            if(z>0)
                assertTrue(half[z][0] < half[z-1][0]);
        }
    }

    @Test
    public void gaussianKernelHasCeil3SigmaPlusOneUnnormalizedTaps(){
        float[] kernel = GaussianPSF.gaussianKernel(2f);
        assertEquals(7, kernel.length);
        // Sigma 2: ceil(6)+1=7 taps, the center is the 1D density 1/(sigma*sqrt(2*pi)), and tap 3
        // is exp(-9/8) times it.
        assertEquals(1/(2*Math.sqrt(2*Math.PI)), kernel[0], 1e-6);
        assertEquals(kernel[0]*Math.exp(-9/8.0), kernel[3], 1e-6);
    }

    @Test
    public void psfDerivativeIsTheSigmaDerivativeOfTheGaussianSignedByOffset(){
        float eta0 = 0.7f, eta1 = 0.6f;
        int nz = 3;
        float[][] dPsf = GaussianPSF.gaussianPSF_D(eta0, eta1, 5, nz);
        assertEquals(2*nz-1, dPsf.length);
        for(int z=0; z<2*nz-1; z++){
            // Rows run over offsets -2 to 2. Sigma grows by eta1 per slice of distance, so its
            // rate of change with the offset is eta1 times signum(offset).
            int offset = z-nz+1;
            double sigma = eta0+eta1*Math.abs(offset), h = 1e-4;
            for(int r=0; r<5; r++){
                double dG = (gauss2D(r, sigma+h)-gauss2D(r, sigma-h))/(2*h);
                assertEquals(eta1*Math.signum(offset)*dG, dPsf[z][r], 1e-4);
            }
        }
    }

    static double gauss2D(int r, double sigma){
        return Math.exp(-r*r/(2*sigma*sigma))/(2*Math.PI*sigma*sigma);
    }
}
