/*
 * Formats a byte count as a size string with a localized unit name. Negative sizes give an empty
 * string and zero gives its own resource string. A positive size is divided by the largest power
 * of 1024 it reaches, formatted with digit grouping and at most one decimal, and followed by the
 * matching unit name.
 */
package com.syvovik.client.text;

import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.R;

import java.io.Serializable;
import java.text.DecimalFormat;

public class UnitFormatter implements Serializable {

    private static final long serialVersionUID = 7585563727496942367L;

    public String formatSize(final long pFileSize) {
        String ret = "";
        final SyvoVikApplication app = SyvoVikApplication.getInstance();
        if (pFileSize < 0) {
            ret = "";
        } else if (pFileSize == 0) {
            ret = app.getString(R.string.no_bytes);
        } else {
            // Divisors run from largest to smallest, and the first one the size reaches picks the
            // unit: 1536 skips 1024^4 through 1024^2, matches 1024, and becomes 1.5 with the
            // kilobyte name.
            long[] unitBytes = { (long) Math.pow(1024, 4), (long) Math.pow(1024, 3), (long) Math.pow(1024, 2),
                    (long) Math.pow(1024, 1), (long) Math.pow(1024, 0) };
            String[] unitNames = { app.getString(R.string.terrabyte), app.getString(R.string.gigabyte),
                    app.getString(R.string.megabyte), app.getString(R.string.kilobyte), app.getString(R.string._byte) };
            for (int i = 0; i < unitBytes.length; i++) {
                if (pFileSize >= unitBytes[i]) {
                    double number = pFileSize;
                    // For the 1-byte unit the division is skipped, so the count is formatted as it
                    // stands.
                    if (unitBytes[i] > 1) {
                        number = (double) pFileSize / (double) unitBytes[i];
                    }

                    // Format the number with comma separation.
                    final DecimalFormat df = new DecimalFormat("#,##0.#");

                    ret = df.format(number) + " " + unitNames[i];

                    break;
                }
            }
            if (ret.length() == 0) {
                ret = Long.toString(pFileSize) + " " + app.getString(R.string._bytes);
            }
        }
        return ret;
    }
}
