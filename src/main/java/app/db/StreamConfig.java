/*
 * Holds the stream-request settings as static fields shared by every caller, so a load or reset is
 * seen everywhere at once. load copies each field from a ClientStreamInfoTemp. reset restores the
 * defaults: the example base URL, "none.domain" and client type "S1", with every other field null.
 */
package app.db;

import java.util.ArrayList;

import tw.com.privaza.taiwanradio.controller.ClientStreamInfoTemp;

public class StreamConfig {

    public static String baseUrl = "http://www.radio-portal.example";
    public static String responseCookieName;
    public static String responseCookiePattern;
    public static String requestCookieName;
    public static String requestUrl;
    public static ArrayList<String> requestHeaderKeys;
    public static ArrayList<String> requestHeaderValues;
    public static String domainName = "none.domain";
    public static String requestPattern;
    public static String requestClientType = "S1";
    public static String findKeyword;
    public static ArrayList<String> replacePatterns;

    /**
     * The end values match the field initializers, so after reset the state equals that of a
     * freshly loaded class.
     */
    public static void reset() {
        baseUrl = null;
        responseCookieName = null;
        responseCookiePattern = null;
        requestCookieName = null;
        requestUrl = null;
        requestHeaderKeys = null;
        requestHeaderValues = null;
        requestPattern = null;
        requestClientType = null;

        domainName = "none.domain";
        requestClientType = "S1";
        baseUrl = "http://www.radio-portal.example";
        findKeyword = null;
        replacePatterns = null;
    }

    public static void load(ClientStreamInfoTemp temp) {
        // The list fields are assigned by reference, so later changes to temp's lists also show
        // here.
        baseUrl = temp.currentPlayMMS;
        responseCookieName = temp.responseHeaderCookieName;
        responseCookiePattern = temp.responseHederCookiePattern;
        requestCookieName = temp.requestHeaderCookieName;
        requestUrl = temp.requestUrl;
        requestHeaderKeys = temp.requestHeaderKey;
        requestHeaderValues = temp.requestHeaderValue;
        // Unlike reset, load writes whatever temp holds, so domainName, requestClientType or
        // baseUrl may become null.
        domainName = temp.domainName;
        requestPattern = temp.requestPattern;
        requestClientType = temp.requestIsClient;
        findKeyword = temp.findKeyword;
        replacePatterns = temp.replacePattern;
    }
}
