/*
 * Unit tests for the edf3D pipeline on a 32-by-32 grid with 10 slices. They share one one-sided
 * PSF and a seeded random texture, so every run sees the same data. Helpers build flat
 * topographies, sum squared residuals over a stack, render and score a candidate topography, and
 * measure slice contrast. The tests cover topography generation, texture bounds, forward rendering
 * and interpolation, the initial estimate, texture sampling, the gradient step and the full
 * reconstruction.
 */
package edf3D;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.macro.Interpreter;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class EDFTest{

    static final int NX = 32, NY = 32, NZ = 10, NR = 8;
    static final float ETA0 = 0.5f, ETA1 = 0.8f;
    static final float[][] PSF = GaussianPSF.gaussianPSFsym(ETA0, ETA1, NR, NZ);

    static float[] texture(){
        // Seed 1 fixes the texture across tests and runs.
        Random random = new Random(1);
        float[] texture = new float[NX*NY];
        for(int i=0; i<texture.length; i++)
            texture[i] = random.nextFloat();
        return texture;
    }

    static float[] flat(float height){
        float[] topography = new float[NX*NY];
        Arrays.fill(topography, height);
        return topography;
    }

    static float squaredError(float[][] error){
        float sum = 0;
        for(float[] slice : error)
            for(float e : slice)
                sum += e*e;
        return sum;
    }

    /**
     * Renders the texture on the topography and sums the squared residual against data; lower
     * means a closer fit.
     */
    static float misfit(float[][] data, float[] texture, float[] topography, float[][] psf){
        return squaredError(EDF.computeError(data, EDF.forward(texture, topography, NX, NY, psf)));
    }

    /**
     * Mean of squares minus squared mean, accumulated in double with each term divided by the
     * length first; blurring lowers it, so it serves as a sharpness score.
     */
    static float variance(float[] slice){
        double mean = 0, mean2 = 0;
        for(float v : slice){
            mean += v/slice.length;
            mean2 += v*v/slice.length;
        }
        return (float)(mean2-mean*mean);
    }

    @Test
    public void generateTopographyGivesDomeRampFlatOrZeros(){
        float[] dome = EDF.generateTopography(10, 10, NZ, 0);
        // Corner at 1, center at NZ-2, and the same value when x and y swap.
        assertEquals(1f, dome[0], 1e-6);
        assertEquals(NZ-2, dome[5+5*10], 1e-6);
        assertEquals(dome[3+5*10], dome[5+3*10], 1e-6);

        float[] ramp = EDF.generateTopography(10, 4, NZ, 1);
        assertEquals(1f, ramp[0], 1e-6);
        // Kind 1 climbs along x: x=7 gives 1+7/10*7=5.9 in row 3.
        assertEquals(1f+(NZ-3.0)/10*7, ramp[7+3*10], 1e-6);

        // Kind 2 gives 5 with 11 slices; kind 3 gives all zeros.
        assertEquals(5f, EDF.generateTopography(4, 4, 11, 2)[9], 0);
        assertArrayEquals(new float[16], EDF.generateTopography(4, 4, NZ, 3), 0);
    }

    @Test
    public void randomTextureLiesBetweenItsBounds(){
        float[] texture = EDF.generateRandomTexture(20, 20, 3.0, 1.0);
        for(float t : texture)
            assertTrue(t>=1f && t<=3f);
        assertTrue(variance(texture)>0);
    }

    @Test
    public void forwardIsSharpestAtTheTopographyAndBlursWithDefocus(){
        float[][] stack = EDF.forward(texture(), flat(5), NX, NY, PSF);
        assertEquals(NZ, stack.length);
        for(int z=1; z<NZ; z++)
            assertEquals(z<=5, variance(stack[z-1]) < variance(stack[z]));
    }

    @Test
    public void forwardInterpolatesBetweenDefocusLevelsAndClampsToTheLast(){
        float[] texture = texture();
        // 3.4 lies 0.4 of the way from 3 to 4, so each pixel must equal 0.6*at3+0.4*at4.
        float[] between = EDF.forward(texture, flat(3.4f), NX, NY, PSF)[1];
        float[] at3 = EDF.forward(texture, flat(3), NX, NY, PSF)[1];
        float[] at4 = EDF.forward(texture, flat(4), NX, NY, PSF)[1];
        for(int i=0; i<between.length; i++)
            assertEquals(0.6f*at3[i]+0.4f*at4[i], between[i], 1e-5);

        // A height past the last slice must render as if it were at NZ-1.
        assertArrayEquals(EDF.forward(texture, flat(NZ-1), NX, NY, PSF)[0],
                EDF.forward(texture, flat(NZ+3), NX, NY, PSF)[0], 1e-6f);
    }

    @Test
    public void initialTopographyIsTheSliceOfLargestLocalVariance(){
        float[][] data = EDF.forward(texture(), flat(5), NX, NY, PSF);
        // Without smoothing the estimate is exactly slice 5; with smoothing 1 it may stray by
        // 0.01.
        assertArrayEquals(flat(5), EDF.computeInitialTopography(data, NX, NY, 5, 0f), 0);
        assertArrayEquals(flat(5), EDF.computeInitialTopography(data, NX, NY, 5, 1f), 0.01f);

        float[][] constant = new float[NZ][NX*NY];
        for(float[] slice : constant)
            Arrays.fill(slice, 2f);
        // A constant stack has no contrast anywhere, so every pixel falls to slice 0.
        assertArrayEquals(flat(0), EDF.computeInitialTopography(constant, NX, NY, 5, 0f), 0);
    }

    @Test
    public void interpTextureInterpolatesBetweenSlicesAndClampsOutside(){
        float[][] data = new float[4][3];
        for(int z=0; z<4; z++)
            Arrays.fill(data[z], 10f*z);
        // Height 2.25 gives 20+0.25*10=22.5; -3 clamps to slice 0 and 7.5 to slice 3.
        assertArrayEquals(new float[]{22.5f, 0f, 30f},
                EDF.interpTexture(data, new float[]{2.25f, -3f, 7.5f}, 3, 1), 1e-5f);
    }

    @Test
    public void interpTextureRGBInterpolatesEachChannelAndDropsTheTopByte(){
        int[][] data = {{0xff000000|(10<<16)|(100<<8)|200}, {0xff000000|(20<<16)|(50<<8)|0}};
        int rgb = EDF.interpTextureRGB(data, new float[]{0.25f}, 1, 1)[0];
        // Height 0.25: red 12.5 gives 12, green 87.5 gives 87, blue 150, so channels are truncated
        // and the alpha byte is dropped; height 5 clamps to the second pixel.
        assertEquals((12<<16)|(87<<8)|150, rgb);
        assertEquals((20<<16)|(50<<8), EDF.interpTextureRGB(data, new float[]{5f}, 1, 1)[0]);
    }

    @Test
    public void aSmallStepAgainstTheGradientLowersTheSquaredError(){
        float[] texture = texture();
        float[][] data = EDF.forward(texture, EDF.generateTopography(NX, NY, NZ, 0), NX, NY, PSF);
        float[] topography = EDF.computeInitialTopography(data, NX, NY, 5, 2f);
        float[][] model = EDF.forward(texture, topography, NX, NY, PSF);
        float[][] error = EDF.computeError(data, model);
        // The residual is data minus model, element by element.
        assertEquals(data[3][7]-model[3][7], error[3][7], 0);

        float[] gradient = EDF.topographyGradient(error, topography, texture, NX, NY, NR, ETA0, ETA1);
        float max = 0;
        for(float g : gradient)
            max = Math.max(max, Math.abs(g));
        float SE = squaredError(error);
        // Dividing by the largest gradient magnitude caps each height change at 0.05; a positive
        // step must lower the misfit and a negative one raise it.
        float[] down = EDF.updateTopography(topography, 0.05f/max, gradient);
        float[] up = EDF.updateTopography(topography, -0.05f/max, gradient);
        assertTrue(misfit(data, texture, down, PSF) < SE);
        assertTrue(misfit(data, texture, up, PSF) > SE);
    }

    @Test
    public void reconstructRefinesTheTopographyAtEachScaleAndShowsTheAcceptedOnes(){
        // Batch mode keeps reconstruct's window off screen so getLastBatchModeImage can return it.
        Interpreter.batchMode = true;
        // A flat specimen seen through a sharp PSF: the descent takes more than 50 accepted steps
        // over the scales 4, 2 and 1, so the shown stack grows from 50 to 100 slices.
        float eta0 = 0.1f, eta1 = 0.05f;
        float[][] psf = GaussianPSF.gaussianPSFsym(eta0, eta1, NR, NZ);
        float[][] data = EDF.forward(texture(), flat(5), NX, NY, psf);
        float[] initial = EDF.computeInitialTopography(data, NX, NY, 5, 2f);
        float[] initialTexture = EDF.interpTexture(data, initial, NX, NY);
        float[] refined = EDF.reconstruct(data, initial, initialTexture, NX, NY, 4, eta0, eta1, NR);

        ImagePlus shown = Interpreter.getLastBatchModeImage();
        assertEquals(100, shown.getStackSize());
        assertEquals(NX, shown.getWidth());
        assertEquals(NY, shown.getHeight());
        // Blank slices are all zeros; the last non-blank one is the final accepted topography and
        // must equal the returned result.
        int last = 0;
        for(int s=1; s<=100; s++)
            if(!Arrays.equals(new float[NX*NY], (float[])shown.getStack().getPixels(s)))
                last = s;
        assertTrue(last>50);
        assertArrayEquals(refined, (float[])shown.getStack().getPixels(last), 0);

        float[] refinedTexture = EDF.interpTexture(data, refined, NX, NY);
        // The refined height and its resampled texture must fit the data better than the initial
        // pair.
        assertTrue(misfit(data, refinedTexture, refined, psf) < misfit(data, initialTexture, initial, psf));
    }

    @Test
    public void factIsOneUpToOneAndHoldsUpToTwenty(){
        // Arguments of zero or less give 1; 20! is checked because it is the largest factorial
        // that fits in a long.
        assertEquals(1, EDF.fact(-3));
        assertEquals(1, EDF.fact(0));
        assertEquals(120, EDF.fact(5));
        assertEquals(2432902008176640000L, EDF.fact(20));
    }
}
