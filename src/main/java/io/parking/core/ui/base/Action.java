/*
 * Holds one payload for reducer actions and exposes the same reference under three field names, so
 * a reducer may read any of them.
 */
package io.parking.core.ui.base;

/**
 * Base of the reducers' actions: carries an optional payload, read by the reducers as value,
 * payload or data.
 */
public class Action<T> {
    public final T value;
    public final T payload;
    public final T data;

    public Action(T value) {
        this.value = value;
        this.payload = value;
        this.data = value;
    }
}
