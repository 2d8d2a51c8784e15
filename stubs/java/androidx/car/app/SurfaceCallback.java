// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

public interface SurfaceCallback {
    void onSurfaceAvailable(SurfaceContainer container);
    void onSurfaceDestroyed(SurfaceContainer container);
    void onScale(float focusX, float focusY, float scaleFactor);
}
