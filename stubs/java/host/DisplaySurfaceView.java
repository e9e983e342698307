package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * HOST PART: the phone's display gives a SurfaceView a surface to draw on; here each frame is a
 * bitmap the size of the view, kept as the last one posted.
 */
@Implements(SurfaceView.class)
public class DisplaySurfaceView extends ShadowSurfaceView {

    public static volatile Bitmap posted;

    @RealObject
    private SurfaceView view;

    private Bitmap frame;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            frame = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = frame;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
