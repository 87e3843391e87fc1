/*
 * Loads station icon bitmaps from files off the UI thread, into an LRU cache shared by all
 * instances. loadDrawable returns a cached bitmap at once, or queues a request and returns null.
 * Queued holders sit on a static stack and are taken newest-first by up to two shared worker
 * threads. The workers decode and scale each image to a square, cache it, and post it to the UI
 * thread only if the ImageView's tag still equals the path. Callers must therefore tag each view
 * with its path, and holders are pooled for reuse.
 */
package com.cylelia.androradio.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.cylelia.androradio.R;
import com.cylelia.androradio.model.Radio;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Stack;

public class AsyncLoader {
	private final static boolean LOG = false;
	/**
	 * Static, so the first instance fixes its size and later instances reuse it.
	 */
	static private LruCache<String, Bitmap> cache;
	final int mMaxMemory;
	final int mCacheSize;

	private final static String TAG = AsyncLoader.class.getCanonicalName();

	private final int N = 2;
	/**
	 * Used as the read buffer size for image files.
	 */
	private final int K = 1024;
	/**
	 * Built from the first image that decodes and reused for every later one, so all images share
	 * one sample size.
	 */
	private BitmapFactory.Options options = null;

	/**
	 * May be lowered by the first decoded image, and is then used as both width and height for
	 * every scaled bitmap.
	 */
	private int mTargetWidth;

	static private Thread mThread1 = null;
	static private Thread mThread2 = null;

	private Loader loader;
	/** Static, as the threads that work through it are shared by all instances. */
	static private ImageQueue imageQueue;
	private ImageHolderFactory mImageHolderFactory;
	
	public AsyncLoader(Context ctx) {	
		mTargetWidth = ctx.getResources().getDimensionPixelSize(R.dimen.radioGridSize);		
		
		// Heap limit in kilobytes, matching sizeOf, which also counts in kilobytes. A 64 MB heap
		// gives 65536 KB and a cache of 32768 KB.
		mMaxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		mCacheSize = mMaxMemory / 2;

		if (cache==null) {
			cache = new LruCache<String, Bitmap>(mCacheSize) {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
				protected int sizeOf(String key, Bitmap bitmap) {
					int bitmapSize = 0;
					// getByteCount exists only from API 12, so older devices compute the size as
					// row bytes times height.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
						bitmapSize = bitmap.getByteCount() / 1024;
					else
						bitmapSize = bitmap.getRowBytes() * bitmap.getHeight()
								/ 1024;
					return bitmapSize;
				}
			};
		}		
		loader = new Loader();
		if (imageQueue == null)
			imageQueue = new ImageQueue();
		mImageHolderFactory = new ImageHolderFactory(); 
	}
	
	/**
	 * Queues with no view, so the bitmap only ends up in the cache and is never shown.
	 */
	public void prefetch(String bmpPath) {
		if (cache != null && bmpPath!=null) {
			Bitmap image = cache.get(bmpPath);
			if (image == null) {
				queueImage(bmpPath,null);
				loader.load();
			}
		}
	}
	
	// ============================================================================
	// Loading Image
	// ============================================================================
	public Bitmap loadDrawable(String bmpPath, Radio viewHolder) {

			Log.e("LOADER", "Loading image hit:"+cache.hitCount()+" miss:"+cache.missCount()+" evicted:"+cache.evictionCount()+" size:"+cache.size()+"/"+cache.maxSize());
		Bitmap image = null;
		if (cache != null && bmpPath!=null) {
			image = cache.get(bmpPath);
			if (image == null) {
				// On a miss, viewHolder must be non-null, because its radioIcon is the view that
				// receives the image.
				queueImage(bmpPath,viewHolder.radioIcon);
				loader.load();
				image = null;
			}
		}
		
		return image;
	}

