/*
 * Looks up bus lines and live bus positions from a remote HTTP service with OkHttp, and turns the
 * Gson-parsed JSON replies (the nested Line, Station and CSBus types) into the app's SZLines and
 * SZLineBusData models. searchLine is a blocking line search by name. The bus-query methods
 * instead enqueue their requests and report a built SZLineBusData, or null on network failure or
 * an unreadable reply, through GatewayUtils.HttpCallback. The usual chain runs from searchBusRich
 * to searchBusWithStatus to the four-argument searchBusToStatus, each step starting from the
 * previous step's response handler, while refreshBusToStatus rebuilds the station list from the
 * line and direction held in GatewaySwitch and then runs the same bus query. State shared between
 * calls lives in the GatewaySwitch singleton (current line, line container, direction, uuid), and
 * several requests carry a form field made by RSA-encrypting a query string and Base64-encoding
 * the result.
 */
package com.pelbedex.tong.utils;

import android.util.Log;

import com.pelbedex.tong.model.SZLineBusData;
import com.pelbedex.tong.model.SZLines;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CSHttpUtils {
    /**
     * Shared parser for the Line arrays read by searchLine and searchBusRich; the station and bus
     * handlers create their own Gson instances instead.
     */
    private static Gson gson = new Gson();
    /**
     * Read once, when the class loads, from the "search.url" system property, with a built-in
     * default; setting the property later has no effect on this class.
     */
    private static String SEARCH_URL = System.getProperty("search.url", "http://lines.example/searchCSLine");
    /**
     * Base address for the station and bus queries, also taken from a system property at class
     * load; each request appends its own path to it.
     */
    private static String CS_URL = System.getProperty("cs.url", "http://58.20.113.233:9000");
    /**
     * Gives the sTime value inside each encrypted request string, to the minute with no seconds,
     * so two requests made within the same minute carry the same sTime.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CSHttpUtils() {
    }


    /**
     * Runs on the calling thread because it uses call.execute, so Android does not allow it on the
     * main thread. It returns one SZLines per parsed line, or null on a non-200 reply or any
     * exception. As a side effect it replaces GatewaySwitch's line container with the bus-line
     * models built from the same reply.
     */
    public static List<SZLines> searchLine(String name) {
        Log.i("TAG", name);

        // A new client with its own timeouts is built on every call: 5 seconds to connect and 3
        // seconds between reads.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        // SEARCH_URL must parse as an http or https URL; otherwise parse returns null, and because
        // this runs before the try the resulting exception reaches the caller instead of producing
        // a null result.
        HttpUrl httpUrl = HttpUrl.parse(SEARCH_URL)
                .newBuilder()
                .addQueryParameter("line", name)
                .build();
        String url = httpUrl.toString();
        Log.e("url", url);

        Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            // Any status other than 200 skips the parsing and falls through to the null return at
            // the end.
            if (response.code() == 200) {
                String body = response.body().string();
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds Line objects rather than maps.
                Type type = new TypeToken<ArrayList<Line>>() {
                }.getType();
                // Gson returns null for an empty body; the loop then throws, the outer catch
                // absorbs it, and the method returns null.
                List<Line> lines = gson.fromJson(body, type);

                List<SZLines> lineList = new ArrayList<>();
                List<SZLineBusData.Line> lineBusLines = new ArrayList<>();
                // Every parsed Line always yields an SZLines, but it yields a bus-line model only
                // if its runtime text parses. The two output lists can therefore differ in length,
                // and their indexes need not line up.
                for (Line line : lines) {
                    SZLines szLines = new SZLines();
                    szLines.setEndSn(line.getEndStation());
                    // The line number is used as the id, the name and the line number alike; the
                    // server's lineId goes into a separate field below.
                    szLines.setLineId(line.getLineNo());
                    szLines.setName(line.getLineNo());
                    szLines.setLineNo(line.getLineNo());
                    // The flag is true for any non-empty lineId. A null lineId throws here, which
                    // aborts the whole search through the outer catch, not just this entry.
                    szLines.setCheLaile(!line.getLineId().equals(""));
                    szLines.setLineIdFromChelaile(line.getLineId());

                    lineList.add(szLines);


                    SZLineBusData.Line busLine = new SZLineBusData.Line();
                    // The bus-line model takes businessId as its id, while the SZLines entry above
                    // uses lineNo.
                    busLine.setLineId(line.getBusinessId());
                    busLine.setEndSn(line.getEndStation());
                    busLine.setStartSn(line.getBeginStation());
                    busLine.setName(line.getLineNo());
                    busLine.setPrice(line.getTicketPrice());
                    try {
                        // Keeps the text before the first "@@", removes every 夏 character, then
                        // splits on "--". For example, "夏06:30--21:00@@other" becomes
                        // "06:30--21:00", which gives a first time of "06:30" and a last time of
                        // "21:00".
                        String runtime = line.getRuntime().split("@@")[0];
                        runtime = runtime.replace("夏", "");
                        busLine.setFirstTime(runtime.split("--")[0]);
                        busLine.setLastTime(runtime.split("--")[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    lineBusLines.add(busLine);
                }


                Log.e("TAG", "请求成功");

                // The container is replaced even when it comes out empty, which happens when no
                // runtime parsed.
                GatewaySwitch.getInstance().setLineContainer(lineBusLines);

                return lineList;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reached on a non-200 status or after any exception, so callers must check for null
        // before using the list.
        return null;
    }

    /**
     * Runs the same line search as searchLine but asynchronously. It keeps only the first line
     * that parses, orients its start and end by direction, stores it as GatewaySwitch's current
     * line, and then continues the chain with searchBusWithStatus. The callback is reached only
     * from this chain or with null on failure.
     */
    @SuppressWarnings("unused")
    public static void searchBusRich(String name, final int direction, final GatewayUtils.HttpCallback<SZLineBusData> httpCallback) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        HttpUrl httpUrl = HttpUrl.parse(SEARCH_URL)
                .newBuilder()
                .addQueryParameter("line", name)
                .build();
        String url = httpUrl.toString();
        Log.e("url", url);

        Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "请求失败");
                Log.e("TAG", e.toString());
                // Like every callback in this class, this runs on an OkHttp worker thread, so the
                // callback must switch threads itself before touching views.
                httpCallback.fillWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The status code is not checked here, so an error reply is parsed as if it were
                // data; when it is not a Line array the catch reports null.
                try {
                    final String body = response.body().string();
                    final Type type = new TypeToken<ArrayList<Line>>() {
                    }.getType();
                    List<Line> lines = gson.fromJson(body, type);

                    List<SZLines> lineList = new ArrayList<>();
                    List<SZLineBusData.Line> lineBusLines = new ArrayList<>();
                    for (Line line : lines) {
                        SZLines szLines = new SZLines();
                        szLines.setEndSn(line.getEndStation());
                        szLines.setLineId(line.getLineNo());
                        szLines.setName(line.getLineNo());
                        szLines.setLineNo(line.getLineNo());


                        lineList.add(szLines);


                        SZLineBusData.Line busLine = new SZLineBusData.Line();
                        // Unlike searchLine, the id gets a "_N" suffix; code that compares ids
                        // across the two paths has to allow for it.
                        busLine.setLineId(line.getBusinessId() + "_N");
                        busLine.setEndSn(line.getEndStation());
                        busLine.setStartSn(line.getBeginStation());
                        busLine.setName(line.getLineNo());
                        busLine.setPrice(line.getTicketPrice());
                        try {
                            String runtime = line.getRuntime().split("@@")[0];
                            runtime = runtime.replace("夏", "");
                            busLine.setFirstTime(runtime.split("--")[0]);
                            busLine.setLastTime(runtime.split("--")[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        lineBusLines.add(busLine);
                    }


                    Log.e("TAG", "请求成功");

                    String start;
                    String end;
                    // Only the first line whose runtime parsed is used. If none parsed, the list
                    // is empty, get throws, and the catch reports null.
                    SZLineBusData.Line line = lineBusLines.get(0);
                    // For a line running from A to B: direction 0 gives start B and end A, and
                    // after the two setters the stored line still reads A to B. Direction 1 gives
                    // start A and end B, and the stored line becomes B to A.
                    if (direction == 0) {
                        start = line.getEndSn();
                    } else {
                        start = line.getStartSn();
                    }

                    if (direction == 0) {
                        end = line.getStartSn();
                    } else {
                        end = line.getEndSn();
                    }

                    // direction 0 keeps the line's own order, any other direction swaps start and end
                    line.setEndSn(start);
                    line.setStartSn(end);

                    // This stored line is what searchBusWithStatus and refreshBusToStatus later
                    // read back through getLine, so it must be set before the chained call.
                    GatewaySwitch.getInstance().setLine(line);

                    // The next request starts only after this response has been handled, so the
                    // two queries never overlap for one search.
                    searchBusWithStatus(name, direction, start, end, httpCallback);
                } catch (Exception e) {
                    // Any exception in parsing or chaining, including an empty line list, ends in
                    // a single null callback, without the log lines onFailure writes.
                    httpCallback.fillWith(null);
                }
            }
        });


    }

    /**
     * Asynchronous: httpCallback.fillWith runs on an OkHttp worker thread, not the main thread. It
     * receives null on network failure, an empty station list or a reply that can't be read.
     */
    public static void searchBus(String name, final int direction, final GatewayUtils.HttpCallback<SZLineBusData> httpCallback) {
        Log.i("TAG", name);
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                            throws JsonParseException {
                        // Reads a Date from a JSON number taken as epoch milliseconds;
                        // getAsJsonPrimitive throws if the element is an object or array.
                        return new Date(jsonElement.getAsJsonPrimitive().getAsLong());
                    }
                })
                .create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        // WH carries "linename=<name>&ak=<uuid>&sTime=<minute timestamp>" encrypted with the
        // public key. If encryption fails, encryptByPublicKey returns an empty string and the
        // request is still sent.
        RequestBody formBody = new FormBody.Builder()
                .add("TYPE", "851202")
                .add("WH", encryptByPublicKey(String.format("linename=%s&ak=%s&sTime=%s", name, GatewaySwitch.getInstance().getUuid(), sdf.format(new Date()))))
                .build();

        Request request = new Request.Builder()
                .url(CS_URL + "/csTravel/lineQuery/queryStationByLinename")
                .removeHeader("User-Agent")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build();
        final Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "请求失败");
                Log.e("TAG", e.toString());
                httpCallback.fillWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Type type = new TypeToken<ArrayList<Station>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // An empty body makes stations null; the size check below then throws and the
                    // catch reports null.
                    List<Station> stations = gson.fromJson(body, type);
                    // A valid but empty array is reported as null straight away, before any models
                    // are built.
                    if (stations.size() == 0) {
                        httpCallback.fillWith(null);
                        return;
                    }
                    List<SZLineBusData.Station> stationList = new ArrayList<>();
                    // Collects every distinct direction value in the reply, including values for
                    // stations that the filter below skips.
                    Set<String> updowns = new HashSet<>();
                    for (Station station : stations) {
                        updowns.add(station.getUpdown());

                        // Direction 0 keeps UPRUN stations, and any other value keeps DOWNRUN,
                        // compared without regard to case. A station with a null direction throws,
                        // and the whole reply becomes null.
                        if (station.updown.equalsIgnoreCase(direction == 0 ? "UPRUN" : "DOWNRUN")) {
                            SZLineBusData.Station station_ = new SZLineBusData.Station();
                            // sortId must be numeric text, or Integer.valueOf throws and the
                            // callback gets null. Stations stay in reply order and are not sorted
                            // by this order.
                            station_.setOrder(Integer.valueOf(station.getSortId()));
                            station_.setsId(station.getStationId());
                            station_.setSn(station.getStationName());
                            station_.setRunLineId(station.getRunLineId());
                            stationList.add(station_);
                        }
                    }

                    SZLineBusData lineBusData = new SZLineBusData();
                    lineBusData.setStations(stationList);
                    // Reads the line that searchBusRich stored, so before that has run this can be
                    // null or a line from an earlier search.
                    lineBusData.setLine(GatewaySwitch.getInstance().getLine());
                    // Target is the second-to-last station in the chosen direction. For 20 matching
                    // stations that is index 18, the 19th stop. With fewer than two matching stations,
                    // get throws inside the try, so the callback gets null.
                    lineBusData.setTargetOrder(stationList.get(stationList.size() - 2).getOrder());

                    Log.e("TAG", "请求成功");
                    // A reply holding both UPRUN and DOWNRUN has two direction values, so one
                    // OtherLine carrying the same line name is attached. A single-direction reply
                    // leaves otherlines unset.
                    if (updowns.size() > 1) {
                        ArrayList<SZLineBusData.OtherLine> otherLines = new ArrayList<>();
                        SZLineBusData.OtherLine otherLine = new SZLineBusData.OtherLine();
                        otherLine.setLineId(name);
                        otherLines.add(otherLine);
                        lineBusData.setOtherlines(otherLines);
                    }

                    httpCallback.fillWith(lineBusData);
                } catch (Exception e) {
                    httpCallback.fillWith(null);
                }
            }

        });


    }

    /**
     * Fetches the line's stations by a GET with the name in the query, builds the station list for
     * the direction exactly as searchBus does, then asks for buses at the second-to-last matching
     * station. The final result comes from searchBusToStatus, which fills in the data built here.
     */
    public static void searchBusWithStatus(String name, final int direction, final String start, final String end, final GatewayUtils.HttpCallback<SZLineBusData> httpCallback) {
        Log.i("TAG", name);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestBody formBody = new FormBody.Builder()
                .add("TYPE", "851202")
                .add("WH", encryptByPublicKey(String.format("linename=%s&ak=%s&sTime=%s", name, GatewaySwitch.getInstance().getUuid(), sdf.format(new Date()))))
                .build();

        Request request = new Request.Builder()
                .url(CS_URL + "/public_travel/lineQuery/queryStationByLinename?linename=" + name)
                .removeHeader("User-Agent")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .get()
                .build();
        final Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "请求失败");
                Log.e("TAG", e.toString());
                httpCallback.fillWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Declared outside the try so they can still be used after it, in the follow-up
                // bus query.
                List<SZLineBusData.Station> stationList;
                SZLineBusData lineBusData;
                try {
                    String body = response.body().string();
                    Type type = new TypeToken<ArrayList<Station>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<Station> stations = gson.fromJson(body, type);
                    if (stations.size() == 0) {
                        httpCallback.fillWith(null);
                        return;
                    }
                    stationList = new ArrayList<>();
                    Set<String> updowns = new HashSet<>();
                    for (Station station : stations) {
                        updowns.add(station.getUpdown());

                        if (station.updown.equalsIgnoreCase(direction == 0 ? "UPRUN" : "DOWNRUN")) {
                            SZLineBusData.Station station_ = new SZLineBusData.Station();
                            station_.setOrder(Integer.valueOf(station.getSortId()));
                            station_.setsId(station.getStationId());
                            station_.setSn(station.getStationName());
                            station_.setRunLineId(station.getRunLineId());
                            stationList.add(station_);
                        }
                    }

                    lineBusData = new SZLineBusData();
                    lineBusData.setStations(stationList);
                    lineBusData.setLine(GatewaySwitch.getInstance().getLine());
                    lineBusData.setTargetOrder(stationList.get(stationList.size() - 2).getOrder());

                    Log.e("TAG", "请求成功");
                    if (updowns.size() > 1) {
                        ArrayList<SZLineBusData.OtherLine> otherLines = new ArrayList<>();
                        SZLineBusData.OtherLine otherLine = new SZLineBusData.OtherLine();
                        otherLine.setLineId(name);
                        otherLines.add(otherLine);
                        lineBusData.setOtherlines(otherLines);
                    }
                } catch (Exception e) {
                    httpCallback.fillWith(null);
                    // Stops the handler after a failure so the callback fires only once and the
                    // unassigned list below is never read.
                    return;
                }

                // Outside the try, but safe from an index error: reaching here means the
                // target-order line above already read this same index, so the list holds at least
                // two stations.
                SZLineBusData.Station station = stationList.get(stationList.size() - 2);
                // The station's id and run-line id select where the bus query looks, and
                // lineBusData is handed on to receive the bus list.
                searchBusToStatus(station.getsId(), station.getRunLineId(), lineBusData, httpCallback);
            }

        });


    }

    /**
     * Posts the station id and run-line id, asking for up to 8 cars, and places each returned bus
     * on a station by matching station names against lineBusData's stations. It then sets the bus
     * list on that same lineBusData and calls back with it, so the stations must already be set or
     * the handler ends with null.
     */
    public static void searchBusToStatus(String stationId, String runlineid, final SZLineBusData lineBusData, final GatewayUtils.HttpCallback<SZLineBusData> httpCallback) {
        Log.i("TAG", stationId);
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                            throws JsonParseException {
                        return new Date(jsonElement.getAsJsonPrimitive().getAsLong());
                    }
                })
                .create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();

        RequestBody formBody = new FormBody.Builder()
                .add("stationid", stationId)
                .add("runlineid", runlineid)
                .add("carnum", "8")
                .build();
        Request request = new Request.Builder()
                .url(CS_URL + "/public_travel/car/queryCar")
                .removeHeader("User-Agent")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build();
        final Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "请求失败");
                Log.e("TAG", e.toString());
                httpCallback.fillWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Type type = new TypeToken<ArrayList<CSBus>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<CSBus> buses = gson.fromJson(body, type);
                    List<SZLineBusData.Bus> busList = new ArrayList<>();
                    // Maps station name to order. If two stations share a name, the later one
                    // overwrites the earlier, so every bus at that name gets the later order.
                    Map<String, Integer> stationOrders = new HashMap<>();
                    for (SZLineBusData.Station station : lineBusData.getStations()) {
                        stationOrders.put(station.getSn(), station.getOrder());
                    }

                    for (CSBus csBus : buses) {
                        // A bus whose station name is not among the listed stations has no order
                        // and is left out.
                        if (!stationOrders.containsKey(csBus.getStationName())) {
                            continue;
                        }
                        SZLineBusData.Bus bus = new SZLineBusData.Bus();
                        bus.setBusId(csBus.busId);
                        bus.setLat(csBus.lat);
                        bus.setLng(csBus.lon);
                        // The absolute value turns a negative order into a positive one, for
                        // example -3 into 3, and leaves positive orders unchanged.
                        bus.setOrder(Math.abs(stationOrders.get(csBus.getStationName())));
                        Log.e("TAG ------> ", bus.getOrder() + "");
                        List<SZLineBusData.Travel> travels = new ArrayList<>();
                        // Each bus gets exactly one Travel, built with its default constructor.
                        travels.add(new SZLineBusData.Travel());
                        bus.setPlateNumber(csBus.getPlateNumber());
                        bus.setTravels(travels);
                        busList.add(bus);
                    }
                    // Changes the object passed in, so the caller's lineBusData and the callback's
                    // result are the same instance.
                    lineBusData.setBuses(busList);

                    Log.e("TAG", "请求成功");

                    httpCallback.fillWith(lineBusData);
                } catch (Exception e) {
                    httpCallback.fillWith(null);
                }
            }
        });
    }

    /**
     * Reads the current line's name from GatewaySwitch on the calling thread, so getLine must be
     * non-null there or the call throws before any request is sent. It re-fetches the stations for
     * GatewaySwitch's direction, then queries buses at the stationId and runlineid passed in,
     * rather than at the second-to-last station.
     */
    public static void refreshBusToStatus(final String stationId, final String runlineid, final GatewayUtils.HttpCallback<SZLineBusData> httpCallback) {
        final String name = GatewaySwitch.getInstance().getLine().getName();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        RequestBody formBody = new FormBody.Builder()
                .add("TYPE", "897546")
                .add("WH", encryptByPublicKey(String.format("linename=%s&ak=%s&sTime=%s", name, GatewaySwitch.getInstance().getUuid(), sdf.format(new Date()))))
                .build();

        Request request = new Request.Builder()
                .url(CS_URL + "/public_travel/lineQuery/queryStationByLinename?linename=" + name)
                .removeHeader("User-Agent")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .get()
                .build();
        final Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "请求失败");
                Log.e("TAG", e.toString());
                httpCallback.fillWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Type type = new TypeToken<ArrayList<Station>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<Station> stations = gson.fromJson(body, type);
                    if (stations.size() == 0) {
                        httpCallback.fillWith(null);
                        return;
                    }
                    List<SZLineBusData.Station> stationList = new ArrayList<>();
                    Set<String> updowns = new HashSet<>();
                    // The direction is read when the response arrives, not when the refresh
                    // starts, so a change made in between affects the result.
                    int direction = GatewaySwitch.getInstance().getDirection();
                    for (Station station : stations) {
                        updowns.add(station.getUpdown());

                        if (station.updown.equalsIgnoreCase(direction == 0 ? "UPRUN" : "DOWNRUN")) {
                            SZLineBusData.Station station_ = new SZLineBusData.Station();
                            station_.setOrder(Integer.valueOf(station.getSortId()));
                            station_.setsId(station.getStationId());
                            station_.setSn(station.getStationName());
                            station_.setRunLineId(station.getRunLineId());
                            stationList.add(station_);
                        }
                    }

                    SZLineBusData lineBusData = new SZLineBusData();
                    lineBusData.setStations(stationList);
                    lineBusData.setLine(GatewaySwitch.getInstance().getLine());
                    lineBusData.setTargetOrder(stationList.get(stationList.size() - 2).getOrder());

                    Log.e("TAG", "请求成功");
                    if (updowns.size() > 1) {
                        ArrayList<SZLineBusData.OtherLine> otherLines = new ArrayList<>();
                        SZLineBusData.OtherLine otherLine = new SZLineBusData.OtherLine();
                        otherLine.setLineId(name);
                        otherLines.add(otherLine);
                        lineBusData.setOtherlines(otherLines);
                    }

                    // The target order still comes from the second-to-last station, even though
                    // the bus query uses the station given to this method.
                    searchBusToStatus(stationId, runlineid, lineBusData, httpCallback);
                } catch (Exception e) {
                    httpCallback.fillWith(null);
                }
            }
        });
    }

    /**
     * A separate bus query that sends its parameters, asking for 2 cars, inside the encrypted WH
     * field to a different path. It builds a new SZLineBusData that holds only buses, with no
     * stations, line or target order. No connect timeout is set here, so OkHttp's default applies.
     */
    @SuppressWarnings("unused")
    public static void searchBusToStatus(String stationId, String runlineid, final GatewayUtils.HttpCallback<SZLineBusData> httpCallback) {
        Log.i("TAG", stationId);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                    throws JsonParseException {
                return new Date(jsonElement.getAsJsonPrimitive().getAsLong());
            }
        });
        Gson gson = builder.create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build();

        RequestBody formBody = new FormBody.Builder()
                .add("TYPE", "851202")
                .add("WH", encryptByPublicKey(String.format("stationid=%s&runlineid=%s&carnum=2&ak=%s&sTime=%s", stationId, runlineid, GatewaySwitch.getInstance().getUuid(), sdf.format(new Date()))))
                .build();
        Request request = new Request.Builder()
                .url(CS_URL + "/csTravel/car/queryCar")
                .removeHeader("User-Agent")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build();
        final Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG", "请求失败");
                Log.e("TAG", e.toString());
                httpCallback.fillWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Type type = new TypeToken<ArrayList<CSBus>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<CSBus> buses = gson.fromJson(body, type);
                    List<SZLineBusData.Bus> busList = new ArrayList<>();
                    // No filtering by station is done here; every returned bus is kept.
                    for (CSBus csBus : buses) {
                        SZLineBusData.Bus bus = new SZLineBusData.Bus();
                        bus.setBusId(csBus.busId);
                        bus.setLat(csBus.lat);
                        bus.setLng(csBus.lon);
                        // disNum must be numeric text; a null or non-numeric value throws
                        // NumberFormatException, and the whole reply becomes null.
                        bus.setOrder(Integer.valueOf(csBus.disNum));
                        List<SZLineBusData.Travel> travels = new ArrayList<>();
                        travels.add(new SZLineBusData.Travel());
                        bus.setTravels(travels);
                        busList.add(bus);
                    }
                    SZLineBusData lineBusData = new SZLineBusData();
                    lineBusData.setBuses(busList);

                    Log.e("TAG", "请求成功");

                    httpCallback.fillWith(lineBusData);
                } catch (Exception e) {
                    httpCallback.fillWith(null);
                }
            }
        });
    }

    /**
     * Encrypts the string's bytes in the platform's default charset and returns them
     * Base64-encoded. Any failure, such as a bad key or an input that is too long, returns an
     * empty string instead of throwing, so callers cannot tell a failed encryption from empty
     * input.
     */
    public static String encryptByPublicKey(String in) {
        Log.e("TAG", "before " + in);
        try {
            in = Base64Utils.encode(encryptByPublicKey(in.getBytes()));
            Log.e("TAG", "after " + in);
        } catch (Exception e) {
            e.printStackTrace();

            return "";
        }

        return in;
    }

    /**
     * Decodes the key from the "cs.key" system property, or a built-in default, as Base64 X.509
     * SubjectPublicKeyInfo on every call. PKCS#1 v1.5 padding allows at most the modulus length in
     * bytes minus 11 of input, and longer input makes doFinal throw. The padding is random, so the
     * same input gives different output each call.
     */
    public static byte[] encryptByPublicKey(byte[] bytes) throws Exception {
        byte[] decodedKey = Base64Utils.decode(System.getProperty("cs.key", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQp/621mbNQKRjvNo821KTJPsUW3Qr2IPXj5YqzrNgtJBpg6prEnFreLF/Hz39rJ9FQScJ2FhE3f/0bK0Hjg1Ib12N490lKoZKPnhJ/mBZuJWI6PWFwEEOugvJ8PjYeFAeWbOmYUGWDkdM0qEwyKBx6Ao8yAYw0kCzy6/lsSaidQIDAQAB"));
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(bytes);
    }

    /**
     * Gson target for the line-search reply. Field names map straight to JSON keys with no
     * SerializedName, so renaming a field changes which key it reads.
     */
    @SuppressWarnings("unused")
    public static class Line {
        private Long id;
        private String sortId;
        private String lineNo;
        private String companyName;
        private String ticketPrice;
        private String winterStart;
        private String summerEnd;
        private String beginStation;
        private String lineState;
        private String endStation;
        private String lineSX;
        private String summerStart;
        private String winterEnd;
        private String businessId;
        private String complaintCall;
        /**
         * Parsed by searchLine and searchBusRich into first and last times; a value without "--"
         * drops the entry's bus-line model.
         */
        private String runtime;
        /**
         * An empty value clears the SZLines flag set in searchLine; null is not allowed there and
         * fails the whole search.
         */
        private String lineId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getSortId() {
            return sortId;
        }

        public void setSortId(String sortId) {
            this.sortId = sortId;
        }

        public String getLineNo() {
            return lineNo;
        }

        public void setLineNo(String lineNo) {
            this.lineNo = lineNo;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getTicketPrice() {
            return ticketPrice;
        }

        public void setTicketPrice(String ticketPrice) {
            this.ticketPrice = ticketPrice;
        }

        public String getSummerEnd() {
            return summerEnd;
        }

        public void setSummerEnd(String summerEnd) {
            this.summerEnd = summerEnd;
        }

        public String getBeginStation() {
            return beginStation;
        }

        public void setBeginStation(String beginStation) {
            this.beginStation = beginStation;
        }

        public String getLineState() {
            return lineState;
        }

        public void setLineState(String lineState) {
            this.lineState = lineState;
        }

        public String getEndStation() {
            return endStation;
        }

        public void setEndStation(String endStation) {
            this.endStation = endStation;
        }

        public String getLineSX() {
            return lineSX;
        }

        public void setLineSX(String lineSX) {
            this.lineSX = lineSX;
        }

        public String getWinterEnd() {
            return winterEnd;
        }

        public void setWinterEnd(String winterEnd) {
            this.winterEnd = winterEnd;
        }

        public String getBusinessId() {
            return businessId;
        }

        public void setBusinessId(String businessId) {
            this.businessId = businessId;
        }

        public String getComplaintCall() {
            return complaintCall;
        }

        public void setComplaintCall(String complaintCall) {
            this.complaintCall = complaintCall;
        }

        public String getWinterStart() {
            return winterStart;
        }

        public void setWinterStart(String winterStart) {
            this.winterStart = winterStart;
        }

        public String getSummerStart() {
            return summerStart;
        }

        public void setSummerStart(String summerStart) {
            this.summerStart = summerStart;
        }

        public String getRuntime() {
            return runtime;
        }

        public void setRuntime(String runtime) {
            this.runtime = runtime;
        }


        public String getLineId() {
            return lineId;
        }

        public void setLineId(String lineId) {
            this.lineId = lineId;
        }
    }

    /**
     * Gson target for station replies, whose keys are upper-case and mapped by SerializedName.
     * Every value arrives as text, and sortId is parsed to an int later.
     */
    private static class Station {
        @SerializedName("RUNLINEID")
        private String runLineId;
        @SerializedName("SORTID")
        private String sortId;
        @SerializedName("STATIONNAME")
        private String stationName;
        @SerializedName("STATIONID")
        private String stationId;
        @SerializedName("LATITUDE")
        private String lat;
        @SerializedName("LONGITUDE")
        private String lng;
        @SerializedName("METRONAME")
        private String metroName;
        /**
         * Compared with UPRUN or DOWNRUN, ignoring case, to pick the direction; the set of its
         * distinct values decides whether an OtherLine is attached.
         */
        @SerializedName("UPDOWN")
        private String updown;

        public String getUpdown() {
            return updown;
        }

        public void setUpdown(String updown) {
            this.updown = updown;
        }

        public String getRunLineId() {
            return runLineId;
        }

        public void setRunLineId(String runLineId) {
            this.runLineId = runLineId;
        }

        public String getStationId() {
            return stationId;
        }

        public void setStationId(String stationId) {
            this.stationId = stationId;
        }

        public String getStationName() {
            return stationName;
        }

        public void setStationName(String stationName) {
            this.stationName = stationName;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getMetroName() {
            return metroName;
        }

        public void setMetroName(String metroName) {
            this.metroName = metroName;
        }

        public String getSortId() {
            return sortId;
        }

        public void setSortId(String sortId) {
            this.sortId = sortId;
        }
    }

    /**
     * Gson target for bus replies, with snake_case keys. The four-argument searchBusToStatus
     * places buses by stationName, while the three-argument overload orders them by disNum
     * instead.
     */
    private static class CSBus {
        @SerializedName("l_station_id")
        private String stationId;
        @SerializedName("l_station_name")
        private String stationName;
        @SerializedName("station_num")
        private String stationNum;
        @SerializedName("dis_num")
        private String disNum;
        @SerializedName("lat")
        private String lat;
        @SerializedName("lon")
        private String lon;
        @SerializedName("bus_id")
        private String busId;
        @SerializedName("speed")
        private String speed;
        @SerializedName("plate_number")
        private String plateNumber;

        public String getBusId() {
            return busId;
        }

        public void setBusId(String busId) {
            this.busId = busId;
        }

        public String getLon() {
            return lon;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getSpeed() {
            return speed;
        }

        public void setSpeed(String speed) {
            this.speed = speed;
        }

        public String getStationId() {
            return stationId;
        }

        public void setStationId(String stationId) {
            this.stationId = stationId;
        }

        public String getStationName() {
            return stationName;
        }

        public void setStationName(String stationName) {
            this.stationName = stationName;
        }

        public String getStationNum() {
            return stationNum;
        }

        public void setStationNum(String stationNum) {
            this.stationNum = stationNum;
        }

        public String getPlateNumber() {
            return plateNumber;
        }

        public void setPlateNumber(String plateNumber) {
            this.plateNumber = plateNumber;
        }

        public String getDisNum() {
            return disNum;
        }

        public void setDisNum(String disNum) {
            this.disNum = disNum;
        }
    }
}
