/*
 * Holds one mutable value of any type; it stays null until setValue is called.
 */
package ads.debug;

public final class ValueHolder<T> {
    private T value;

    public final T getValue() {
        return value;
    }

    public final void setValue(T value) {
        this.value = value;
    }
}
