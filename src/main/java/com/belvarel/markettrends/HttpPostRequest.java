/*
 * Sends one POST request whose body is built by chained appendData calls, and returns the response
 * body as a string. The constructor checks the address against a pattern for http, https or file
 * schemes and stores null if the check fails. sendPostRequest then checks network availability,
 * writes the body as UTF-8 and reads the reply line by line. Any failure yields null.
 */
package com.belvarel.markettrends;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HttpPostRequest {

    private String url;
    private Context context;
    private int timeoutMs;
    private StringBuilder data;

    /**
     * Uses a 15000 ms connect timeout.
     */
    HttpPostRequest(Context context, String url){
        this(context, url, 15000);
    }

    HttpPostRequest(Context context, String url, int timeoutMs){
        this.context = context;
        this.timeoutMs = timeoutMs;

        if(!url.matches("^(https?|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")){
            Log.e("HttpPostRequest", "Url is wrong: " + url);
            // With a null url, new URL throws MalformedURLException in sendPostRequest; as an
            // IOException it is logged there and the call returns null.
            this.url = null;
        }else this.url = url;
        this.data = new StringBuilder("");
    }

    /**
     * Appends raw text with no encoding or separator and returns this for chaining.
     */
    public HttpPostRequest appendData(String str){
        data.append(str);
        return this;
    }

    public String sendPostRequest() {
        if ( Utils.isNetworkAvailable(context) )
        {
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection request = (HttpURLConnection) requestUrl.openConnection();
                request.setRequestMethod("POST");
                // Only connecting is bounded by timeoutMs.
                request.setConnectTimeout(timeoutMs);
                request.setDoInput(true);
                request.setDoOutput(true);
                OutputStream requestOutputStream = request.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(requestOutputStream, "UTF-8"));
                writer.write(data.toString());
                writer.flush();
                writer.close();
                requestOutputStream.close();
                int responseCode = request.getResponseCode();
                Log.d("HttpPostRequest",
                        String.format(Locale.ENGLISH, "'POST' request\n  url: '%s'\n  data: '%s'\n  response code: %d",
                                url, data.toString(), responseCode)
                );
                // HttpURLConnection's getInputStream throws IOException for error status codes, so
                // those also end in null. readLine drops line breaks, so a multi-line reply comes
                // back joined into one string.
                BufferedReader input = new BufferedReader(new InputStreamReader(request.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = input.readLine()) != null) {
                    response.append(inputLine);
                }
                input.close();
                Log.d("HttpPostRequest", "Response: " + response.toString());
                return response.toString();
            }
            catch (IOException e)
            {
                Log.e("HttpPostRequest", "Exception at sending request to: '" + url + "'", e);
            }
        }
        else Log.e("HttpPostRequest", "Internet connection is not available");
        return null;
    }

}
