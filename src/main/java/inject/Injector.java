package inject;

/**
 * Marks the hand-written field injectors (static setters, one per injected field). The app's
 * Dagger graph calls those setters when it injects the matching class.
 */
public interface Injector<T> {
}
