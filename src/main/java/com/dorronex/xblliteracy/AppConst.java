/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorronex.xblliteracy;

public class AppConst {
}
