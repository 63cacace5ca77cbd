/*
 * Opens an attachment handed over by a VIEW intent and passes it on to the intro animation
 * activity, then finishes at once. For a content URI it asks the content resolver for the display
 * name, falling back to the title column, and logs the file suffix to analytics. It then copies
 * the stream into a cache subdirectory that is emptied first, and forwards the local path. Other
 * schemes are forwarded unchanged. Any failure during the copy is reported, and the intro activity
 * starts without data. The analytics session follows onStart and onStop.
 */
package com.syvovik.client.presentation;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;

import com.syvovik.client.business.SyvoVikExceptionHandler;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GMailAttachmentOpenerActivity extends PhoneBaseActivity {

    /**
     * Name of the cache subdirectory that receives the copy; it is deleted and recreated on every
     * open, so it holds at most the latest attachment.
     */
    final String TEMP_ATTACHMENTS_DIR = "attach_temp";

    /**
     * Deletes children depth-first, ignoring their results, and returns only whether path itself
     * was deleted; when listFiles gives null it returns true at once without trying to delete
     * path.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent newIntent = new Intent(this, IntroAnimationActivity.class);

        Intent intent = getIntent();
        // Only ACTION_VIEW intents carry an attachment; any other intent reaches the intro
        // activity with no data.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {

            if (intent.getScheme().equals("content")) {
                try {
                    // Both columns are requested because a provider may expose only one of them.
                    String[] projection = {OpenableColumns.DISPLAY_NAME, MediaColumns.TITLE};
                    Cursor c = getContentResolver().query(intent.getData(), projection, null, null, null);
                    String attachmentFileName;
                    try {
                        c.moveToFirst();
                        int fileNameColumnId = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // A column index of -1 means the provider has no DISPLAY_NAME column, so
                        // the TITLE column is read instead.
                        if (fileNameColumnId == -1) {
                            fileNameColumnId = c.getColumnIndex(MediaColumns.TITLE);
                        }
                        attachmentFileName = c.getString(fileNameColumnId);
                    } finally {
                        c.close();
                    }

                    // Takes the text after the last dot, e.g. "a.b.pdf" gives "pdf"; with no dot,
                    // lastIndexOf is -1, so "report" yields the whole name.
                    String suffix = attachmentFileName.substring(attachmentFileName
                                    .lastIndexOf('.') + 1);

                    Tracker.get().add("Document Suffix", String.valueOf(suffix)).logEventWithParams("Open Doc via Email");

                    InputStream attachment = getContentResolver().openInputStream(intent.getData());
                    try {
                        final String absTempDir = this.getCacheDir() + "/" + TEMP_ATTACHMENTS_DIR;
                        File tempDir = new File(absTempDir);
                        // The directory is cleared before mkdir so that earlier attachments do not
                        // pile up in the cache.
                        deleteDirectory(tempDir);
                        tempDir.mkdir();

                        // keep only the last path segment so the copy stays inside the temp dir
                        final String savePath = absTempDir + '/' + new File(attachmentFileName).getName();
                        FileOutputStream f = new FileOutputStream(savePath);
                        try {
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // Copies 1 KB at a time until read returns -1 at end of stream.
                            while ((len = attachment.read(buffer)) > 0) {
                                f.write(buffer, 0, len);
                            }
                        } finally {
                            f.close();
                        }

                        newIntent.setAction(Intent.ACTION_VIEW);
                        // The forwarded data is a bare file path parsed as a Uri, with no scheme.
                        newIntent.setData(Uri.parse(savePath));
                    } finally {
                        attachment.close();
                    }
                } catch (Exception e) {
                    // Action and data are set only after a complete copy, so on any failure the
                    // intro activity still starts, just without them.
                    SyvoVikExceptionHandler.caughtException(e, "CAUGHT_BUSINESS_EXCEPTION");
                }
            } else {
                newIntent.setData(intent.getData());
            }
        }

        // Finishing right after the start keeps this pass-through activity off the back stack.
        startActivity(newIntent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker.get().onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Tracker.get().onEndSession(this);
    }
}
