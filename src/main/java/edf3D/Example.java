/*
 * Runs the whole pipeline on a 64-by-64 grid with 10 slices. It builds a dome topography and a
 * texture bounded by 0 and 1, then renders the defocused stack through the one-sided PSF. It takes
 * an initial estimate from the data alone, samples the stack at that height for a texture, and
 * refines both at starting scale 4. Finally it prints how far each estimate lies from the true
 * heights.
 */
package edf3D;

/**
 * Simulates a specimen, renders its defocused z-stack, estimates the topography and refines it.
 * reconstruct shows the accepted topographies in an ImageJ window, which needs a display.
 */
public class Example{

    static final int NX = 64, NY = 64, NZ = 10;
    static final float ETA0 = 0.5f, ETA1 = 0.8f;
    static final int RADIUS = 8, WINDOW = 5, SCALE = 4;
    static final float SIGMA = 2f;

    public static void main(String[] args){

        float[] topography = EDF.generateTopography(NX, NY, NZ, 0);
        float[] texture = EDF.generateRandomTexture(NX, NY, 1.0, 0.0);
        float[][] psf = GaussianPSF.gaussianPSFsym(ETA0, ETA1, RADIUS, NZ);
        float[][] data = EDF.forward(texture, topography, NX, NY, psf);

        float[] initial = EDF.computeInitialTopography(data, NX, NY, WINDOW, SIGMA);
        float[] initialTexture = EDF.interpTexture(data, initial, NX, NY);
        float[] refined = EDF.reconstruct(data, initial, initialTexture, NX, NY, SCALE, ETA0, ETA1, RADIUS);

        System.out.println("RMS distance to the true topography (slices):");
        System.out.println("initial: "+rms(initial, topography));
        System.out.println("refined: "+rms(refined, topography));
    }

    /**
     * Root-mean-square of the element-wise difference over a.length elements; b must be at least
     * as long, and an empty a gives sqrt(0/0), which is NaN.
     */
    private static double rms(float[] a, float[] b){

        double sum = 0;
        for(int i=0; i<a.length; i++)
            sum += (a[i]-b[i])*(a[i]-b[i]);

        return Math.sqrt(sum/a.length);
    }
}
