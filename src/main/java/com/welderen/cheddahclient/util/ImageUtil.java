/*
 * Loads image thumbnails from a URL on a new background thread and caches decoded bitmaps by URL.
 * getThumbnail checks the cache first. Otherwise it reads the image size and picks a power-of-two
 * sample size aimed at about 200 pixels on the longer side. It then downloads the image again to
 * decode it, and always ends by calling the callback, with null on failure.
 */
package com.welderen.cheddahclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageUtil {

	public interface ImageCallback {
		public void retrieved(Bitmap image);
	}

	// Synchronized, since each thumbnail is fetched on its own thread.
	private static final Map<String, Bitmap> imageMap = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());

	/**
	 * Returns at once; the callback runs later on the worker thread, not the caller's thread, so
	 * UI work inside it has to be posted back.
	 */
	public static void getThumbnail(final Context context, final String uri, final ImageCallback callback) {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// Attempt to retrieve image from map if it has been cached previously
					Bitmap image = imageMap.get(uri);
					if (image != null) {

						callback.retrieved(image);

					} else {

						URLConnection conn = new URL(uri).openConnection();
						conn.connect();
						InputStream input = conn.getInputStream();

						BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
						onlyBoundsOptions.inJustDecodeBounds = true;
						onlyBoundsOptions.inDither = true; // optional
						onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// Decodes only the dimensions, but it consumes the stream, hence the
						// second connection below for the real decode.
						BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
						input.close();
						// Dimensions of -1 mean the bytes could not be decoded as an image.
						if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
							callback.retrieved(null);
						} else {

							int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

							// Integer division floors first: a 650-pixel side gives 650/200 = 3,
							// so ratio 3.0, and any side up to 200 gives 1.0.
							double ratio = (originalSize > 200) ? (originalSize / 200) : 1.0;

							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
							bitmapOptions.inDither = true; // optional
							bitmapOptions.inScaled = false;

							URLConnection conn2 = new URL(uri).openConnection();
							conn2.connect();
							InputStream input2 = conn2.getInputStream();
							Bitmap bitmap = BitmapFactory.decodeStream(input2, null, bitmapOptions);
							imageMap.put(uri, bitmap);
							input2.close();
							callback.retrieved(bitmap);

						}

					}

				} catch (FileNotFoundException ex) {
					Log.d("IMAGE", ex.getMessage(), ex);
					callback.retrieved(null);
				} catch (IOException ex) {
					Log.d("IMAGE", ex.getMessage(), ex);
					callback.retrieved(null);
				}

			}
		});
		t.start();

	}

	private static int getPowerOfTwoForSampleRatio(double ratio) {
		// Rounds down to a power of two: ratio 3.0 gives 2, so a 650-pixel image decodes at 325; a
		// zero result falls back to 1.
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}
}
