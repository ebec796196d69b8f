/*
 * Estimates a surface height map and its in-focus texture from a focal stack stored as
 * float[nz][nx*ny] slices. reconstruct runs a gradient descent on the heights. In each step,
 * forward renders the stack that a texture and heights predict through depth-dependent Gaussian
 * blurs, and computeError and computeSE measure the misfit. topographyGradient then turns the
 * residual into a per-pixel height gradient, and interpTexture re-reads the texture from the data
 * at the new heights. computeInitialTopography gives starting heights by picking the sharpest
 * slice, and the generate methods build synthetic heights and textures; all methods are static and
 * index pixels as x+y*nx.
 */
package edf3D;

import ijtools.Convolver2D;
import ijtools.IJtools;

public class EDF{

    /**
     * Builds a synthetic height map in slice units. Type 0 is a dome that is 1 at the left and top
     * edges and nz-2 at xi=nx/2, yi=ny/2, where x=y=0. Type 1 is a ramp in x from 1 toward nz-2,
     * and type 2 is a flat plane at floor(nz/2). Any other type leaves all zeros.
     */
    public static float[] generateTopography(int nx, int ny, int nz, int type){

        int nxy = nx*ny;
        float[] topography = new float[nxy];

        if(type==0){
            for(int yi=0; yi<ny; yi++){
                for(int xi=0; xi<nx; xi++){
                    double x = 2.0*xi/nx-1.0;
                    double y = 2.0*yi/ny-1.0;
                    topography[xi+yi*nx] = (float) ((1.0-x*x)*(1.0-y*y)*(nz-3.0)+1.0);
                }
            }

        }else if(type==1){
            for(int yi=0; yi<ny; yi++)
                for(int xi=0; xi<nx; xi++)
                    topography[xi+yi*nx] = (float) ((nz-3.0)/nx*xi+1.0);
        }
        else if(type==2){
            for(int i=0; i<nxy; i++)
                topography[i] = (float) Math.floor(nz/2.0);
        }

        return topography;
    }

    public static float[] generateRandomTexture(int nx, int ny, double a, double b){

        int nxy = nx*ny;
        float[] texture = new float[nxy];

        // Math.random() lies in [0,1), so values run from b toward a; for example, a=1 and b=0.2
        // give values in [0.2, 1).
        for(int i=0; i<nxy; i++)
            texture[i] = (float)(Math.random()*(a-b)+b);

        return texture;

    }

    /**
     * Samples the stack at each pixel's height by linear interpolation between the floor and ceil
     * slices, clamped to 0..nz-1. For height 2.3, h0=2, h1=3 and dx=0.3, giving
     * 0.3*data[3]+0.7*data[2]. An integer height gives h0=h1, so the result is that slice's value.
     */
    public static float[] interpTexture(float[][]data, float[] topography, int nx, int ny){
        int nxy = data[0].length;
        int nz = data.length;

        float[] texture = new float[nxy];

        for(int i=0; i<nxy; i++){
            int h0 = (int)Math.floor(topography[i]);
            int h1 = (int)Math.ceil(topography[i]);

            if(h0<0) h0 = 0;
            if(h0>nz-1) h0 = nz-1;
            if(h1<0) h1 = 0;
            if(h1>nz-1) h1 = nz-1;

            float dx = topography[i]-h0;

            texture[i] =  dx*data[h1][i]+(1f-dx)*data[h0][i];

        }

        return texture;
    }

    /**
     * Applies the interpTexture interpolation separately to the red, green and blue bytes of
     * packed 0xRRGGBB pixels. Each channel is truncated to an int, and the masks leave the top
     * byte of every result zero.
     */
    public static int[] interpTextureRGB(int[][]data, float[] topography, int nx, int ny){
        int nxy = data[0].length;
        int nz = data.length;

        int[] texture = new int[nxy];

        for(int i=0; i<nxy; i++){
            int h0 = (int)Math.floor(topography[i]);
            int h1 = (int)Math.ceil(topography[i]);

            if(h0<0) h0 = 0;
            if(h0>nz-1) h0 = nz-1;
            if(h1<0) h1 = 0;
            if(h1>nz-1) h1 = nz-1;

            float dx = topography[i]-h0;

            int R=(int) (dx*((data[h1][i]>>16)&0xff)+(1f-dx)*((data[h0][i]>>16)&0xff));
            int G=(int) (dx*((data[h1][i]>>8)&0xff)+(1f-dx)*((data[h0][i]>>8)&0xff));
            int B=(int) (dx*(data[h1][i]&0xff)+(1f-dx)*(data[h0][i]&0xff));

            texture[i] =  (R<<16)&0xff0000|(G<<8)&0xff00|B&0xff;

        }

        return texture;
    }



