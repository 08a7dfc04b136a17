// Stand-in for the maker's utility library (com.valdetra.mavara.utils), which can't be had: HTTP requests with okhttp 2.
package com.valdetra.mavara.utils.service;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class RestRequestHelper {

    private final OkHttpClient client = new OkHttpClient();

    public Response get(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }
}
