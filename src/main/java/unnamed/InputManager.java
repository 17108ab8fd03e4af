/*
 * Routes view input to registered listeners. bindView attaches the single instance as key
 * listener, and as touch listener either the instance itself (below SDK 5) or a
 * PointerTouchListener. Touches are flattened into dispatchTouch calls carrying an action, integer
 * coordinates and a pointer number, and each TouchListener is offered the touch in order until one
 * returns true. Key events reach every KeyListener, flings found by the GestureDetector reach
 * GestureListeners, and sensor listeners go to the SensorManager. initialize creates the detector
 * and fetches the SensorManager, so gesture handling and the sensor methods depend on it having
 * run.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class InputManager extends GestureDetector.SimpleOnGestureListener
implements View.OnKeyListener, View.OnTouchListener {
	private static final LinkedHashSet gestureListeners = new LinkedHashSet();
	private static final InputManager instance = new InputManager();
	private static final LinkedHashSet keyListeners = new LinkedHashSet();
	public static final String LOG_TAG = "InputManager";
	private static final LinkedHashSet touchFilters = new LinkedHashSet();
	private static final LinkedHashSet touchListeners = new LinkedHashSet();
	private static final LinkedHashSet trackballListeners = new LinkedHashSet();
	private GestureDetector gestureDetector;
	private SensorManager sensorManager;
	
	/**
	 * Stops at the first listener that returns true, so later listeners never see that event. With
	 * listeners A then B, if A consumes the touch, B is skipped and the result is true; with no
	 * listeners the result is false.
	 */
	public static final boolean dispatchTouch(int action, int pointerX, int pointerY,int pointerId) {
		Iterator iterator = touchListeners.iterator();
		while (iterator.hasNext()) {
			TouchListener listener = (InputManager.TouchListener) iterator.next();
			if (listener.onTouchAt(action, pointerX, pointerY, pointerId))
		    	return true;
		}
		return false;
	}
	
	public static final void addKeyListener(KeyListener listener) {
		keyListeners.add(listener);
	}
	
	public static final void addTouchListener(TouchListener listener) {
		touchListeners.add(listener);
	}
	
	public static final void addTrackballListener(TrackballListener listener) {
		trackballListeners.add(listener);
	}
	
	public static final void registerSensorListener(SensorEventListener listener) {
		// Always registers for the default accelerometer at SENSOR_DELAY_NORMAL;
		// unregisterSensorListener uses the same SensorManager, so both need initialize first.
		instance.sensorManager.registerListener(listener, instance.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	protected static void bindView(View view) {
		// While DisplayManager.keyListenerBlocked is set, only the touch listener is attached, and
		// any key listener already on the view stays in place.
		if (!DisplayManager.keyListenerBlocked)
	        view.setOnKeyListener(instance);
	    // Each call creates a new PointerTouchListener; unbindView clears whichever touch listener
	    // is attached.
	    view.setOnTouchListener((App.getSdkVersion() >= 5) ? instance.new PointerTouchListener()
	      : instance);
	}
	
	protected static void initialize(Activity activity) {
		instance.gestureDetector = new GestureDetector(activity, instance);
		instance.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * Listeners registered earlier must be added again after this, because all four sets are
	 * emptied.
	 */
	protected static void onDestroy()
	{
	  gestureListeners.clear();
	  touchListeners.clear();
	  trackballListeners.clear();
	  keyListeners.clear();
	}
	
	public static boolean onTrackballEvent(MotionEvent motionEvent) {
		if (!trackballListeners.isEmpty()) {
	    	Iterator iterator = trackballListeners.iterator();
	    	while (iterator.hasNext()) {
	    		iterator.next();
			}
	    }
		return false;
	}
	  
	public static final void removeTouchListener(TouchListener listener) {
		touchListeners.remove(listener);
	}
	
	public static final void unregisterSensorListener(SensorEventListener listener) {
		instance.sensorManager.unregisterListener(listener);
	}
	
	protected static void unbindView(View view) {
		view.setOnKeyListener(null);
		view.setOnTouchListener(null);
	}
	
	@Override
	public final boolean onFling(MotionEvent motionEvent1,MotionEvent motionEvent2, float velocityX,float velocityY) {
		Iterator iterator = gestureListeners.iterator();
		while (iterator.hasNext()) {
			GestureListener gestureListener = (InputManager.GestureListener) iterator.next();
			if (gestureListener.onGesture())
					return true;
		}
	    return false;
	}
	
	public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		  // Every KeyListener sees the event and its return value is ignored. Returning false
		  // leaves the event to the view's default key handling.
		  if (keyListeners.isEmpty()) {
		      return false;
		    }

		    Iterator iterator = keyListeners.iterator();
		    while (iterator.hasNext()) {
		      KeyListener listener = (KeyListener)iterator.next();
		      listener.onKeyEvent(keyEvent);
		    }

		    return false;
	}
	
	public final boolean onTouch(View view, MotionEvent motionEvent) {
	    // Blocks the thread that delivers touch events for 34 ms per event, which limits handling
	    // to about 29 events a second.
	    SystemClock.sleep(34L);
	    if (!gestureListeners.isEmpty()) {
	      // The detector is fed only while gesture listeners exist, so no flings are detected
	      // otherwise.
	      this.gestureDetector.onTouchEvent(motionEvent);
	    }
	    if (!touchFilters.isEmpty()) {
	      Iterator iterator = touchFilters.iterator();
	      while (iterator.hasNext()) {
	        iterator.next();
	      }
	    }
	    // This path reports a single pointer, as pointer 0, with coordinates truncated toward
	    // zero.
	    return dispatchTouch(motionEvent.getAction(), (int)motionEvent.getX(), 
	      (int)motionEvent.getY(), 0);
	}
	
	final class PointerTouchListener implements View.OnTouchListener {
	    PointerTouchListener() {
	    }

	    public final boolean onTouch(View v, MotionEvent event) {
	      SystemClock.sleep(34L);
	      if (!InputManager.gestureListeners.isEmpty()) {
	    	InputManager.this.gestureDetector.onTouchEvent(event);
	      }
	      if (!InputManager.touchFilters.isEmpty()) {
	        Iterator iterator = InputManager.touchFilters.iterator();
	        while (iterator.hasNext()) {
	          iterator.next();
	        }
	      }
	      // The |= operator does not short-circuit, so every pointer is dispatched even after one
	      // listener has consumed an earlier call.
	      boolean ret = false;

	      int action = event.getAction();
	      // ACTION_POINTER_INDEX_SHIFT is 8. For action 0x0106 the mask gives ACTION_POINTER_UP
	      // and index is 1, so ACTION_UP is dispatched with pointer 1's coordinates and 1 as the
	      // pointer number.
	      int index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	      // Pointer-up and pointer-down are remapped to up and down, so listeners see secondary
	      // pointers like primary ones.
	      if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
	        ret |= dispatchTouch(MotionEvent.ACTION_UP, (int)event.getX(index), 
	          (int)event.getY(index), index);
	      else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
	        ret |= dispatchTouch(MotionEvent.ACTION_DOWN, (int)event.getX(index), 
	          (int)event.getY(index), index);
	      else {
	        // Any other action, such as a move or a plain down or up, is sent once per pointer,
	        // with the unchanged action and the pointer's index as its number. Two fingers moving
	        // give two calls.
	        int count = event.getPointerCount();
	        for (int i = 0; i < count; i++) {
	          ret |= dispatchTouch(action, (int)event.getX(i), (int)event.getY(i), i);
	        }
	      }

	      return ret;
	    }
	  }

	public static abstract interface GestureListener {
	    public static final int GESTURE_SLIDE_DOWN = 2;
	    public static final int GESTURE_SLIDE_LEFT = 3;
	    public static final int GESTURE_SLIDE_RIGHT = 4;
	    public static final int GESTURE_SLIDE_UP = 1;
	    
	    public abstract boolean onGesture();
	}
	
	public static abstract interface KeyListener {
	    public abstract boolean onKeyEvent(KeyEvent keyEvent);
	}
	
	public static abstract interface TouchListener {
	    /**
	     * Returning true consumes the touch and ends its dispatch.
	     */
	    public abstract boolean onTouchAt(int eventType, int x, int y, int pointer);
	}
	
	public static abstract interface TrackballListener {
		
	}
}
