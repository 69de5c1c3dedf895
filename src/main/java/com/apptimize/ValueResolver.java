/*
 * Declares a single lookup that turns a path expression into a typed value.
 */
package com.apptimize;

public interface ValueResolver<T> {
	public T resolve(String pathExpression);  
}
