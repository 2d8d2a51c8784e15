// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class Screen implements LifecycleOwner {
    private final CarContext carContext;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    protected Screen(CarContext carContext) { this.carContext = carContext; }

    /** A LifecycleRegistry: the host moves it through its states. */
    @Override public Lifecycle getLifecycle() { return lifecycle; }
    public final CarContext getCarContext() { return carContext; }
    /** Asks the host for a new template; the stand-in host asks by calling onGetTemplate again. */
    public final void invalidate() {}
    public abstract Template onGetTemplate();
}