    /**
     * Returns a new array of topography minus alpha*gradient and leaves the input untouched, so
     * reconstruct can try several step sizes from the same accepted heights.
     */
    public static float[] updateTopography(float[] topography, float alpha, float[] gradient){

        int nxy = topography.length;
        float[] update = new float[nxy];

        for(int i=0; i<nxy; i++)
            update[i] = topography[i]-alpha*gradient[i];

        return update;

    }

    /**
     * Runs a coarse-to-fine descent: the height gradient is smoothed with a Gaussian of width
     * scale, and scale is halved by integer division after each converged pass (8, 4, 2, 1 when
     * starting at 8). This fits large-scale shape before detail. The psf has one row per data
     * slice, so forward covers defocus distances up to nz-1.
     */
    public static float[] reconstruct(float[][]data, float[] topography, float[] texture, int nx, int ny, int scale, float eta0, float eta1, int nr){

        int nz = data.length;
        int nxy = data[0].length;
        // K is both the starting capacity of the history stack and the amount it grows by.
        int K = 50;
        float[][] psf = GaussianPSF.gaussianPSFsym(eta0, eta1,nr,nz);
        boolean converged = false;
        float[][] reconstruction = new float[K][nxy];
        int iteration=0;
        float[] smoothingKernel = GaussianPSF.gaussianKernel(scale);
        float[][] error = computeError(data, forward(texture, topography, nx, ny, psf));
        float[] gradient = topographyGradient(error, topography, texture, nx, ny, nr, eta0, eta1);
        float[] coarseGradient = Convolver2D.convolveEvenX(gradient, smoothingKernel,nx,ny);
        coarseGradient = Convolver2D.convolveEvenY(coarseGradient, smoothingKernel,nx,ny);
        // Dividing by the largest smoothed gradient makes the first trial step move any height by
        // at most one slice. A gradient that is zero everywhere makes this infinite.
        float alphaRef = 1f/absMax(coarseGradient);
        float SE_old = computeSE(error);
        float SE, SE_ref;


        while(scale>=1){
            smoothingKernel = GaussianPSF.gaussianKernel(scale);
            // The step is reset at each scale but carries over between iterations within one
            // scale, so halvings accumulate until the next scale.
            float alpha = alphaRef;
            converged = false;
            while(!converged){
               // After the first pass, error comes from the accepted heights but was computed with
               // the texture from before the last interpTexture call.
               gradient = topographyGradient(error, topography, texture, nx, ny, nr, eta0, eta1);
               coarseGradient = Convolver2D.convolveEvenX(gradient, smoothingKernel,nx,ny);
               coarseGradient = Convolver2D.convolveEvenY(coarseGradient, smoothingKernel,nx,ny);
               error = computeError(data, forward(texture, updateTopography(topography,alpha, coarseGradient), nx, ny, psf));
               SE = computeSE(error);
               SE_ref = SE_old;
               // Backtracks by halving alpha while the trial is worse than the last accepted
               // error. It stops early once two successive trials differ by under 1/25 (4%), so
               // the step is then taken at the last tried alpha even if SE is still higher.
               while(SE>SE_old){
                    alpha/=2;
                    error = computeError(data, forward(texture, updateTopography(topography,alpha, coarseGradient), nx, ny, psf));
                    SE = computeSE(error);
                    if(Math.abs(SE-SE_ref)<SE_ref/25.0)
                         break;
                    SE_ref = SE;

               }
               topography = updateTopography(topography, alpha, coarseGradient);
               texture = interpTexture(data, topography, nx, ny);
               // A pass ends when the accepted step lowers SE by less than 4% of its old value,
               // for example from 100 to 97; any rise in SE also ends it.
               if(SE_old-SE<SE_old/25.0)
                    converged=true;
               SE_old = SE;
               // Each accepted topography is stored for the stack shown at the end, which grows
               // by K slices when it is full.
               if(iteration==reconstruction.length){
                    float[][] grown = new float[iteration+K][nxy];
                    System.arraycopy(reconstruction, 0, grown, 0, iteration);
                    reconstruction = grown;
               }
               for(int i=0; i<nxy; i++)
                    reconstruction[iteration][i] = topography[i];
               iteration++;
            }
            scale/=2;
        }

        // Shows every allocated slice, so slices past the last iteration stay zero.
        IJtools.showStack("", reconstruction, nx, ny);

        return topography;
    }

