/*
 * Compares for equality while allowing nulls: two nulls are equal, and null never equals a
 * non-null.
 */
package com.zalvania.lgukorterbru;

final class ObjectUtils {
	private ObjectUtils() {}

	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
