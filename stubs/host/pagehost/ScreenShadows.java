// Stand-in for the phone's screen and its capture service, which Robolectric lacks: a granted
// consent gives a MediaProjection, and each virtual display it makes shows the frame that the
// page host loaded, drawn onto the display's surface.
package pagehost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public class ScreenShadows {
    static volatile Bitmap frame;

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private MediaProjection.Callback callback;
        private Handler handler;

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        @Implementation
        protected void stop() {
            if (callback != null) handler.post(callback::onStop);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback cb, Handler h) {
            Bitmap f = frame;
            if (f != null && surface != null) {
                Canvas c = surface.lockHardwareCanvas();
                c.drawBitmap(f, null, new Rect(0, 0, width, height), null);
                surface.unlockCanvasAndPost(c);
            }
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        @Implementation
        protected void release() {
        }
    }
}
