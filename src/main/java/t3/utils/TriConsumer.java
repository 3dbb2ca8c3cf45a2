/*
 * A callback that takes three arguments and returns nothing.
 */
package t3.utils;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
	void accept(A a, B b, C c);
}
