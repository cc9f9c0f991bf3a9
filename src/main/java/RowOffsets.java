public final class RowOffsets {
    /**
     * Eleven entries in ascending order.
     */
    public static final byte[] offsets = {0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77};
}
