/*
 * resolveUrl returns its input unchanged, and getImageStyleSuffix returns a fixed query string
 * beginning with '?'.
 */
package com.evrinex.homestyler.helpers;

public class OssUrlHelper {

    public static String resolveUrl(String url){
        return url;
    }

    public static String getImageStyleSuffix(){
        return "?x-oss-process=style/iso-large";
    }
}
