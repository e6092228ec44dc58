package tw.com.privaza.taiwanradio.controller;

import java.util.ArrayList;

/**
 * How to reach one channel's stream, as the server's api/RequestUrl reply describes it (decrypted
 * JSON, read by Gson). StreamConfig.load copies it into the settings the players use. The field
 * names are the JSON keys, including the spelling of responseHederCookiePattern.
 */
public class ClientStreamInfoTemp {
    public String currentPlayMMS;
    public String responseHeaderCookieName;
    public String responseHederCookiePattern;
    public String requestHeaderCookieName;
    public String requestUrl;
    public ArrayList<String> requestHeaderKey;
    public ArrayList<String> requestHeaderValue;
    public String domainName;
    public String requestPattern;
    public String requestIsClient;
    public String findKeyword;
    public ArrayList<String> replacePattern;
}
