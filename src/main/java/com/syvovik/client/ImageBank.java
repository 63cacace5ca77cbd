package com.syvovik.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Caches images by URI and merges concurrent requests for the same URI into one download.
 * Callbacks are posted to the requesting activity's UI thread.
 */
public class ImageBank
{
	public ImageBank() {
		 imageBank = new Hashtable<String, Drawable>();
		 imageDownloads = new Hashtable<String, ImageBank.ImageDownloader>();
		 objectCallback = new IdentityHashMap<Object, ImageBank.ImageRequestRunnable>();
	}

	private Hashtable<String, Drawable> imageBank;
	private Hashtable<String, ImageDownloader> imageDownloads;
	/**
	 * Keyed by caller identity, holding one pending request per caller. A newer request replaces
	 * the older one, which is then never delivered on success.
	 */
	private IdentityHashMap<Object, ImageRequestRunnable> objectCallback;
	
	protected final String IMAGES_BASE_URL = "http://static-cdn1.app.example/images/";
	
	public static abstract class ImageRequestRunnable implements Runnable
	{
		protected Activity activity = null;
		protected String mError = null;
		protected Drawable mImg = null;
		protected String mURI = null;
		protected Object mUser = null;
		
		@Override
		public void run() {
			if (mError == null)
				ImageReady(mURI, mImg);
			else
				ImageLoadError(mURI, mError);
		}
		
		public abstract void ImageReady(String strURI, Drawable img);
		
		public void ImageLoadError(String strURI, String strError)
		{
			Log.e("AppClient", "Error loading image from " + strURI);
		}		
	}
	
	void GetImage(Activity activity, String strType, int nSize, Object objUser, ImageRequestRunnable response)
	{
		String imageURI = makeImageURI(strType, nSize);
		synchronized(this)
		{
			Drawable bd = imageBank.get(imageURI);
			if (bd!=null)
			{
				// let the runnable run in on UIthread...
				response.mImg = bd;
				// A cache hit is delivered at once and drops any pending request by the same caller,
				// so that older request is not delivered later.
				objectCallback.remove(objUser);
				response.mURI = imageURI;
				
				try
				{
					activity.runOnUiThread(response);
				} 
				catch (Exception e)
				{
					// can happen if the activity is killed -- so the view does not exist anymore...
				}
			}
			else
			{			
				response.activity = activity;
				response.mUser = objUser;
				response.mURI = imageURI;

				// replace in map the callback for this user -- we will accept only the last request by user (some older are lost...)
				objectCallback.put(objUser, response);
				
				// A request for a URI already being downloaded joins that downloader instead of
				// starting another.
				ImageDownloader downloader = imageDownloads.get(imageURI);
				boolean fNew = false;
				if (downloader == null)
				{
					// register the image downloader
					downloader = new ImageDownloader();
					imageDownloads.put(imageURI, downloader);
					fNew = true;
				}
				
				// Registering and starting happen under the ImageBank lock, and completion takes
				// the same lock, so the new runnable is in the list before the download can
				// finish.
				downloader.RegisterRunnable(response);
				if (fNew)
					downloader.Start(imageURI);
			}
		}
	}
		
	private String makeImageURI( String strType, int nSize)
	{
		// Example: type "icon" and size 48 give IMAGES_BASE_URL + "icon/icon_48x48.png".
		return IMAGES_BASE_URL + strType + "/" + strType + "_" +  nSize + "x" + nSize + ".png";
	}
	
	// Loading an image and return a bitmap drawable using the URI
	public class ImageDownloader
	{
		LinkedList<ImageRequestRunnable> listRunnablesToNotify;
		
		ImageDownloader()
		{
			listRunnablesToNotify = new LinkedList<ImageRequestRunnable>();
		}
		
