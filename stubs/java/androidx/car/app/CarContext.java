// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

import android.content.Context;
import android.content.ContextWrapper;

public class CarContext extends ContextWrapper {
    private final AppManager appManager = new AppManager();

    public CarContext(Context base) { super(base); }

    /** AppManager is the only car service the stand-in has. */
    public <T> T getCarService(Class<T> type) { return type.cast(appManager); }
}
