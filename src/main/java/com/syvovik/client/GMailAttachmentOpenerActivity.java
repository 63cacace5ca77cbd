/*
 * Trampoline activity with no UI of its own that opens MainActivity for whatever launched it. For
 * an ACTION_VIEW content URI it reads the attachment's name and logs an analytics event with the
 * file suffix. It then copies the stream into a fresh cache subdirectory and hands MainActivity
 * the copy's path. Other VIEW schemes pass their URI through unchanged. If anything in the copy
 * fails, the exception is logged and MainActivity still starts, just without data.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import analytics.Analytics;
import crash.CrashHandler;

import com.syvovik.client.viewmodel.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class GMailAttachmentOpenerActivity extends Activity
{

	/**
	 * Name of the cache subdirectory; it is wiped and recreated for every attachment, so only the
	 * latest copy is kept.
	 */
	final String attachTempDirName = "attach_temp";

	/**
	 * Depth-first delete: children go first because File.delete fails on a non-empty directory.
	 * The return value is that of the final delete of file itself.
	 */
	private static boolean deleteRecursively(File file)
	{
		if (file.exists())
		{
			File[] files = file.listFiles();

			if (files == null) return true;

			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory()) deleteRecursively(files[i]);
				else files[i].delete();
			}
		}
		return file.delete();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent i = new Intent(this, MainActivity.class);
		Intent intent = getIntent();
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW))
		{
			if (intent.getScheme().equals(ContentResolver.SCHEME_CONTENT))
			{
				try
				{

					// The attachment's file name is its display name, or its title if there is none.
					String[] colsNames = { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE };
					Cursor cursor = this.getContentResolver().query(intent.getData(), colsNames, null, null,
					        null);
					String attachFileName;
					try
					{
						cursor.moveToFirst();
						int fileNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (fileNameColumn == -1) fileNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
						attachFileName = cursor.getString(fileNameColumn);
					}
					finally
					{
						cursor.close();
					}

					// Text after the last dot, e.g. "report.final.docx" gives "docx"; with no dot,
					// lastIndexOf is -1, so the whole name is used.
					String fileSuffix = attachFileName.substring(attachFileName.lastIndexOf('.') + 1);

					Map<String, String> properties = new HashMap<String, String>();

					properties.put("Document Suffix", String.valueOf(fileSuffix));

					Analytics.init();
					Analytics.trackEvent("Open Doc via Email", properties);

					ContentResolver cr = getContentResolver();
					InputStream is = cr.openInputStream(intent.getData());
					File rootDir = new File(getCacheDir() + "/" + attachTempDirName);
					deleteRecursively(rootDir);
					rootDir.mkdir();
					// keep only the last path segment so the copy stays inside the temp directory
					String destPath = getCacheDir() + "/" + attachTempDirName + "/" + new File(attachFileName).getName();
					try
					{
						FileOutputStream fos = new FileOutputStream(destPath);
						try
						{
							byte[] buf = new byte[1024];
							int length;
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
							while ((length = is.read(buf)) > 0)
							{
								fos.write(buf, 0, length);
							}
						}
						finally
						{
							fos.close();
						}
					}
					finally
					{
						is.close();
					}

					i.setAction(Intent.ACTION_VIEW);

					i.setData(Uri.parse(destPath));
				}
				catch (Exception e)
				{
					CrashHandler.logException(e, "CAUGHT_BUSINESS_EXCEPTION");
				}
			}
			else i.setData(intent.getData());
		}
		// Finishing right after the launch keeps this activity off the back stack.
		startActivity(i);
		finish();

	}
}