		void Start(final String imageURI)
		{
        // Async Task for fetching image from URI
	         new AsyncTask<String, Void, String>() {
	       @Override
	       protected String doInBackground(String... arg0) {
	          InputStream input = null;
	          HttpURLConnection connection = null;
	          try {
	        	  URL url;
	        	  url = new URL(imageURI);
	        	  
	        	  connection = (HttpURLConnection) url.openConnection();
	        	  
	        	  connection.setRequestProperty("User-agent","Mozilla/4.0");
	        	  connection.connect();
	        	  input = connection.getInputStream();
	        	  
	              BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	              // Decoded unscaled and tagged as medium density, so the pixel size matches the
	              // file and drawing scales by screen density.
	              decodeOptions.inScaled = false;
	              decodeOptions.inDensity = DisplayMetrics.DENSITY_MEDIUM;

	        	  // decodeStream returns null for undecodable data. setDensity then throws and the
	        	  // error branch reports it.
	        	  Bitmap bitmap = BitmapFactory.decodeStream(input, null, decodeOptions);
	        	  bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM); // TODO: calculate a density properly based on width/height?
	        	// Create Drawable object for constructing Drawable
	        	  BitmapDrawable bd = new BitmapDrawable(bitmap);
	          
	        	  // Waiters, cache and download entry all change under the ImageBank lock, so a
	        	  // request arriving meanwhile finds either the running downloader or the cached
	        	  // image.
	        	  synchronized(ImageBank.this)
	        	  {
	        		// notify the waiting requests
	        		  ListIterator<ImageRequestRunnable> iter = listRunnablesToNotify.listIterator();
	        		  
	        		  while (iter.hasNext())
	        		  {
	        			  ImageRequestRunnable req = iter.next();
	        			  req.mImg = bd;
	        			  
	        			  // find the curret request for this original object
	        			  ImageRequestRunnable lastUserRequest = objectCallback.get(req.mUser);
	        			  // Only delivered if it is still the latest request for its caller.
	        			  if (lastUserRequest == req) // if not - the caller of this request will get nothing...
	        			  {
	        				  try
	        				  {
	        					  req.activity.runOnUiThread(req);
	        				  }
	        				  catch(Exception e)
	        				  {
	        					  // can happen if the activity is destroyed - who cares...		        					  
	        				  }
	        			  
	        				  // remove the object from the callback -- nothing more to do...
	        				  objectCallback.remove(req.mUser);
	        			  }
	        		  }

	        		  // update the image bank
        			  imageBank.put(imageURI, bd);
              
        			  // update the downloads
        			  imageDownloads.remove(imageURI);
              
        			  listRunnablesToNotify.clear();
	        	  }
	          } 
	          catch (Exception e) 
	          {
	        	  synchronized(ImageBank.this)
	        	  {
	        		// report the error to the waiting requests
	        		  ListIterator<ImageRequestRunnable> iter = listRunnablesToNotify.listIterator();
	        		  
	        		  while (iter.hasNext())
	        		  {
	        			  ImageRequestRunnable req = iter.next();
	        			  // Every waiter gets the error, whether or not it is still its caller's
	        			  // latest. Nothing is cached, so a later request retries the download.
	        			  req.mError = e.getMessage();
	        			  req.mURI = imageURI;

        				  try
        				  {
        					  req.activity.runOnUiThread(req);
        				  }
        				  catch(Exception ex)
        				  {
        					  // can happen if the activity is destroyed - who cares...		        					  
        				  }
	        			  
	        		  }
              
        			  // update the downloads
        			  imageDownloads.remove(imageURI);              
	        		  listRunnablesToNotify.clear();
	        	  }
	          } 
	          finally
	          {
	        	  try
	        	  {
	        		  if (input != null)
	        			  input.close();
	        	  }
	        	  catch (Exception ex)
	        	  {
	        		  // nothing more to do with a stream that fails to close
	        	  }
	        	  if (connection != null)
	        		  connection.disconnect();
	          }
	          return null;
	        }
	      }.execute();
		}
		
		void RegisterRunnable(ImageRequestRunnable runnable)
		{
			synchronized(ImageBank.this)
			{
				listRunnablesToNotify.add(runnable);
			}
		}
	}
}
