// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app.validation;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** Decides by the host's package name alone; the stand-in checks no signature. */
public final class HostValidator {
    public static final HostValidator ALLOW_ALL_HOSTS_VALIDATOR = new HostValidator(null);
    private final List<String> hosts;

    private HostValidator(List<String> hosts) { this.hosts = hosts; }

    public boolean isValidHost(String packageName) { return hosts == null || hosts.contains(packageName); }

    public static final class Builder {
        private final Context context;
        private List<String> hosts = List.of();

        public Builder(Context context) { this.context = context; }

        /** The array resource lists the package names of the allowed hosts. */
        public Builder addAllowedHosts(int arrayRes) {
            hosts = Arrays.asList(context.getResources().getStringArray(arrayRes));
            return this;
        }

        public HostValidator build() { return new HostValidator(hosts); }
    }
}
