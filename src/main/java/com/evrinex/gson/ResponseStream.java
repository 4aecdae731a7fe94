/*
 * Carrier for a stream response with activity details, a lastRead value that starts empty, and the
 * er and erMessage fields.
 */
package com.evrinex.gson;

import com.evrinex.homestyler.util.parsedObjects.NewsStreamDetails;

import java.util.ArrayList;

public class ResponseStream {

    public ArrayList<NewsStreamDetails> activities = new ArrayList<NewsStreamDetails>();
    public String lastRead = "";

    public String er;
    public String erMessage;

}
