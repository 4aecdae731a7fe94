/*
 * Carrier for a response whose items field is a list of SimpleCat entries.
 */
package com.evrinex.gson;

import java.util.ArrayList;

public class ResponseCats {

    public ArrayList<SimpleCat> items;

}
