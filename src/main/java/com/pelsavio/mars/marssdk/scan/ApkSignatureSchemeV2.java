package com.pelsavio.mars.marssdk.scan;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Tells whether an APK carries an APK Signing Block (signature scheme v2 and later): the block
 * sits right before the ZIP central directory and ends with the magic "APK Sig Block 42".
 */
public class ApkSignatureSchemeV2 {
    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;

    public static boolean hasSignature(String apkPath) {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(apkPath, "r");
            long eocd = findEndOfCentralDirectory(f);
            if (eocd < 0) {
                return false;
            }
            ByteBuffer buf = read(f, eocd + 16, 4);
            long centralDir = buf.getInt() & 0xffffffffL;
            if (centralDir < 24) {
                return false;
            }
            ByteBuffer footer = read(f, centralDir - 24, 24);
            footer.getLong();
            return footer.getLong() == MAGIC_LO && footer.getLong() == MAGIC_HI;
        } catch (IOException e) {
            return false;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Offset of the End of Central Directory record (searched back over a comment of up to 64 KB), or -1. */
    private static long findEndOfCentralDirectory(RandomAccessFile f) throws IOException {
        long length = f.length();
        for (long pos = length - 22; pos >= 0 && pos >= length - 22 - 0xffff; pos--) {
            if (read(f, pos, 4).getInt() == 0x06054b50) {
                return pos;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile f, long pos, int n) throws IOException {
        byte[] b = new byte[n];
        f.seek(pos);
        f.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }
}