    /**
     * Returns the largest absolute value; input must have at least one element.
     */
    private static float absMax(float[] input){

        float max = Math.abs(input[0]);
        for(int k=1; k<input.length; k++){
            if(Math.abs(input[k]) > max)
                max = Math.abs(input[k]);
        }

        return max;
    }


    /**
     * Cardinal B-Spline of order n
    **/
    private static float[] splineKernel(int n, int s){

        double b = (n+1.0)/2;
        float normalization = (float) (s*fact(n));
        // nx is ceil(b*s), the number of samples within the half-support b.
        int nx = (int) (b*s);
        if(nx!=b*s)
            nx++;
        float[] samples = new float[nx];
        int[] coeffs = binomialCoefficients(n+1);
        int klimit;
        double ksign, x;

        for(int i=0; i<nx; i++){
            x = ((double) i)/s;
            klimit = (int) (x+b);
            samples[i] = (float) Math.pow(x+b,n);
            ksign = 1;
            for(int k=1; k<=klimit; k++){
                ksign*=-1;
                samples[i] += (float) (coeffs[k]*ksign*Math.pow(x-k+b,n));
            }
            samples[i] /= normalization;
        }

        return samples;
    }

    /**
     * Computes C(n,k) from factorials held in a long, which stay exact only while n<=20.
     */
    private static int[] binomialCoefficients(int n){

        int[] coeffs = new int[n+1];

        for(int k=0; k<=n; k++)
            coeffs[k] = (int) (fact(n)/(fact(k)*fact(n-k)));

        return coeffs;
    }

    /**
     * Returns 1 for any n<=1, including negatives; otherwise multiplies n down to 2.
     */
    public static long fact(int n){

        long k;
        if (n<=1) return 1;
        else{
            k = n;
            for (int i=n-1; i>1; i--)
                k*=i;
            return k;
        }
    }


    /**
     * Sums squared residuals over all slices and pixels, accumulating in float.
     */
    private static float computeSE(float[][]error){

         int nz = error.length;
         int nxy = error[0].length;

         float SE = 0;

         for (int z=0; z<nz; z++)
             for(int i=0; i<nxy; i++)
                 SE += (error[z][i]*error[z][i]);

         return SE;
     }

    /**
     * Builds 2nz-1 slices indexed by offset d=z-(nz-1), running from -(nz-1) to nz-1. Slice d
     * holds the residual interpolated at height topography+d, or 0 when that position falls
     * outside the stack. These slices are filtered with the depth derivative of the blur
     * (convDpsf), summed over d and scaled by 2*texture, giving one value per pixel.
     */
    public static float[] topographyGradient(float[][] error, float[] topography, float[] texture, int nx, int ny, int nr, float eta0, float eta1){

         int nz = error.length;
         int nxy = error[0].length;
         int h0, h1;
         float H0, H1, dx, interpPos;
         float[] gradient = new float[nxy];
         float[][] tmp = new float[2*nz-1][nxy];

         for(int z=0; z<2*nz-1; z++){
             for(int i=0; i<nxy; i++){
                  interpPos = topography[i]+z-nz+1;
                  // Rejecting positions above nz-1 keeps the ceil index within the last slice.
                  if(interpPos>nz-1 || interpPos<0){
                      tmp[z][i] = 0;
                      continue;
                  }
                  h0 = (int)Math.floor(interpPos);
                  dx = interpPos-h0;
                  H0 = error[h0][i];
                  h1 = (int)Math.ceil(interpPos);
                  H1 = error[h1][i];

                  tmp[z][i] = dx*H1+(1f-dx)*H0;
              }
          }

          //compute the discrete-continuous convolution
          tmp = GaussianPSF.convDpsf(tmp, nx, ny, nr, eta0, eta1);

          for(int i=0; i<nxy; i++)
               gradient[i]=tmp[0][i];
          for(int z=1; z<2*nz-1; z++)
              for(int i=0; i<nxy; i++)
                   gradient[i]+=tmp[z][i];
          for(int i=0; i<nxy; i++)
               gradient[i]*=2*texture[i];

          return gradient;
     }

