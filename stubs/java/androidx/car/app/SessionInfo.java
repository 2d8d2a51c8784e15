// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app;

/** What the host tells of the display; the app reads none of it. */
public final class SessionInfo {}
