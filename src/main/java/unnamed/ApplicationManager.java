/*
 * Keeps one current ManagedApplication and moves it through its lifecycle. loadApplication creates
 * it by reflection from a class name, start is accepted only in state INIT, pause only from RUN,
 * resume only from PAUSE, and onDestroy is skipped once the state is EXIT. Each accepted step
 * calls the application's own callback first, then posts a MessageBus message carrying the
 * application. These methods only read getState and never set it, so the application's callbacks
 * must change its state for the next step to be accepted.
 */
package unnamed;

import android.os.Message;
import android.util.Log;

import java.util.HashMap;

public final class ApplicationManager {
	public static ManagedApplication currentApplication;
	/**
	 * Raw map of name to value filled by putExtra; putting a name that is already present replaces
	 * its value.
	 */
	private static final HashMap extras = new HashMap();
	public static final String LOG_TAG = "ApplicationManager";
	public static final int MSG_APPLICATION_LAUNCH = 47617;
	public static final int MSG_APPLICATION_PAUSE = 47619;
	public static final int MSG_APPLICATION_QUIT = 47621;
	public static final int MSG_APPLICATION_RESUME = 47620;
	public static final int MSG_APPLICATION_START = 47618;
	
	public static void putExtra(String name, String value) {
		extras.put(name, value);
	}
	
	/**
	 * Gives each lifecycle code a readable name on the bus, then adds a listener that turns code
	 * 47873 into pause() and 47874 into resume(). Both still pass through the state checks below,
	 * so a 47873 that arrives while already paused only logs a warning.
	 */
	protected static void registerMessageHandlers() {
		  MessageBus.register(ApplicationManager.MSG_APPLICATION_LAUNCH, "MSG_APPLICATION_LAUNCH");
		  MessageBus.register(ApplicationManager.MSG_APPLICATION_START, "MSG_APPLICATION_START");
		  MessageBus.register(ApplicationManager.MSG_APPLICATION_PAUSE, "MSG_APPLICATION_PAUSE");
		  MessageBus.register(ApplicationManager.MSG_APPLICATION_RESUME, "MSG_APPLICATION_RESUME");
		  MessageBus.register(ApplicationManager.MSG_APPLICATION_QUIT, "MSG_APPLICATION_QUIT");
		  MessageBus.addListener(new MessageBus.MessageListener() {

			  @Override
			  public boolean onMessage(Message msg) {
				  if (msg.what == 47873) {
					  ApplicationManager.pause();
					  return false;
				  } else if (msg.what == 47874) {
					  ApplicationManager.resume();
					  return false;
				  }
				  return false;
			  }
		  });
	  }
	
	protected static void onDestroy() {
		// A null application, or one already in EXIT, is left alone, so a second call sends no
		// second QUIT message.
		if(currentApplication != null && currentApplication.getState() != ManagedApplication.EXIT) {
			  currentApplication.onDestroy();
			  MessageBus.send(MessageBus.obtain(MSG_APPLICATION_QUIT, currentApplication));
		  }
	}
	
	public static void pause() {
		if(currentApplication != null) {
			if(currentApplication.getState() == ManagedApplication.RUN) {
				currentApplication.onPause();
				MessageBus.send(MessageBus.obtain(MSG_APPLICATION_PAUSE, currentApplication));
			} else {
				// The raw state number is appended with no separator, so state 2 logs "Incorrect
				// application state.2".
				Log.w(LOG_TAG, "Incorrect application state." + currentApplication.getState());
			}
			 
		}
	}
	
	public static void resume() {
		if(currentApplication != null) {
			if(currentApplication.getState() == ManagedApplication.PAUSE) {
				currentApplication.onResume();
				MessageBus.send(MessageBus.obtain(MSG_APPLICATION_RESUME, currentApplication));
			} else {
				Log.w(LOG_TAG, "Incorrect application state." + currentApplication.getState());
			}
		}
	}
	
	public static void loadApplication(String className) {
		if(className != null) {
			try {
				// A missing class, a failing constructor or a class that is not a
				// ManagedApplication all throw here. The field is then not reassigned, so the null
				// check below tests whatever it held before.
				currentApplication = (ManagedApplication) Class.forName(className).newInstance();// 实例化并激活
				// LAUNCH is posted before onLoad runs, so listeners receive the application before
				// it has loaded.
				MessageBus.send(MessageBus.obtain(MSG_APPLICATION_LAUNCH,
                        currentApplication));
			} catch (Exception e) {
				Log.w(LOG_TAG, e.toString());
			}
			if(currentApplication != null) {
				currentApplication.onLoad();
			} else {
				Log.w(LOG_TAG, "The application failed to launch.");
			}
		} else {
			Log.w(LOG_TAG, "No available application could launch.");
		}
	}
	
	public static void start() {
		if(currentApplication != null) {
			if(currentApplication.getState() == ManagedApplication.INIT) {
				currentApplication.onStart();
				MessageBus.send(MessageBus.obtain(MSG_APPLICATION_START, currentApplication));
			} else {
				Log.w(LOG_TAG, "Incorrect application state." + currentApplication.getState());
			}
		}
	}
	
	public abstract static interface ManagedApplication {
		public static final int EXIT = 3;
		public static final int INIT = 0;
		public static final int PAUSE = 2;
		public static final int RUN = 1;
		  
		public abstract int getState();
		public abstract void onDestroy();
		public abstract void onLoad();
		public abstract void onPause();
		public abstract void onResume();
	    public abstract void onStart();
	}
}
