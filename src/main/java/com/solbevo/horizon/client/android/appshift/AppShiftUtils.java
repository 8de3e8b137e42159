/*
 * Declares a final class with no members, which therefore cannot be subclassed.
 */
package com.solbevo.horizon.client.android.appshift;

public final class AppShiftUtils {

}
