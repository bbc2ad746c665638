/**
 * Computes the standard CRC-32 of a byte range. updateCrc starts from all ones and folds each byte
 * through a 256-entry table that is built on first use, and compute inverts the result.
 */
public final class Crc32
{
    private static int[] crcTable;

    private static final void buildCrcTable() {
        Crc32.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int j = 0; j < 8; ++j) {
                if ((crc & 0x1) == 0x1) {
                    // 0xEDB88320 is the reflected polynomial of standard CRC-32.
                    crc = 0xEDB88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            Crc32.crcTable[i] = crc;
        }
    }

    private static final int updateCrc(final byte[] data, final int offset, final int length) {
        int crc = -1;
        // The table is built once, on the first call, and is reused by every later call.
        if (Crc32.crcTable == null) {
            buildCrcTable();
        }
        for (int i = offset; i < length + offset; ++i) {
            crc = (Crc32.crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8);
        }
        return crc;
    }

    /**
     * The bytes "123456789" give 0xCBF43926, and an empty range gives 0.
     */
    public static final int compute(final byte[] data, final int offset, final int length) {
        return ~updateCrc(data, offset, length);
    }

    private Crc32() {
    }
}
