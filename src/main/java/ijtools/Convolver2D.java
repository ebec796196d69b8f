/*
 * Separable convolution with symmetric kernels on flat row-major float images, mirroring at the
 * borders. The X and Y entry points turn a direction into a stride pattern and share one loop.
 * That loop reads only from the input and writes a fresh output, so passes can be chained for a 2D
 * blur.
 */
package ijtools;

public class Convolver2D{

    /**
     * Convolves each row with a symmetric kernel given by its one-sided half, index 0 at the
     * center: out(x) = k[0]*in(x) + sum over k>=1 of k[k]*(in(x-k)+in(x+k)). Positions past a
     * border are mirrored about the border pixel. Returns a new array.
     */
    public static float[] convolveEvenX(float[] in, float[] kernel, int nx, int ny){
        // Rows: n=nx samples one apart, and ny lines nx apart.
        return convolveEven(in, kernel, nx, 1, ny, nx);
    }

    /**
     * Same as convolveEvenX, along each column.
     */
    public static float[] convolveEvenY(float[] in, float[] kernel, int nx, int ny){
        // Columns: n=ny samples nx apart, and nx lines one apart.
        return convolveEven(in, kernel, ny, nx, nx, 1);
    }

    /**
     * n samples a line, step apart; nLines lines, lineStep apart.
     */
    private static float[] convolveEven(float[] in, float[] kernel, int n, int step, int nLines, int lineStep){

        float[] out = new float[in.length];

        for(int l=0; l<nLines; l++){
            int start = l*lineStep;
            for(int i=0; i<n; i++){
                // The center tap is applied once; every other tap is applied to both neighbours at
                // that distance.
                float sum = kernel[0]*in[start+i*step];
                for(int k=1; k<kernel.length; k++)
                    sum += kernel[k]*(in[start+mirror(i-k,n)*step]+in[start+mirror(i+k,n)*step]);
                out[start+i*step] = sum;
            }
        }

        return out;
    }

    /**
     * Mirrors about the border pixels (-1 reads 1, n reads n-2), folded back as often as needed.
     */
    private static int mirror(int i, int n){

        // One sample has period 0, which the modulo below cannot take, so it always reads itself.
        if(n==1) return 0;
        int period = 2*n-2;
        i = Math.abs(i)%period;
        // With n=4 the period is 6: -1 gives 1, 4 gives 2, 7 gives 1, and -5 gives 5, then 1.
        return i<n ? i : period-i;
    }
}
