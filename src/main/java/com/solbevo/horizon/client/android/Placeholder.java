/*
 * Declares an empty final class with no fields or methods.
 */
package com.solbevo.horizon.client.android;

public final class Placeholder {

}
