/*
 * Turns a byte count into a short localized label by picking the largest 1024-based unit, up to
 * terabytes, that fits and formatting the quotient. Unit names come from string resources read
 * through the application instance on every call.
 */
package com.syvovik.client.presentation.text;

import com.syvovik.client.R;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.Serializable;
import java.text.DecimalFormat;

public class UnitFormatter implements Serializable {
    private static final long serialVersionUID = 7585563727496942367L;

    /**
     * Converts size in bytes to human readable form with appropriate unit suffix.
     *
     * @param sizeInBytes High precision size to be formatted.
     * @return Human readable form.
     */
    public String formatSize(long sizeInBytes) {
        SyvoVikApplication application = SyvoVikApplication.getInstance();

        String res;
        // Negative counts give an empty string and zero gives the no_bytes resource, so only
        // positive sizes reach the unit search.
        if (sizeInBytes < 0) {
            res = "";
        } else if (sizeInBytes != 0) {
            long[] UNIT_BYTES = {
                    (long) Math.pow(1024, 4),
                    (long) Math.pow(1024, 3),
                    (long) Math.pow(1024, 2),
                    1024,
                    1
            };
            String[] UNITS = {
                    application.getString(R.string.terrabyte),
                    application.getString(R.string.gigabyte),
                    application.getString(R.string.megabyte),
                    application.getString(R.string.kilobyte),
                    application.getString(R.string._byte)
            };
            // Units are tried largest first and the first one not above the size is used, e.g.
            // 1536 stops at 1024 and yields 1.5 with the kilobyte label.
            for (int u = 0; u < UNIT_BYTES.length; u++) {
                long unitBytes = UNIT_BYTES[u];
                if (sizeInBytes >= unitBytes) {
                    double q = unitBytes > 1 ? (double) sizeInBytes / unitBytes : sizeInBytes;
                    // At most one fraction digit, with grouping: 1048575 bytes is 1023.999 KB and
                    // prints as 1,024 in kilobytes, because the unit is chosen before rounding.
                    DecimalFormat df = new DecimalFormat("#,##0.#");
                    return df.format(q) + " " + UNITS[u];
                }
            }
            res = String.valueOf(sizeInBytes) + " " + application.getString(R.string._bytes);
        } else {
            res = application.getString(R.string.no_bytes);
        }

        return res;
    }

}
