/*
 * Builds depth-dependent Gaussian blur kernels whose width grows linearly with defocus,
 * sigma=eta0+eta1*d, along with the derivative of that blur with respect to depth. Kernels are
 * kept as one-dimensional profiles that Convolver2D applies along x and then y. The symmetric
 * forms store only the centre and one side.
 */
package edf3D;

import ijtools.Convolver2D;

public class GaussianPSF{

    final static double sqrt2pi = Math.sqrt(2*Math.PI);

    /**
     * Builds a full kernel of 2nr-1 taps centred at index nr-1, normalized so each row sums to 1.
     */
    public static float[][] gaussianPSF(float eta0, float eta1, int nr, int nz){

        float[][] psf = new float[nz][2*nr-1];
        int b = nr-1;

        for(int z=0; z<nz; z++){
            float sigma = eta0+eta1*z;
            psf[z][b] = (float)(1/(sqrt2pi*sigma));
            float sum = psf[z][b];
            for(int r=1; r<nr; r++){
                psf[z][b+r] =  (float) (Math.exp(-r*r/(2.0*sigma*sigma))/(sqrt2pi*sigma));
                psf[z][b-r] = psf[z][b+r];
                sum+=2.0*psf[z][b+r];
            }
            for(int r=0; r<2*nr-1; r++)
                psf[z][r]/=sum;

        }

        return psf;
    }


    /**
     * Stores the centre and nr-1 taps of one side, normalized with each side tap counted twice so
     * the mirrored full kernel sums to 1. For example, taps 0.4, 0.2, 0.1 give 0.4+0.4+0.2=1.0.
     */
    public static float[][] gaussianPSFsym(float eta0, float eta1, int nr, int nz){

        float[][] psf = new float[nz][nr];

        for(int z=0; z<nz; z++){
            float sigma = eta0+eta1*z;
            psf[z][0] = (float)(1/(sqrt2pi*sigma));
            float sum = psf[z][0];
            for(int r=1; r<nr; r++){
                psf[z][r] =  (float) (Math.exp(-r*r/(2.0*sigma*sigma))/(sqrt2pi*sigma));
                sum+=2.0*psf[z][r];
            }
            for(int r=0; r<nr; r++)
                psf[z][r]/=sum;

        }

        return psf;
    }

    /**
     * For each offset d=z-(nz-1), filters the data with the derivative of a normalized 2D Gaussian
     * with respect to d. That derivative is
     * (1/(pi*sigma^3))*exp(-r^2/(2sigma^2))*(r^2/(2sigma^2)-1), times dsigma/dd=eta1*sign(d). The
     * r^2 term is split into an x part and a y part so each stays separable. At d=0 the constant
     * is zero, so that slice is all zeros.
     */
    public static float[][] convDpsf(float[][] data, int nx, int ny, int nr, float eta0, float eta1){
        int nxy = data[0].length;
        int nz = (data.length+1)/2;
        float[] gKernel = new float[nr];
        float[] d2Kernel = new float[nr];
        float[][] out = new float[2*nz-1][nxy];

        for(int z=0; z<2*nz-1; z++){
            float sigma = eta0+eta1*Math.abs(z-nz+1);
            float sigma2 = sigma*sigma;
            float cst = (float)(eta1*Math.signum(z-nz+1)/(Math.PI*sigma2*sigma));
            for(int r=0; r<nr; r++){
                gKernel[r] =  (float) Math.exp(- r*r/(2*sigma2));
                d2Kernel[r] = gKernel[r]*r*r/(2*sigma2);
            }
            float[] tmp = Convolver2D.convolveEvenX(data[z], gKernel,nx,ny);
            tmp = Convolver2D.convolveEvenY(tmp, gKernel,nx,ny);

            float[] xtmp = Convolver2D.convolveEvenX(data[z], d2Kernel,nx,ny);
            xtmp = Convolver2D.convolveEvenY(xtmp, gKernel,nx,ny);
            float[] ytmp = Convolver2D.convolveEvenX(data[z], gKernel,nx,ny);
            ytmp = Convolver2D.convolveEvenY(ytmp, d2Kernel,nx,ny);

            for(int i=0; i<nxy; i++)
                out[z][i] = (xtmp[i]+ytmp[i]-tmp[i])*cst;

        }
        return out;
    }


    /**
     * Builds a half kernel of ceil(3*sigma)+1 taps scaled by the continuous normalization
     * 1/(sigma*sqrt(2pi)). For example, sigma=2 gives 7 taps whose mirrored sum is only close to
     * 1.
     */
    public static float[] gaussianKernel(float sigma){

        int b = (int)Math.ceil(3.0*sigma)+1;
        float[] kernel = new float[b];
        float cst = (float) (sigma*sqrt2pi);
        float sigma2 = sigma*sigma;
        for(int k=0; k<b; k++)
            kernel[k] = (float) (Math.exp(-k*k/(2.0*sigma2))/cst);

        return kernel;

    }

    /**
     * Samples the same depth derivative as convDpsf along one axis, as a radial profile of nr
     * values per offset.
     */
    public static float[][] gaussianPSF_D(float eta0, float eta1, int nr, int nz){

        float[][] dPsf = new float[2*nz-1][nr];

        for(int z=0; z<2*nz-1; z++){
            float sigma = eta0+eta1*Math.abs(z-nz+1);
            float sigma2 = sigma*sigma;
            float cst = (float)(eta1*Math.signum(z-nz+1)/(Math.PI*sigma2*sigma));
            for(int r=0; r<nr; r++){
                float r2x = r*r/(2*sigma2);
                dPsf[z][r] =  (float) (Math.exp(-r2x)*(r2x-1.0)*cst);
            }

        }

        return dPsf;
    }



}
