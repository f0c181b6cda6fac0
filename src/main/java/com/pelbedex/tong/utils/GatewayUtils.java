package com.pelbedex.tong.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelbedex.tong.model.SZLineBusData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Picks the gateway for each query by GatewaySwitch.isCheLaile(): the arrival-time gateway answers
 * one GET by line id, the city server goes through CSHttpUtils. Callbacks run on a worker thread.
 */
public class GatewayUtils {
    private static String CHELAILE_URL = System.getProperty("chelaile.url", "http://chelaile.example/bus/line");

    public interface HttpCallback<T> {
        void fillWith(T t);
    }

    public static void searchBus(String name, int direction, HttpCallback<SZLineBusData> httpCallback) {
        if (GatewaySwitch.getInstance().isCheLaile()) {
            // No station is chosen yet: the gateway measures to a station of its own choice.
            searchCheLaile(name, 0, httpCallback);
        } else {
            CSHttpUtils.searchBusRich(name, direction, httpCallback);
        }
    }

    /**
     * name is the line id for the arrival-time gateway and the run line id for the city server,
     * which reads the line name from GatewaySwitch.
     */
    public static void searchBusToStatus(String name, String lineName, String stationId, int stationNum, HttpCallback<SZLineBusData> httpCallback) {
        if (GatewaySwitch.getInstance().isCheLaile()) {
            searchCheLaile(name, stationNum, httpCallback);
        } else {
            CSHttpUtils.refreshBusToStatus(stationId, name, httpCallback);
        }
    }

    private static void searchCheLaile(String lineId, int targetOrder, final HttpCallback<SZLineBusData> httpCallback) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                            throws JsonParseException {
                        return new Date(jsonElement.getAsJsonPrimitive().getAsLong());
                    }
                })
                .create();
        HttpUrl httpUrl = HttpUrl.parse(CHELAILE_URL)
                .newBuilder()
                .addQueryParameter("lineId", lineId)
                .addQueryParameter("targetOrder", String.valueOf(targetOrder))
                .build();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        okHttpClient.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                httpCallback.fillWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                SZLineBusData line = null;
                try {
                    line = gson.fromJson(response.body().string(), SZLineBusData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                httpCallback.fillWith(line);
            }
        });
    }
}
