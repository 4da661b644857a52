/*
 * Package-private helpers for the SDK; its one member joins Firebase path elements.
 */
package com.caltanix.sdk;

final class Utils {

	private Utils() {}

	/**
	 * Joins path elements with '/': append("a").append("b").build() gives "a/b".
	 */
	static final class PathBuilder {
		private final StringBuilder mBuilder = new StringBuilder();

		PathBuilder append(String element) {
			// A slash goes before every element but the first, so none leads or trails.
			if (mBuilder.length() > 0) {
				mBuilder.append('/');
			}
			mBuilder.append(element);
			return this;
		}

		String build() {
			return mBuilder.toString();
		}
	}
}
