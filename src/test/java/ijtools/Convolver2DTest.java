/*
 * Checks mirrored borders along both axes with a neighbours-only kernel, that the input stays
 * unchanged, and that kernels longer than the image fold back and keep a constant.
 */
package ijtools;

import static org.junit.Assert.*;

import org.junit.Test;

public class Convolver2DTest{

    // Only the k=1 tap: out(x) = in(x-1)+in(x+1).
    static final float[] NEIGHBOURS = {0f, 1f};

    @Test
    public void bordersMirrorAboutTheBorderPixelAlongXAndY(){
        float[] row = {1f, 2f, 4f, 8f};
        float[] copy = row.clone();
        // Row {1,2,4,8}: x=0 reads in(-1)=in(1)=2 twice for 4, and x=3 reads in(4)=in(2)=4 twice
        // for 8.
        assertArrayEquals(new float[]{4f, 5f, 10f, 8f}, Convolver2D.convolveEvenX(row, NEIGHBOURS, 4, 1), 0);
        assertArrayEquals(new float[]{4f, 5f, 10f, 8f}, Convolver2D.convolveEvenY(row, NEIGHBOURS, 1, 4), 0);
        assertArrayEquals(copy, row, 0);

        float[] image = {1f, 2f,
                         3f, 4f,
                         5f, 6f};
        // Column {1,3,5} gives 3+3, 1+5 and 3+3, all 6; column {2,4,6} gives 8 throughout.
        assertArrayEquals(new float[]{6f, 8f, 6f, 8f, 6f, 8f}, Convolver2D.convolveEvenY(image, NEIGHBOURS, 2, 3), 0);
    }

    @Test
    public void kernelsLongerThanTheImageFoldBackAndKeepAConstantImage(){
        float[] kernel = {0.2f, 0.15f, 0.1f, 0.1f, 0.05f};
        float[] constant = {3f, 3f, 3f};
        // The taps sum to 0.2+2*(0.15+0.1+0.1+0.05)=1, so a constant stays unchanged.
        assertArrayEquals(constant, Convolver2D.convolveEvenX(constant, kernel, 3, 1), 1e-6f);
        assertArrayEquals(constant, Convolver2D.convolveEvenY(constant, kernel, 3, 1), 1e-6f);

        // Row {1, 2, 3}: positions -4 to 4 read 1, 2, 3, 2, 1, 2, 3, 2, 1.
        assertEquals(0.2f*1+0.15f*(2+2)+0.1f*(3+3)+0.1f*(2+2)+0.05f*(1+1),
                Convolver2D.convolveEvenX(new float[]{1f, 2f, 3f}, kernel, 3, 1)[0], 1e-6f);
    }
}
