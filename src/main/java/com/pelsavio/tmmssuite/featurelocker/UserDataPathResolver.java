/*
 * Reads the first byte of the relative file ./dev/hw_extern_sdcard and returns "/HWUserData" only
 * when that byte is the character '1'. Any other byte, an empty or missing file, or an exception
 * during the read gives null.
 */
package com.pelsavio.tmmssuite.featurelocker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Resolve where the "HWUserData" directory placed.
 */
public abstract class UserDataPathResolver {

    public static String getUserDataPath() {
        String internalPath = null;
        FileInputStream fin = null;
        try {
            File file = new File("./dev/hw_extern_sdcard");
            fin = new FileInputStream(file);
            byte[] head_buffer = new byte[2];
            fin.read(head_buffer);
            if ((char) head_buffer[0] == '1') {
                internalPath = "/HWUserData";
            }
        } catch (Exception e) {
            internalPath = null;
        } finally {
            // The stream is closed on every path. A failure while closing only prints a stack
            // trace and does not change the result.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return internalPath;
    }
}
