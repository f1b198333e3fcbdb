package matrix;

import java.util.Arrays;

/**
 * Simple wrapper for a byte 2D array with a width/height info.
 */
public final class ByteMatrix {

    /**
     * Stored row-major: the first index is y and the second is x. So get and set take (x, y) but
     * index [y][x].
     */
    private final byte[][] array;
    private final int width;
    private final int height;

    /**
     * Constructor
     *
     * @param width  The array width
     * @param height The array height
     */
    public ByteMatrix(int width, int height) {
        array = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    /**
     * Fill the array with the same value (0, 1, etc).
     */
    public void fill(byte value) {
        for (byte[] row : array) {
            Arrays.fill(row, value);
        }
    }

    /**
     * Gets the value at [x,y] coords of the matrix.
     */
    public byte get(int x, int y) {
        return array[y][x];
    }

    public byte[][] getArray() {
        return array;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Sets the value at [x,y] coords of the matrix.
     */
    public void set(int x, int y, int value) {
        // Only the low 8 bits are kept. 255 becomes -1 and 256 becomes 0, and toString prints both
        // of those as blanks or 0.
        array[y][x] = (byte) value;
    }

    /**
     * Sets the value at [x,y] coords of the matrix, setting 0 or 1 for the given boolean.
     */
    public void set(int x, int y, boolean value) {
        array[y][x] = (byte) (value ? 1 : 0);
    }

    @Override
    public String toString() {
        final int margin = 2;
        // This is only an initial capacity, and each row also adds a newline. A 3x2 matrix
        // reserves 3*2*2+2 = 14 chars and produces 12 cell chars plus 2 newlines.
        StringBuilder result = new StringBuilder(width * margin * height + margin);
        for (int y = 0; y < height; ++y) {
            byte[] bytesY = array[y];
            for (int x = 0; x < width; ++x) {
                switch (bytesY[x]) {
                case 0:
                    result.append(" 0");
                    break;
                case 1:
                    result.append(" 1");
                    break;
                // Any value other than 0 or 1 prints as two spaces, which keeps the columns
                // aligned.
                default:
                    result.append("  ");
                    break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
