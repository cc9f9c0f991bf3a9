/**
 * Digit n spans offsets[n] up to offsets[n + 1], so digit 1 is 5 pixels wide.
 */
public final class DigitOffsets {
    /**
     * The x offsets of the ten digits in the digit strip, in ascending order; the eleventh entry is
     * where the last digit ends.
     */
    public static final byte[] offsets = {0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77};
}
