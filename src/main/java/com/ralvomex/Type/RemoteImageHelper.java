/*
 * Loads a picture from a URL on a new thread and sets it on an ImageView via the main looper. The
 * view's tag carries the requested URL, so a late result is dropped if the view has since asked
 * for another one.
 */
package com.ralvomex.Type;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a picture off the main thread and shows it in an ImageView. With useCache the bitmap is
 * taken from, and kept in, a MemoryCache shared by all helpers.
 */
public class RemoteImageHelper {
	private static final MemoryCache cache = new MemoryCache();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void loadImage(final ImageView imageView, final String url, final boolean useCache) {
		if (useCache) {
			// On a cache hit the bitmap is applied at once on the calling thread, and no request
			// is made.
			Bitmap bmp = cache.get(url);
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
				return;
			}
		}
		// The tag records the latest URL asked of this view; the posted result is applied only if
		// the tag still matches.
		imageView.setTag(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// Connect and read each time out after 10 s. Any failure leaves bmp null,
					// nothing is cached, and the view keeps its current image.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream is = conn.getInputStream();
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
				}
				if (bmp == null)
					return;
				if (useCache)
					cache.put(url, bmp);
				final Bitmap result = bmp;
				// The handler is bound to the main looper, so the view is only touched on the UI
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 视图已被复用时不再设置
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(result);
					}
				});
			}
		}).start();
	}
}
