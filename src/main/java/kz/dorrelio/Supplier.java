/*
 * Declares a no-argument source of values of type T.
 */
package kz.dorrelio;

public interface Supplier<T> {
    
    public abstract T get();
}
