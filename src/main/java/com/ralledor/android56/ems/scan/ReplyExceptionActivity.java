/*
 * Declares ReplyExceptionActivity as a plain class with no members and no superclass.
 */
package com.ralledor.android56.ems.scan;

public class ReplyExceptionActivity {
}
