/*
 * Declares an empty class with no fields or methods.
 */
package com.evrinex.homestyler.controls;

public class IconSaveExtended {
}
