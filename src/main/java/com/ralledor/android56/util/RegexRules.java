/*
 * Regular expressions; rrMobilePhone matches exactly eleven digits that start with 1.
 */
package com.ralledor.android56.util;

public class RegexRules {
	final static public String rrMobilePhone = "^1\\d{10}$";
}
