/*
 * Declares a value source whose get may throw the checked type E.
 */
package kz.dorrelio;

public interface ThrowingSupplier<T, E extends Throwable> {
    
    public abstract T get() throws E;
}
