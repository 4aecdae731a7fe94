/*
 * Declares a class with no fields or methods.
 */
package com.evrinex.homestyler.helpers.reserved;

public class ReservedPlaceholder {
}
