/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralledor.android56.component;

public class Test {
}
