// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

import android.content.Intent;

public abstract class Session {
    CarContext carContext;

    public final CarContext getCarContext() { return carContext; }
    public abstract Screen onCreateScreen(Intent intent);
}
