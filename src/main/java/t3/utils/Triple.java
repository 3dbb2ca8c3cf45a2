package t3.utils;

/**
 * Three values kept together. The fields are public and mutable so that a callee can fill them in.
 */
public class Triple<A, B, C> {
	public A first;
	public B second;
	public C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
