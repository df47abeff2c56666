/*
 * Performs blocking HTTP calls to the SDK web service and turns each outcome into a log line and a
 * callback. executeCall builds the URL from SMManager.WEB_SERVICE_URL, the endpoint, sdUID and
 * params. It then adds either key headers or a signed bearer token, depending on SMManager.useSDC,
 * writes an optional UTF-8 body, and collects the status, body and any exception into a
 * CallReturn. afterExecute reads that CallReturn, so it must run after executeCall on the same
 * object. Each object the class creates comes from a small package-private factory method that a
 * subclass can override.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

class WebServiceSyncCaller {

    URL getURL(String url) throws IOException {
        return new URL(url);
    }

    BufferedOutputStream getBufferedOutputStream(OutputStream os) {
        return new BufferedOutputStream(os);
    }

    JSONObject getJSONObject(String json) throws Exception {
        return new JSONObject(json);
    }

    CryptographyHelper getCryptographyHelper() {
        return new CryptographyHelper();
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    void setUserAgent(Context context) {
        // The user agent is cached in the static SMManager.userAgent and looked up only on API 18
        // or higher. Storing an empty string on failure does not stop retries, because the isEmpty
        // check makes the next call try again.
        if ((SMManager.userAgent == null || SMManager.userAgent.isEmpty()) && getDeviceManager().getAndroidVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                SMManager.userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception exception) {
                SMLog.e("SM_SDK", "An error occurred while trying to retrieve the user agent", exception);
                SMManager.userAgent = "";
            }
        }
    }

    /**
     * Exceptions never leave this method; they are stored in callReturn.exception. The message is
     * set only when the whole response body was read. HttpURLConnection.getInputStream throws for
     * error statuses such as 404, so those calls end with an exception and no message, while the
     * finally block still records the status code.
     */
    protected CallReturn executeCall(String endPoint, String requestMethod, String body, String callOrigin, String params, String sdUID, Context context) {
        HttpURLConnection urlConnection = null;
        CallReturn callReturn = new CallReturn();
        try {
            setUserAgent(context);
            urlConnection = getHttpURLConnection(endPoint, params, sdUID);
            SMLog.d("SM_SDK", "Method: " + requestMethod);
            // Output is enabled for every method except an exact, case-sensitive "GET".
            urlConnection.setDoOutput(!requestMethod.equals("GET"));
            urlConnection.setRequestMethod(requestMethod);
            urlConnection.setRequestProperty("x-melvarel-sdk-version", SMManager.VERSION_LIB);

            // With useSDC the request carries the API key in plain headers. Otherwise it carries a
            // bearer token signed with the private key.
            if (SMManager.useSDC) {
                urlConnection.setRequestProperty("x-melvarel-sdk-type", "android_library");
                urlConnection.setRequestProperty("x-melvarel-sdk-os", "android");
                urlConnection.setRequestProperty("x-melvarel-sdk-api-key", SMManager.SECURITY_API_KEY);
                if (SMManager.isEmulator) {
                    urlConnection.setRequestProperty("x-melvarel-sdk-simulator", "1");
                }
            } else {
                CryptographyHelper cryptographyHelper = getCryptographyHelper();
                // The token is signed over the same URL string that getHttpURLConnection builds,
                // in the same order (sdUID before params). Changing either one alone makes the
                // signed URL differ from the URL actually requested.
                String jsonWebToken = cryptographyHelper.getJsonWebToken(SMManager.SECURITY_PRIVATE_KEY,
                        SMManager.APP_ID, SMManager.WEB_SERVICE_URL + endPoint + sdUID + params, requestMethod);
                urlConnection.setRequestProperty("Authorization", "bearer " + jsonWebToken);
            }

            urlConnection.setRequestProperty("User-Agent", SMManager.userAgent);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // A null or empty body sends nothing. Fixed-length mode has to be set before
            // getOutputStream, and it takes the UTF-8 byte count, not the character count: "é" is
            // one character but two bytes.
            if (body != null && !body.equals("")) {
                byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
                urlConnection.setFixedLengthStreamingMode(bodyBytes.length);
                BufferedOutputStream bout = getBufferedOutputStream(urlConnection.getOutputStream());
                bout.write(bodyBytes);
                bout.flush();
                bout.close();
            }

            // Lines are joined without separators, so a multi-line response loses its line breaks.
            // The reader decodes with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder result = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                result.append(inputLine);
            }
            in.close();
            callReturn.message = result.toString();
        } catch (Exception exception) {
            callReturn.exception = exception;
        } finally {
            // The origin is set here so that it is present after both success and failure.
            callReturn.origin = callOrigin;
            if (urlConnection != null) {
                try {
                    // If no connection was made, getResponseCode can throw itself. The failure is
                    // logged and responseCode is left as it was.
                    callReturn.responseCode = urlConnection.getResponseCode();
                } catch (Exception ex) {
                    SMLog.e("SM_SDK", "Could not retrieve response code", ex);
                }
                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                    SMLog.e("SM_SDK", "Error while disconnecting", ex);
                }
            }
        }
        return callReturn;
    }

    HttpURLConnection getHttpURLConnection(String endPoint, String params, String sdUID) throws IOException {
        // sdUID is placed before params. The signed string in executeCall must keep this
        // exact order.
        URL url = getURL(SMManager.WEB_SERVICE_URL + endPoint + sdUID + params);
        SMLog.d("SM_SDK", "Contacting: " + url.toString());
        // openConnection does not contact the server yet, so executeCall can still set the method
        // and headers on the result.
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Chooses onError or onSuccess only by whether an exception was captured, not by the status
     * code. For example, a 204 without an exception logs "(204) No content" and calls onSuccess
     * with an empty string. Only 200, 201, 202 and unlisted codes pass the message on as JSON.
     */
    protected void afterExecute(CallReturn callReturn, SMCallback callback) {
        String resultContent = "("+ callReturn.responseCode + ") ";
        String returnedJson = "";
        // The body is echoed in the log only below 400. It is hidden when the origin is null or is
        // "Get security key".
        if (callReturn.message != null && !callReturn.message.equals("") && callReturn.responseCode < 400) {
            resultContent += "Data received" + ((callReturn.origin == null || callReturn.origin.equals("Get security key")) ? "" : " (" + callReturn.message + ")") + "\n";
        }
        switch (callReturn.responseCode) {
            case 200:
                resultContent += "";
                returnedJson = callReturn.message;
                break;
            case 201:
                resultContent += "Event treated by the platform";
                returnedJson = callReturn.message;
                break;
            case 202:
                resultContent += "Event accepted by the platform";
                returnedJson = callReturn.message;
                break;
            case 204:
                resultContent += "No content";
                break;
            case 401:
                resultContent += "Security problem";
                break;
            case 400:
            case 404:
                resultContent += getDescription(callReturn.message);
                break;
            case 406:
                resultContent += "Wrong API version";
                break;
            case 500:
                if (callReturn.message == null || callReturn.message.equals("")) {
                    resultContent += "Internal error";
                } else {
                    resultContent += getDescription(callReturn.message);
                }
                break;
            // String concatenation turns a null message into the text "null" here.
            default:
                resultContent += callReturn.message;
                returnedJson = callReturn.message;
                break;
        }

        if (callReturn.exception != null) {
            SMLog.e("SM_SDK", String.format(Locale.ENGLISH, "Web service call (%s) error %d: %s", callReturn.origin, callReturn.responseCode, resultContent), callReturn.exception);
            if (callback != null) {
                callback.onError(callReturn.responseCode, callReturn.exception);
            }
        } else {
            SMLog.d("SM_SDK", String.format("%s: %s", callReturn.origin, resultContent));
            if (callback != null) {
                callback.onSuccess(returnedJson);
            }
        }
    }

    /**
     * Returns an empty string for a null or empty input, for unparseable JSON (which is also
     * logged), or when there is no "description" key.
     */
    String getDescription(String json) {
        String description = "";
        try {
            if (json != null && !json.equals("")) {
                JSONObject infos = getJSONObject(json);
                if (infos.has("description")) {
                    description = infos.getString("description");
                }
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error parsing JSON", e);
        }
        return description;
    }
}
