// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public final class Row {
    private final CharSequence title;
    private final List<CharSequence> texts;
    private final OnClickListener listener;

    private Row(Builder b) { title = b.title; texts = b.texts; listener = b.listener; }
    public CharSequence getTitle() { return title; }
    public List<CharSequence> getTexts() { return texts; }
    public OnClickListener getOnClickListener() { return listener; }

    public static final class Builder {
        private CharSequence title;
        private final List<CharSequence> texts = new ArrayList<>();
        private OnClickListener listener;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder addText(CharSequence text) { texts.add(text); return this; }
        public Builder setOnClickListener(OnClickListener listener) { this.listener = listener; return this; }
        public Row build() { return new Row(this); }
    }
}
