/*
 * Runs image loads on a small thread pool and hands each result back through a Handler to the
 * caller's ImageCallback. A shared gate pauses queued work: after lock(), tasks block on the lock
 * monitor until unlock(), reset() or restore() wakes them. Once running, a task loads only if its
 * position is -1, if firstLoad is still set, or if the position falls inside the inclusive
 * startLimit..stoplimit window.
 */
package com.Calnelia;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImgLoader {
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl,String path);
	}

	public interface OnImageLoadListener {
		void onImageLoad(Integer t, Drawable drawable);

		void onError(Integer t);
	}

	// 控制线程数量
	private BlockingQueue<Runnable> queue = null;

	// 控制线程数量
	private ThreadPoolExecutor executor = null;
	private Object lock = new Object();
	private boolean canload = true;
	private boolean firstLoad = true;
	private int startLimit = 0;
	private int stoplimit = 11;

	public ImgLoader() {
		queue = new LinkedBlockingQueue<Runnable>();
		// 控制线程数量
		executor = new ThreadPoolExecutor(3, 5, 180, TimeUnit.SECONDS, queue);
	}
	public void setLimit(int start,int stop){
		// A reversed range is ignored and the previous window is kept.
		if (start>stop) return;
		startLimit=start;
		stoplimit=stop;
	}
	public void lock() {
		canload = false;
		firstLoad = false;
	}

	public void unlock() {
		canload = true;
		synchronized (lock) {
			lock.notifyAll();
		}

	}

	public void reset() {
		unlock();
		firstLoad = true;
		startLimit=0;
		stoplimit=11;
	}

	public void restore() {
		unlock();
		firstLoad = false;
	}

	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	// 在后台异步的加载图片
	public Drawable loadDrawable(final String imageUrl,final String imagePath, final int position,
			final ImageCallback imageCallback) {
		// The Handler binds to the calling thread's Looper, so the callback runs on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl, imagePath);
			}
		};
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The flag is read under the lock that unlock() takes to notify, so no wake-up
				// falls between the check and the wait.
				synchronized (lock) {
					if (!canload) {
						try {
							lock.wait();
						} catch (Exception e) {
						}
					}
				}
				// A task that wakes while loading is still blocked, or whose wait was interrupted,
				// is dropped and never calls back.
				if (canload==false) return;
				// Example: once lock() has cleared firstLoad, with the default 0..11 window,
				// position 12 is skipped with no callback, while 11 or -1 loads.
				if (position==-1||firstLoad||(position>=startLimit&&position<=stoplimit)) {
					// 从网络上获取图片
					Log.i("comic","loading("+position+"):"+imageUrl);
					Drawable drawable = null;
					try {
						drawable = wx.loadImageUrl(imageUrl,imagePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}
		});
		// The result arrives only through the callback, and it is null if the load threw.
		return null;
	}
}
