/*
 * Declares no members and carries no state or behavior.
 */
package com.solbevo.horizon.client.android.appshift;

public class EmptyPlaceholder {
}
