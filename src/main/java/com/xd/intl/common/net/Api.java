package com.xd.intl.common.net;

import com.xd.intl.common.utils.GsonUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit client every SDK request goes through. The backend's base URL is the
 * Java system property "xd.sdk.baseUrl" (default http://localhost:8787/), read when the instance
 * is first built, so it must be set before the SDK's first request.
 */
public class Api {
    private static final String BASE_URL_PROPERTY = "xd.sdk.baseUrl";
    private static final String DEFAULT_BASE_URL = "http://localhost:8787/";

    private static volatile Api instance;

    private final Retrofit retrofit;
    private final IpApiService ipApiService;
    private final CommonApiService commonApiService;

    private Api() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(Api::addCommonParameters)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        ipApiService = retrofit.create(IpApiService.class);
        commonApiService = retrofit.create(CommonApiService.class);
    }

    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    /**
     * Pages the SDK shows from the backend (the captcha challenge) come from this URL too.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public <T> T getXDBizService(Class<T> service) {
        return retrofit.create(service);
    }

    public IpApiService getIpApiService() {
        return ipApiService;
    }

    public CommonApiService getCommonApiService() {
        return commonApiService;
    }

    /**
     * Adds the common parameters as query parameters; one the request already carries is kept.
     */
    private static Response addCommonParameters(okhttp3.Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl.Builder url = request.url().newBuilder();
        for (Map.Entry<String, String> entry : CommonParameterManager.getInstance().getCommonParameters().entrySet()) {
            if (request.url().queryParameter(entry.getKey()) == null) {
                url.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(request.newBuilder().url(url.build()).build());
    }
}
