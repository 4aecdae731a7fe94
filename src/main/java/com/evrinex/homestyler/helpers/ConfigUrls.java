/*
 * Supplies the config file location; both methods return the same fixed string.
 */
package com.evrinex.homestyler.helpers;

public class ConfigUrls {

    public static String getConfigUrl(){
        return "https://config-assets.example/configfiles/ver_1/1.0/android_config_cn_v1.0.json";
    }

    public static String getFallbackConfigUrl(){
        return "https://config-assets.example/configfiles/ver_1/1.0/android_config_cn_v1.0.json";
    }
}