     /**
      * Computes data minus model per slice and pixel; model needs at least as many slices and
      * pixels as data.
      */
     public static float[][] computeError(float[][]data, float[][]model){

          int nz = data.length;
          int nxy = data[0].length;
          float[][] error = new float[nz][nxy];

          for (int z=0; z<nz; z++)
              for (int i=0; i<nxy; i++)
                   error[z][i]= (data[z][i]-model[z][i]);

          return error;
     }

    /**
     * Picks for each pixel the slice with the largest local variance E[v^2]-E[v]^2, with both
     * means taken by a separable averaging filter. It then optionally smooths the resulting slice
     * indices with a Gaussian of width sigma. Ties keep the earliest slice because the comparison
     * is strict.
     */
    public static float[] computeInitialTopography(float[][] data, int nx, int ny, int w, float sigma){
        int nxy = data[0].length;
        int nz = data.length;

        float[] topography = new float[nxy];

        float[] maxVar = new float[nxy];
        float[] Ex = new float[nxy];
        float[] Ex2 = new float[nxy];

        for(int i=0; i<nxy; i++){
            topography[i] = 0;
            // Starting at -Float.MAX_VALUE lets the first slice win even if rounding makes its
            // variance negative.
            maxVar[i] = -Float.MAX_VALUE;
        }

        float[] data2 = new float[nxy];
        // Holds (w+1)/2 taps of 1/w each; for w=5 that is three taps.
        float[] avg_kernel = new float[(w+1)/2];

        // averaging kernel
        for(int k=0; k<avg_kernel.length; k++)
            avg_kernel[k]=1f/w;

        for(int z=0; z<nz; z++){

            for(int i=0; i<nxy; i++)
                data2[i] = data[z][i]*data[z][i];

            Ex = Convolver2D.convolveEvenX(data[z], avg_kernel,nx,ny);
            Ex = Convolver2D.convolveEvenY(Ex, avg_kernel,nx,ny);
            Ex2 = Convolver2D.convolveEvenX(data2, avg_kernel,nx,ny);
            Ex2 = Convolver2D.convolveEvenY(Ex2, avg_kernel,nx,ny);

            for(int i=0; i<nxy; i++){
                float variance = Ex2[i] - Ex[i]*Ex[i];
                if(variance > maxVar[i]){
                    maxVar[i] = variance;
                    topography[i] = z;
                }
            }
        }

        // A sigma of 0 skips smoothing, so no kernel of width 0 is built.
        if(sigma!=0){
            float[] kernel = GaussianPSF.gaussianKernel(sigma);
            topography = Convolver2D.convolveEvenX(topography, kernel,nx,ny);
            topography = Convolver2D.convolveEvenY(topography, kernel,nx,ny);
        }

        return topography;
    }

    /**
     * textureStack[d] is the texture blurred with psf row d, that is, how a point d slices out of
     * focus looks. Each predicted slice z then blends the two blurs nearest the distance
     * |topography-z|, clamped at nz-1. For example, height 5.4 at z=3 gives distance 2.4 and so
     * 0.6*blur2+0.4*blur3.
     */
    public static float[][] forward(float[] texture, float[] topography, int nx, int ny, float[][] psf){

            int nxy = texture.length;
            int nz = psf.length;
            float[][] textureStack = new float[nz][nxy];

            for(int z=0; z<nz; z++){
                textureStack[z]=Convolver2D.convolveEvenX(texture, psf[z],nx,ny);
                textureStack[z]=Convolver2D.convolveEvenY(textureStack[z], psf[z],nx,ny);
            }


            float[][] edfStack = new float[nz][nxy];

            for(int z=0; z<nz; z++){
                for(int i=0; i<nxy; i++){
                    int h0 = (int)Math.floor(Math.abs(topography[i]-z));
                    int h1 = (int)Math.ceil(Math.abs(topography[i]-z));

                    if(h0<0) h0 = 0;
                    if(h0>nz-1) h0 = nz-1;
                    if(h1<0) h1 = 0;
                    if(h1>nz-1) h1 = nz-1;
                    float v0 = textureStack[h0][i];
                    float v1 = textureStack[h1][i];
                    float dx = Math.abs(topography[i]-z)-h0;

                    edfStack[z][i] = dx*v1+(1f-dx)*v0;
                }
            }

            return edfStack;
    }


}
