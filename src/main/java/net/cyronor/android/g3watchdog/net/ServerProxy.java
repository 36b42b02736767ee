package net.cyronor.android.g3watchdog.net;

import android.content.Context;

import net.cyronor.android.g3watchdog.util.Util;

/**
 * Proxy to the remote server, used to retrieve params and to post data.
 */

public final class ServerProxy {

    // -------------------------------------------------------------------------- ATTRIBUTES
    public Context context;

    private String host;
    private int port;
    public String address;

    //---------------------------------------------------------------------- CONSTRUCTORS


    public ServerProxy(Context context) {
        this(context, "stats.example");
    }

    public ServerProxy(Context context, String host) {
        this(context, host, 8000);
    }

    private ServerProxy(Context context, String host, int port) {
        super();
        this.context = context;
        this.host = host;
        this.port = port;
        this.address = String.format("%s:%d", host, port);
    }

    //----------------------------------------------------------------------- PUBLIC METHODS

    @Override
    public final String toString() {
        return String.format("ServerProxy to %s", address);
    }


    /**
     * Requests the current parameters recorded on the server (in the requested data format version).
     * <p>
     *
     * @param callback callback to handle the result
     */
    public final void requestParams(final int version, final String digest, final HttpHelper.ResponseCallback callback) {
        StringBuffer sburl = new StringBuffer(buildUrl("params")).append('/').append(version);
        if (digest != null && digest.length() > 0) {
            sburl = sburl.append('-').append(digest);
        }

        // async access to the server to retrieve the params
        HttpHelper.ResponseCallback action = new HttpHelper.ResponseCallback() {
            @Override
            public final void onResponse(HttpHelper.HttpResult result) {
                // in case of non fatal error, post checks and fixes after. In case
                // of fatal error (including cancellation), just pass the error forward
                if (result.ok) {
                    // the result contains the digest and the content. Let's parse
                    // the params string and check the digest value
                    boolean ok = false;
                    try {
                        String data = result.content.trim();
                        if (data.length() == 0) {
                            result.statusMsg = "Invalid params format (missing digest?)";
                        } else {
                            String[] parts = data.substring(1, data.length() - 1).split(",", 2);
                            if (parts.length != 2) {
                                result.statusMsg = "Invalid params format (missing digest?)";
                            } else {
                                String sha1 = parts[0].substring(1, parts[0].length() - 1);
                                String params = parts[1];
                                if (sha1.equalsIgnoreCase(Util.sha1Hex(params, "<digest-salt>"))) {
                                    result.content = params;
                                    ok = true;
                                } else {
                                    result.statusMsg = "Bad digest";
                                }
                            }
                        }
                    } catch (Exception e) {
                        result.statusMsg = String.format("Error while checking params in response: %s", e);
                    }
                    if (!ok) {
                        result.ok = false;
                        result.statusCode = 667;
                    }
                }
                callback.onResponse(result);
            }
        };
        HttpHelper.getAsync(context, sburl.toString(), action);
    }

    /**
     * Posts data to the server's URL.
     * The raw string is prepended with the digest of this string salted with
     * a shared key. This is the format expected by the server.
     * <p>
     *
     * @param data     string formatted with data to log on the server
     * @param callback method to handle the result
     */
    public final void requestData(String data, final int version, final String digest, final HttpHelper.ResponseCallback callback) {
        String url = String.format("%s/%s", buildUrl("data"), version);
        if (digest != null && digest.length() > 0) {
            url = String.format("%s-%s", url, digest);
        }

        HttpHelper.ResponseCallback action = new HttpHelper.ResponseCallback() {
            @Override
            public final void onResponse(HttpHelper.HttpResult result) {
                // in case of non fatal error, post checks and fixes after. In case
                // of fatal error (including cancellation), just pass the error forward
                if (result.ok) {
                    // the result contains the digest and the content. Let's parse
                    // the response string and check the digest value
                    boolean ok = false;
                    try {
                        String data = result.content.trim();
                        if (data.length() == 0) {
                            result.statusMsg = "Invalid params format (missing digest?)";
                        } else {
                            String[] parts = data.substring(1, data.length() - 1).split(",", 2);
                            if (parts.length != 2) {
                                result.statusMsg = "Invalid params format (missing digest?)";
                            } else {
                                String sha1 = parts[0].substring(1, parts[0].length() - 1);
                                String params = parts[1];
                                if (sha1.equalsIgnoreCase(Util.sha1Hex(params, "<digest-salt>"))) {
                                    result.content = params;
                                    ok = true;
                                } else {
                                    result.statusMsg = "Bad digest";
                                }
                            }
                        }
                    } catch (Exception e) {
                        result.statusMsg = String.format("Error while checking params in response: %s", e);
                    }
                    if (!ok) {
                        result.ok = false;
                        result.statusCode = 667;
                    }
                }
                callback.onResponse(result);
            }
        };

        HttpHelper.postAsync(context, url, ServerProxy.withDigest(data), HttpHelper.ContentFormat.CSV, action);
    }
    /**
     * Posts data to the server's URL, with data format version 3 and no digest suffix.
     * <p>
     *
     * @param data     string formatted with data to log on the server
     * @param callback method to handle the result
     */
    public final void requestDefaultData(String data, final HttpHelper.ResponseCallback callback) {
        requestData(data, 3, null, callback);
    }

    public final String buildUrl(String service) {
        return String.format("http://%s:%s/%s", host, port, service);
    }

    public static String withDigest(String s) {
        return String.format("%s\n%s", Util.sha1Hex(s, "<digest-salt>"), s);
    }

}
