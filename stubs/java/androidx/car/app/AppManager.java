// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

public class AppManager {
    private SurfaceCallback surfaceCallback;

    public void setSurfaceCallback(SurfaceCallback callback) { surfaceCallback = callback; }
    /** The host's side: where it hands the drawing surface. */
    public SurfaceCallback getSurfaceCallback() { return surfaceCallback; }
}
