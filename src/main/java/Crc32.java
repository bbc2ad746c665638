public final class Crc32
{
    private static int[] crcTable;

    private static final void buildCrcTable() {
        Crc32.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int index = i;
            for (int j = 0; j < 8; ++j) {
                if ((index & 0x1) == 0x1) {
                    // 0xEDB88320 is the reflected polynomial of standard CRC-32.
                    index = 0xEDB88320 ^ index >>> 1;
                } else {
                    index >>>= 1;
                }
            }
            Crc32.crcTable[i] = index;
        }
    }

    private static final int updateCrc(final byte[] array, final int n, final int n2) {
        int n3 = -1;
        if (Crc32.crcTable == null) {
            buildCrcTable();
        }
        for (int i = n; i < n2 + n; ++i) {
            n3 = (Crc32.crcTable[(n3 ^ array[i]) & 0xFF] ^ n3 >>> 8);
        }
        return n3;
    }

    /**
     * n is the start offset and n2 the length. The bytes "123456789" give 0xCBF43926, and an empty
     * range gives 0.
     */
    public static final int compute(final byte[] array, final int n, final int n2) {
        return ~updateCrc(array, n, n2);
    }

    private Crc32() {
    }
}
