/*
 * Plain mutable record that ApiUtility.request fills in; data stays "" when no body could be read.
 */
package games.h365.sdk;

/**
 * The answer to one HTTP request. exception stays "" when the server answered with a 2xx status;
 * statusCode stays 0 when nothing answered.
 */
public class HttpResult {
    public int statusCode = 0;
    public String data = "";
    public String exception = "";
}
