/*
 * Decides whether this device can run the native mks library, and loads it if so. The plain
 * armeabi ABI is rejected, and other ARM ABIs need neon or asimd in the Features line of
 * /proc/cpuinfo. Non-ARM ABIs go straight to loading.
 */
package com.solbevo.horizon.client.android.mks;

import android.os.Build;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

public class MobileMks {

    private static final String TAG = "mks.MobileMks";

    protected static String getCpuFeatures() {
        // The result stays empty if the file can't be read or has no Features line, which then
        // fails the ARM feature test.
        String result = "";
        FileReader fileReader = null;
        LineNumberReader lineReader = null;

        try {
            fileReader = new FileReader("/proc/cpuinfo");
            lineReader = new LineNumberReader(fileReader);
            String baseStr = "Features";
            while (true) {
                String text = lineReader.readLine();
                if (text == null) {
                    break;
                }
                // Stop at the first features line
                if (text.startsWith(baseStr)) {
                    result = text;
                    break;
                }
            }
            lineReader.close();
            fileReader.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e1) {
                }
            }
            if (lineReader != null) {
                try {
                    lineReader.close();
                } catch (Exception e2) {
                }
            }
        }
        return result;
    }

    public static boolean loadLibrary() {
        boolean result;

        result = loadPcoipLibrary();
        return result;

    }

    protected static boolean loadPcoipLibrary() {
        String cpu_abi = Build.CPU_ABI;
        if (cpu_abi.equals("armeabi")) {

            return false;
        } else if (cpu_abi.contains("arm")) {
            String features = getCpuFeatures();
            if (!features.contains("neon") && !features.contains("asimd")) {
                return false;
            }
        }

        // UnsatisfiedLinkError is an Error, not an Exception, so it is named in the catch; a
        // missing or unloadable library then returns false.
        try {
            System.loadLibrary("mks");
        } catch (Exception | UnsatisfiedLinkError localException) {
            return false;
        }
        return true;
    }

}
