// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app.model;

public final class Action {
    public static final Action APP_ICON = new Builder().setTitle("APP_ICON").build();
    private final CharSequence title;
    private final OnClickListener listener;

    private Action(Builder b) { title = b.title; listener = b.listener; }
    public CharSequence getTitle() { return title; }
    public OnClickListener getOnClickListener() { return listener; }

    public static final class Builder {
        private CharSequence title;
        private OnClickListener listener;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setOnClickListener(OnClickListener listener) { this.listener = listener; return this; }
        public Action build() { return new Action(this); }
    }
}
