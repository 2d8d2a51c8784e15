// Stand-in for the car app library (androidx.car.app, not on Maven Central): only the members
// that the app and the car host example use.
package androidx.car.app.model;

public final class ListTemplate implements Template {
    private final ItemList list;
    private final CharSequence title;
    private final Action headerAction;

    private ListTemplate(Builder b) { list = b.list; title = b.title; headerAction = b.headerAction; }
    public ItemList getSingleList() { return list; }
    public CharSequence getTitle() { return title; }
    public Action getHeaderAction() { return headerAction; }

    public static final class Builder {
        private ItemList list;
        private CharSequence title;
        private Action headerAction;

        public Builder setSingleList(ItemList list) { this.list = list; return this; }
        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setHeaderAction(Action action) { headerAction = action; return this; }
        public ListTemplate build() { return new ListTemplate(this); }
    }
}
