/*
 * Runs image loads on a small thread pool and hands each result to a callback on the thread that
 * asked for it. Callers can hold the workers with lock() and release them with unlock(), reset()
 * or restore(). After a hold, a load whose list position lies outside the window set by setLimit
 * is dropped. The lock object and the canload and firstLoad flags are shared between the caller
 * and the worker threads.
 */
package com.Calnelia;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapLoader {

	private HashMap<String, SoftReference<Drawable>> imageCache;
	private BlockingQueue<Runnable> queue = null;
	private ThreadPoolExecutor executor = null;
	private Object lock = new Object();
	private boolean canload = true;
	/**
	 * While true, the position window is not applied; lock() clears it, reset() sets it again and
	 * restore() leaves it cleared.
	 */
	private boolean firstLoad = true;
	/**
	 * Bounds of the position window, both inclusive; the default and the value after reset() is 0
	 * to 11.
	 */
	private int startLimit = 0;
	private int stoplimit = 11;
	public BitmapLoader() {
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		queue = new LinkedBlockingQueue<Runnable>();
		// With an unbounded queue the pool never grows past its three core threads, so at most
		// three loads run at once and the rest wait in order.
		executor = new ThreadPoolExecutor(3, 5, 180, TimeUnit.SECONDS, queue);
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl, String imagePath);
	}

	/**
	 * A window whose start is above its end is ignored and the old window stays; equal bounds make
	 * a window of one position.
	 */
	public void setLimit(int startLimit, int stoplimit){
		if(startLimit>stoplimit){
			return;
		}
		this.startLimit=startLimit;
		this.stoplimit=stoplimit;
	}
	public void lock(){
		canload = false;
		firstLoad = false;
	}
	/**
	 * The flag is set before the notify, so every woken worker passes the canload check that
	 * follows its wait.
	 */
	public void unlock() {
		canload = true;
		synchronized(lock){
		  lock.notifyAll();
		}			
	}
	public void reset() {
		unlock();
		firstLoad = true;
		startLimit = 0;
		stoplimit = 11;
	}
	public void restore(){
		unlock();
		firstLoad = false;
	}
	
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, and the callback runs there. The method returns null in every case; the bitmap
	 * comes only through the callback.
	 */
	public Drawable loadBitmap(final String imageUrl, final String imagePath,
			final int position, final ImageCallback imageCallback) {
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl,
						imagePath);
			}
		};

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Blocks the worker until unlock() wakes it. The flag is read under the lock that
				// unlock() takes to notify, so no wake-up falls between the check and the wait.
				// canload is checked again below because a repeat lock() can change it meanwhile.
				synchronized(lock){
				  if(!canload){
				    try{
				    lock.wait();
				    } catch (Exception e){ }
			      }
			    }
				// Position -1 skips the window test. Example: after setLimit(5, 15) and lock()
				// then unlock(), position 10 loads, position 20 returns without a callback.
				if(!canload|| (position!=-1&&!firstLoad&&(position< startLimit || position>stoplimit))	){
					return;
				}
				Bitmap bitmap = null;
				try{
				bitmap = wx.loadBitmapUrl(imageUrl, imagePath);
				} catch(Exception e){e.printStackTrace();}
				// The bitmap is null here if the load threw, and the callback still receives that
				// null.
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		});
		return null;
	}

	public interface OnImageLoadListener {
		/**
		 * 成功后调用
		 * 
		 * @param position
		 * @param drawable
		 */
		void onImageLoad(Integer position, Drawable drawable);

		void onError(Integer position);
	}

}
