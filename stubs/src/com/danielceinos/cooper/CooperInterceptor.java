// Stand-in for the Cooper OkHttp interceptor (not served): logs each call and hands it on unchanged.
package com.danielceinos.cooper;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class CooperInterceptor implements Interceptor {
    public CooperInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Log.d("Cooper", chain.request().method() + " " + chain.request().url() + " -> " + response.code());
        return response;
    }
}
