/*
 * Host callbacks for the print dialog: save the document first, then receive the converted file's
 * path, name and format.
 */
package com.syvovik.client.presentation.print;

import com.syvovik.client.business.task.ConvertFileTask;

public interface PrintDialogCallback {
    void onConvertFileFinished(String fileLocation, String fileName, ConvertFileTask.ConvertExtension convertTo);
    void onSaveDocumentRequired();
}
