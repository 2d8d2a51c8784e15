// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;

public final class NavigationTemplate implements Template {
    private final ActionStrip actionStrip;

    private NavigationTemplate(ActionStrip actionStrip) { this.actionStrip = actionStrip; }
    public ActionStrip getActionStrip() { return actionStrip; }

    public static final class Builder {
        private ActionStrip actionStrip;

        public Builder setActionStrip(ActionStrip actionStrip) { this.actionStrip = actionStrip; return this; }
        public NavigationTemplate build() { return new NavigationTemplate(actionStrip); }
    }
}
