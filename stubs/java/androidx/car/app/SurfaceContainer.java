// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

import android.view.Surface;

public final class SurfaceContainer {
    private final Surface surface;
    private final int dpi;

    public SurfaceContainer(Surface surface, int dpi) {
        this.surface = surface;
        this.dpi = dpi;
    }

    public Surface getSurface() { return surface; }
    public int getDpi() { return dpi; }
}
