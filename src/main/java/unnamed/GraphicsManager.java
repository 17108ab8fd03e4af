/*
 * Owns the full-screen SurfaceView and draws it from a background RenderLoop thread. initialize
 * builds the view, binds input to it, registers this singleton for surface callbacks and starts
 * the thread if none is flagged as running. The thread calls renderFrame repeatedly while
 * surfaceReady is true and paused is false. renderFrame clears to black and lets each registered
 * Renderer draw in the order it was added. Message codes 47873 and 47874 set and clear paused.
 * Clearing renderLoopRunning ends the thread only after it leaves its inner drawing loop.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class GraphicsManager implements SurfaceHolder.Callback {
	private static int frameDelay = 33;
	public static final GraphicsManager instance = new GraphicsManager();
	public static final String LOG_TAG = "GraphicsManager";
	private static final Rect clipRect = new Rect(-1,-1,-1,-1);
	static boolean paused;
	/**
	 * Insertion order is the drawing order, and adding an equal renderer a second time changes
	 * nothing.
	 */
	private static final LinkedHashSet renderers = new LinkedHashSet();//全局渲染控制器
	private static final Runnable renderLoop = new RenderLoop();
	private static SurfaceHolder surfaceHolder;
	public static SurfaceView surfaceView;
	static boolean renderLoopRunning;
	
	public static void setFrameDelay(int delay) {
		frameDelay = delay;
	}
	
	/**
	 * alpha and fillColor are not used. The bitmap is always opaque RGB_565, cleared to opaque
	 * black.
	 */
	public static Bitmap createBitmap(int width, int height, boolean alpha, int fillColor)
	  {	
	    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    bmp.eraseColor(Color.BLACK);
	    return bmp;
	  }
	
	protected static void initialize(Activity activity) {
		surfaceView = new SurfaceView(activity);
		surfaceView.setId(268049792);
		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.setLongClickable(true);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		surfaceView.setLayoutParams(params);
		surfaceHolder = surfaceView.getHolder();
		InputManager.bindView(surfaceView);
		surfaceHolder.addCallback(instance);
		// Each fallback surface type is tried only when the previous setType call throws.
		try {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		} catch (Exception _err) {
			try {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			} catch (Exception err) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			}
		}
		
		  MessageBus.addListener(new MessageBus.MessageListener() {

			    @Override
			    public boolean onMessage(Message msg)
			    {
			      if (msg.what == 47873) {
			        GraphicsManager.paused = true;
			        // Input is moved off this surface on pause, and back on resume, only when the
			        // active display exists and has no view of its own.
			        if ((DisplayManager.getActive() != null) && (DisplayManager.getActive().getView() == null)) {
			          InputManager.unbindView(GraphicsManager.surfaceView);
			        }
			        return false;
			      }if (msg.what == 47874) {
			        GraphicsManager.paused = false;
			        if ((DisplayManager.getActive() != null) && (DisplayManager.getActive().getView() == null)) {
			          InputManager.bindView(GraphicsManager.surfaceView);
			        }
			        return false;
			      }

			      return false;
			    }
			  });
		
		// A repeated initialize reuses the running thread; once reset clears the flag, the next
		// initialize starts a new thread.
		if (!renderLoopRunning) {
			renderLoopRunning = true;
		    new Thread(renderLoop).start();
		}
	}
	
	public static final void addRenderer(Renderer render) {
		renderers.add(render);
	}
	
	public static void reset() {
		  paused = false;
		  // the render thread leaves its loop once this flag is cleared
		  renderLoopRunning = false;
	}
	
	public static final void renderFrame() {
		if (surfaceHolder == null) {
			// The holder is fetched lazily if it was never set, which still requires surfaceView
			// to have been created by initialize.
			surfaceHolder = surfaceView.getHolder();
		}
		synchronized (surfaceHolder) {
			// lockCanvas returns null while the surface is unavailable, and the frame is then
			// skipped without drawing.
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				/* 重绘 */
				  canvas.drawColor(Color.BLACK);
				  // Renderers draw onto the cleared canvas in insertion order, so later ones paint
				  // over earlier ones.
				  Iterator iterator = renderers.iterator();
				  while (iterator.hasNext()) {
					  Renderer renderer = (GraphicsManager.Renderer)iterator.next();
					  renderer.onDraw(canvas);
				  }
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	public static Bitmap decodeBitmap(InputStream inputStream) throws IOException {
		Bitmap bmp = null;
		try {
			// A null stream returns null without throwing, and decodeStream also returns null for
			// data it cannot decode. The IOException below is thrown only when decoding itself
			// throws, and its cause is only logged.
			if (inputStream != null) {
				bmp = BitmapFactory.decodeStream(inputStream);
		    }
		    return bmp;
	    } catch (Exception e) {
	    	Log.w(LOG_TAG, "createBitmap with InputStream error." + e);
	    }
	    throw new IOException();
	}
	
	public static final void removeRenderer(Renderer render) {
		renderers.remove(render);
	}
	
	protected static void onDestroy() {
		reset();
		// The render thread's inner loop does not check renderLoopRunning, so surfaceReady must
		// also be cleared for the thread to reach its outer check and end.
		instance.surfaceReady = false;
		// Requires initialize to have run, because surfaceHolder is dereferenced directly here.
		surfaceHolder.removeCallback(instance);
		InputManager.unbindView(surfaceView);
	}
	
	  boolean surfaceReady;

	  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	  {
	  }

	  public final void surfaceCreated(SurfaceHolder holder)
	  {
	    instance.surfaceReady = true;
	  }

	  public final void surfaceDestroyed(SurfaceHolder holder) {
	    instance.surfaceReady = false;
	  }

	  public static abstract interface Renderer {
	    public abstract void onDraw(Canvas canvas);
	  }
}
