/*
 * Wraps float arrays as 32-bit ImageJ slices and opens them in one window; each array must hold
 * nx*ny values, row by row.
 */
package ijtools;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

public class IJtools{

    /**
     * Shows each row of stack as one nx-by-ny 32-bit slice of an ImageJ stack.
     */
    public static void showStack(String title, float[][] stack, int nx, int ny){

        ImageStack imageStack = new ImageStack(nx, ny);
        for(float[] slice : stack)
            imageStack.addSlice(new FloatProcessor(nx, ny, slice));

        new ImagePlus(title, imageStack).show();
    }
}
