package net.garvovel.QuickSearchPro.app;

import android.app.ActivityManager;
import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceMemory {

    /** Total RAM of the current Android device, in kB */
    static long totalRamKb;

    /** Maximum heap size available to the app, in mb */
    static long maxVmMemoryMb;

    /**
     * Returns the total amount of RAM of the device, read from /proc/meminfo before API 16.
     *
     * @return the total amount of RAM in the device in kB, or 0 if it could not be read
     */
    static long getTotalMemoryKb(ActivityManager.MemoryInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // totalMem is in bytes. Dividing by 1024 gives kB.
            return info.totalMem / 1024;
        } else {
            RandomAccessFile reader = null;
            String firstLine;
            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                // Only the first line is read, and its last run of digits is taken as the kB
                // value.
                firstLine = reader.readLine();

                // Get the last number in the first line
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(firstLine);

                String value = "";
                while (m.find()) {
                    value = m.group(1);
                }
                reader.close();

                return Long.parseLong(value);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Reached only after an IOException.
        return 0;
    }
}