	private Bitmap loadBitmapFromPath(String path) {

		BufferedInputStream bis = null;
		Bitmap bmp = null;

		try {
			bis = new BufferedInputStream(new FileInputStream(path), K);
			// Bounds are read only for the first image that decodes; its target width and options
			// are reused for every later image. Both threads wait while one sets them.
			synchronized (this) {
				if (options == null) {
					// Read the size of image
					bis.mark(bis.available());
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(bis, null, bounds);
					// A file that does not decode has no size: the next image sets the target.
					if (bounds.outWidth <= 0)
						return null;

					// The target shrinks only when the image is not larger in both dimensions. For
					// a target of 100 and an 80x60 image it becomes 60, while a 400x300 image
					// keeps 100.
					if (mTargetWidth >= bounds.outHeight
							|| mTargetWidth >= bounds.outWidth) {
						mTargetWidth = Math.min(bounds.outHeight, bounds.outWidth);
					}

					options = new BitmapFactory.Options();
					options.inSampleSize = calculateInSampleSize(bounds,
							mTargetWidth, mTargetWidth);
					bis.reset();
				}
			}
			// This is set outside the lock, on the shared options object.
			options.inJustDecodeBounds = false;
			Bitmap decoded = BitmapFactory.decodeStream(bis, null, options);

			if (decoded != null) {
				// Scaling to a square does not keep the aspect ratio.
				bmp = resizeBitmap(decoded, mTargetWidth, mTargetWidth);
			}

		} catch (OutOfMemoryError ee) {
			ee.printStackTrace();
			// Running out of memory gives null, so this image is simply not shown.
			System.gc();
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	// ============================================================================
	// Image queue
	// ============================================================================
	private class ImageHolder implements Runnable {
		public String path;
		public ImageView imageView;
		public Bitmap bitmap;

		public ImageHolder(String url, ImageView imageView) {
			this.path = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// Runs on the UI thread. With no bitmap, clearing a matching tag makes the next bind
			// queue the path again.
			if (imageView != null) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (path.equals(imageView.getTag())) {
					// Nothing was shown, e.g. a logo still downloading: the next bind loads it again.
					imageView.setTag(null);
				}
			}
			// After this the holder's path and view are cleared, and the holder may be handed out
			// again by get.
			mImageHolderFactory.recycle(this);
		}
	}

	private class ImageHolderFactory {
		private Stack<ImageHolder> imageToLoad = new Stack<ImageHolder>();
		
		public ImageHolderFactory() {
		}
		
		/**
		 * Reuses a pooled holder when one is available, and creates a new one otherwise.
		 */
		public ImageHolder get(String path, ImageView imageView) {
			ImageHolder ret = null;
			while (ret==null && imageToLoad.size()>0) {
				ret = imageToLoad.pop();
				if (ret!=null) {
					ret.path = path;
					ret.imageView = imageView;
					break;
				}
			}
			if (ret==null) {
				ret = new ImageHolder(path,imageView);
			}
			return ret;
		}

		public void recycle(ImageHolder ret) {
			ret.path = null;
			ret.imageView = null;
			imageToLoad.push(ret);
		}
	}
	
	private void queueImage(String path, ImageView imageView) {

		if (imageView!=null) {
			// Drops older pending requests for the same view, so a reused row loads only its
			// latest path.
			imageQueue.Clean(imageView);
		}

		ImageHolder imageToLoad = mImageHolderFactory.get(path,imageView);
		
		synchronized (imageQueue.imageStack) {
			imageQueue.imageStack.push(imageToLoad);
			imageQueue.imageStack.notifyAll();
		}

	}

	private class ImageQueue {
		private Stack<ImageHolder> imageStack;
		public ImageQueue() {
			imageStack = new Stack<ImageHolder>();
		}

		public void Clean(ImageView view) {
			synchronized(imageStack) {
				// j advances only when nothing was removed, because a removal shifts the next
				// entry into slot j.
				for (int j = 0; j < imageStack.size();) {
					if (imageStack.get(j).imageView == view) {
						ImageHolder removed = imageStack.remove(j);
						mImageHolderFactory.recycle(removed);
					} else {
						j++;
					}
				}			
			}
		}
	}

	// ============================================================================
	// Loader
	// ============================================================================

	private class Loader {
		public Loader() {
		}

		public void load() {
			// At most two loader threads run. Each clears its field on exit so a later load can
			// start a new one, then starts one itself for what was queued while it stopped.
			if (mThread1 == null) {
				mThread1 = new Thread() {
					public void run() {
						loadImages();
						mThread1 = null;
						if (!imageQueue.imageStack.isEmpty())
							load();
					}
				};
				// Maximum priority favours icon decoding over other background threads.
				mThread1.setPriority(Thread.MAX_PRIORITY);
				mThread1.start();
			}
			if (mThread2 == null) {
				mThread2 = new Thread() {
					public void run() {
						loadImages();
						mThread2 = null;
						if (!imageQueue.imageStack.isEmpty())
							load();
					}
				};
				mThread2.setPriority(Thread.MAX_PRIORITY);
				mThread2.start();
			}
		}

		private void loadImages() {
			// Keep the thread alive for a few idle rounds before exiting
			int countDown = 5;
			while (countDown>0) {
				while (imageQueue.imageStack.size() > 0) {
					// Any work resets the countdown, so a thread exits after five empty rounds of
					// 200 ms, about one second idle.
					countDown = 5;
					try {
						ImageHolder imageToLoad = imageQueue.imageStack.pop();
						
						// Checked again because the other thread, or an earlier duplicate request,
						// may already have cached this path.
						imageToLoad.bitmap = cache.get(imageToLoad.path);
						if (imageToLoad.bitmap == null) {
							try {
								imageToLoad.bitmap = loadBitmapFromPath(imageToLoad.path);
							} catch (OutOfMemoryError ee) {
								ee.printStackTrace();
							}
							if (imageToLoad.bitmap != null) {
								cache.put(imageToLoad.path, imageToLoad.bitmap);
							}
						}
						
						if (imageToLoad.imageView!=null) {
							Object tag = imageToLoad.imageView.getTag();
							if (tag!=null) {
								// A changed tag means the view was rebound to another station
								// while this loaded. The bitmap stays cached but is not shown, and
								// the holder is not recycled.
								if (((String)tag).equals(imageToLoad.path)) {
									// Assumes the view's context is an Activity, whose
									// runOnUiThread runs the holder's run.
									Activity activity = (Activity) imageToLoad.imageView.getContext();
									activity.runOnUiThread(imageToLoad);															
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				countDown--;
			}
		}
	}

	// ============================================================================
	// Tools
	// ============================================================================

	private Bitmap resizeBitmap(Bitmap originalBmp, int targetWidth,
			int targetHeight) {

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBmp,
				targetWidth, targetHeight, true);
		return resizedBitmap;
	}

	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Returns the largest power of two not above the smaller of the two ratios. For a 400x300
		// image and target 60, the ratios are 5 and 6.67, so n becomes 4.
		double heightRatio = (double) options.outHeight / (double) reqWidth;
		double widthRatio = (double) options.outWidth / (double) reqHeight;
		double power = Math.min(heightRatio, widthRatio);
		
		float n = 1.0f;
		while (n*2 <=power) {
			n*=2;
		}

		return (int) n;
	}

}
