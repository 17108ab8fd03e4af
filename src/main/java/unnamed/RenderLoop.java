package unnamed;

import android.os.SystemClock;

/** 
* <code>RenderLoop</code> is the primary loop for keeping the UI rendered. It is normally contained within a 
* <code>Thread</code> created in <code>GraphicsManager</code>. 
*/ 
final class RenderLoop implements Runnable {
  /** 
   * <code>run</code> continuously paints the <code>GraphicsManager.surfaceView</code> with the registered renderers
   * while <code>GraphicsManager.renderLoopRunning</code> is true. This flag is cleared in
   * <code>GraphicsManager.reset()</code>. 
   */
  @Override
  public final void run() {
    // The inner loop renders with no delay between frames; frameDelay is not read. When the
    // surface is gone or rendering is paused, the thread polls every 200 ms until the running flag
    // is cleared.
    while (GraphicsManager.renderLoopRunning) {
      while ((GraphicsManager.instance.surfaceReady) && (!GraphicsManager.paused))
        GraphicsManager.renderFrame();
      SystemClock.sleep(200L);
    }
  }
}
