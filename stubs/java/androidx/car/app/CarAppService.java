// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.car.app.validation.HostValidator;

public abstract class CarAppService extends Service {
    public abstract Session onCreateSession(SessionInfo sessionInfo);
    public abstract HostValidator createHostValidator();

    /** The host's call: a new session whose car context wraps this service. */
    public final Session createSession(SessionInfo sessionInfo) {
        Session session = onCreateSession(sessionInfo);
        session.carContext = new CarContext(this);
        return session;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
