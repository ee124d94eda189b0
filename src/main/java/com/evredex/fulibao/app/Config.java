/*
 * Server base URLs kept as mutable statics; BusinessLoader reads SERVE_WELFARE_URL when it is
 * constructed.
 */
package com.evredex.fulibao.app;

public class Config {

    public static String SERVE_WELFARE_URL = "https://api.service.example/";
    public static String SERVE_DOWNLOAD_URL = "https://api.service.example/";

}
