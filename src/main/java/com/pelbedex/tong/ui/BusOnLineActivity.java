/*
 * Shows one bus line as a strip of stations with live bus positions and a dashboard of up to three
 * approaching buses, and lets the user refresh, reverse direction or toggle a favourite kept in
 * SQLite. onCreate reads the SZLineBusData passed under the intent key "line", fills the header
 * and BusLineView, and checks line_collection to set the favourite icon. GatewayUtils callbacks
 * replace busData and buses, then post to mHandler, which redraws on the UI thread: message 0
 * after a line refresh, message 1 after a station tap. busData, buses and stationNum are shared
 * state, because initData marks the station whose order equals stationNum and refreshDashboard
 * filters buses against it before the pane methods read buses by index. The GatewaySwitch mode
 * decides whether panes show arrival minutes or plate numbers, and whether stop counts subtract
 * one.
 */
package com.pelbedex.tong.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.pelbedex.busline.widget.BusLineView;
import com.pelbedex.busline.widget.model.BusLineItem;
import com.pelbedex.tong.DBHelper;
import com.pelbedex.tong.R;
import com.pelbedex.tong.ToastUtil;
import com.pelbedex.tong.model.SZLineBusData;
import com.pelbedex.tong.utils.DateUtils;
import com.pelbedex.tong.utils.GatewaySwitch;
import com.pelbedex.tong.utils.GatewayUtils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing OnBusStationClickListener lets a tapped station in BusLineView call
 * onBusStationClick, which queries that station's bus status.
 */
public class BusOnLineActivity extends AppCompatActivity implements BusLineView.OnBusStationClickListener {
    private Context context;
    private AHBottomNavigation bottomNavigation;
    private BusLineView busLineView;
    private TextView mRouteInfo, mLineInfo;
    private String lineId,lineInfo;
    /**
     * dir is never reassigned in this class, so it stays "0"; it is the direction_id written to
     * and matched in line_collection, separate from the int direction used for network queries.
     */
    private String lineName,routeInfo,dir = "0",startToEnd;
    /**
     * Order of the station the user is looking at; initData highlights the station with this order
     * and the dashboard counts stops from it.
     */
    private int stationNum;
    private LinearLayout firstBus,secondBus,thirdBus;
    private TextView firstBusTime,firstBusStation,
            secondBusTime,secondBusStation,
            thirdBusTime,thirdBusStation;
    private View separator1,separator2;
    private SZLineBusData busData;
    //DB
    private DBHelper dbhelper;
    private SQLiteDatabase db = null;
    /**
     * Mirrors whether a line_collection row exists for lineId and dir; checkStoreOrNot sets it and
     * storeTheLine flips it.
     */
    private boolean storeFlag = false;
    /**
     * Either 0 or 1, used as the index into directionLineIds; the swap tab flips it with
     * Math.abs(direction-1), so 0 becomes 1 and 1 becomes 0.
     */
    private int direction = 0;
    private String[] directionLineIds = new String[2];
    /**
     * Buses the dashboard panes read by index; refreshDashboard replaces this list with its
     * filtered copy.
     */
    private List<SZLineBusData.Bus> buses = new ArrayList<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so network callbacks send messages here to touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 follows refreshLine, so the header labels are rebuilt from the new busData
            // as well as the station strip.
            if(msg.what == 0){
                busLineView.setBusLineData(initData(busData));
                busLineView.invalidate();
                lineInfo = String.format("首 %s 末 %s 票价 %s",
                        busData.getLine().getFirstTime(), busData.getLine().getLastTime(), busData.getLine().getPrice());
                /// 路线
                if (GatewaySwitch.getInstance().isCheLaile()) {
                    routeInfo = String.format("%s -> %s",
                            busData.getLine().getStartSn(), busData.getLine().getEndSn());

                    startToEnd = String.format("(%s - %s)",
                            busData.getLine().getStartSn(), busData.getLine().getEndSn());
                } else {
                    routeInfo = String.format("%s -> %s",
                            GatewaySwitch.getInstance().getLine().getStartSn(), GatewaySwitch.getInstance().getLine().getEndSn());

                    startToEnd = String.format("(%s - %s)",
                            GatewaySwitch.getInstance().getLine().getStartSn(), GatewaySwitch.getInstance().getLine().getEndSn());
                }
                mRouteInfo.setText(routeInfo);
                mLineInfo.setText(lineInfo);
                // lineId may have changed with the direction
                checkStoreOrNot();

            }else if(msg.what == 1){
                Log.d("may", "name: "+buses.size());
                busLineView.setBusLineData(initData(busData));
                busLineView.invalidate();
                refreshDashboard();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_line_with_bus_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mRouteInfo = (TextView) findViewById(R.id.route_info);
        mLineInfo = (TextView) findViewById(R.id.line_info);
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        firstBus = (LinearLayout) findViewById(R.id.first_bus);
        secondBus = (LinearLayout) findViewById(R.id.second_bus);
        thirdBus = (LinearLayout) findViewById(R.id.third_bus);
        firstBusTime = (TextView)findViewById(R.id.first_bus_time);
        firstBusStation = (TextView)findViewById(R.id.first_bus_station);
        secondBusTime = (TextView)findViewById(R.id.second_bus_time);
        secondBusStation = (TextView)findViewById(R.id.second_bus_station);
        thirdBusTime = (TextView)findViewById(R.id.third_bus_time);
        thirdBusStation = (TextView)findViewById(R.id.third_bus_station);
        separator1 = findViewById(R.id.separator_1);
        separator2 = findViewById(R.id.separator_2);

        busLineView = (BusLineView) findViewById(R.id.bus_line);

        // The caller must put a SZLineBusData under "line"; the following lines dereference it
        // without a null check.
        busData = (SZLineBusData) getIntent().getSerializableExtra("line");
        toolbar.setTitle(busData.getLine().getName());
        setSupportActionBar(toolbar);

        lineId = busData.getLine().getLineId();
        lineName = busData.getLine().getName();
        stationNum = busData.getLine().getStationNum();
        // Entry 0 is this line's id and entry 1 the id of the opposite direction, so
        // directionLineIds[direction] picks the line to query.
        directionLineIds[0] = lineId;

        // A line with no other lines gets "", which changeDirection checks to refuse reversing a
        // one-way line.
        if(busData.getOtherlines() == null || busData.getOtherlines().size() == 0){
            directionLineIds[1] = "";
        }else{
            directionLineIds[1] = busData.getOtherlines().get(0).getLineId();
        }

        // This first draw uses the line's own getStationNum as the highlighted station.
        busLineView.setBusLineData(initData(busData));
        busLineView.setOnBusStationClickListener(this);
        routeInfo = String.format("%s -> %s", busData.getLine().getStartSn(), busData.getLine().getEndSn());
        lineInfo = String.format("首 %s 末 %s 票价 %s", busData.getLine().getFirstTime(), busData.getLine().getLastTime(), busData.getLine().getPrice());
        startToEnd = String.format("(%s - %s)",
                busData.getLine().getStartSn(), busData.getLine().getEndSn());

        mRouteInfo.setText(routeInfo);
        mLineInfo.setText(lineInfo);


        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // initBottomBar must run before checkStoreOrNot, because checkStoreOrNot reads item 2 of
        // bottomNavigation. createDataBase must also run before any query, and its IOException is
        // only logged.
        initBottomBar(bottomNavigation);
        context = getApplicationContext();
        dbhelper = new DBHelper(this);
        try {
            dbhelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        checkStoreOrNot();


        // In isCheLaile mode no bus list is known until a station is tapped, so the middle pane
        // shows a placeholder. Otherwise the buses arrive with the intent, and stationNum becomes
        // the order of the second-to-last station: orders 1 to 20 give 19. This needs at least two
        // stations.
        if (GatewaySwitch.getInstance().isCheLaile()) {
            initSecondPane("选择站台","...");
        } else {
            buses = busData.getBuses();
            stationNum = busData.getStations().get(busData.getStations().size()-2).getOrder();
            refreshDashboard();
        }
    }
    /**
     * Tab positions 0, 1 and 2 map to refresh, reverse and favourite. Position 2 is also the index
     * that storeTheLine and checkStoreOrNot fetch.
     */
    private void initBottomBar(AHBottomNavigation bottomNavigation) {
        AHBottomNavigationItem item1 = new AHBottomNavigationItem("刷新", R.drawable.refresh);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem("换向", R.drawable.swap);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem("收藏", R.drawable.favorites);
        // Add items
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#FEFEFE"));
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if (position == 0) {
                    refreshLine(direction);
                } else if (position == 1) {
                    changeDirection( Math.abs(direction-1));
                } else {
                    storeTheLine();
                }
                return true;
            }
        });
    }


    /**
     * The new direction is stored both locally and in GatewaySwitch before the query, so the
     * request and later redraws agree on the direction.
     */
    private void changeDirection(int newDirection) {
        if(directionLineIds[1].equals("")){
            ToastUtil.show(this,"该线路为单程线");
        }else{
            direction = newDirection;
            GatewaySwitch.getInstance().setDirection(direction);
            refreshLine(direction);
        }

    }

    /**
     * The parameter indexes directionLineIds while the field this.direction goes to searchBus.
     * Both callers pass the field after any update, so the two values match.
     */
    private void refreshLine(int direction) {
        final KProgressHUD progressHUD = KProgressHUD.create(BusOnLineActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setDetailsLabel("查询中......")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progressHUD.show();
        // In isCheLaile mode the query key is the line id of the selected direction; otherwise it
        // is the line name held by GatewaySwitch.
        String lineName = GatewaySwitch.getInstance().isCheLaile() ? directionLineIds[direction] : GatewaySwitch.getInstance().getLine().getName();
        GatewayUtils.searchBus(lineName, this.direction, new GatewayUtils.HttpCallback<SZLineBusData>() {
            @Override
            public void fillWith(SZLineBusData line) {
                // A response counts only if it has line info and a non-empty station list.
                // Otherwise the toast and dismissal run on the UI thread and the old data stays.
                if(line != null &&line.getLine()!=null &&line.getStations()!=null && line.getStations().size()!=0){
                    progressHUD.dismiss();
                    busData = line;
                    // lineId is updated before the message so the checkStoreOrNot in the handler
                    // looks up the new direction's row.
                    lineId = busData.getLine().getLineId();
                    mHandler.sendEmptyMessage(0);
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(BusOnLineActivity.this,"请重试一下!");
                            progressHUD.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Toggles the favourite: it swaps the star icon, then inserts or deletes the line_collection
     * row keyed on lineId and dir. storeFlag flips only when the statement runs without an
     * exception.
     */
    private void storeTheLine() {
        AHBottomNavigationItem storeItem = bottomNavigation.getItem(2);
        if (storeFlag == false)//未收藏
        {
            storeItem.setDrawable(getResources().getDrawable(R.drawable.star_disable));
            try {
                db = dbhelper.getWritableDatabase();
                String sql = "INSERT INTO line_collection(line_name,line_time,line_id,direction_id,start_end) values(?,?,?,?,?)";
                // line_time is written as a fixed string, not the line's first and last times.
                String[] sqlValues = new String[]{lineName, "5:30-22:30", lineId, dir,startToEnd};
                db.execSQL(sql, sqlValues);
                Toast.makeText(getApplicationContext(),
                        "收藏成功！", Toast.LENGTH_SHORT).show();
                storeFlag = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.close();
            }
        } else {//已收藏
            storeItem.setDrawable(getResources().getDrawable(R.drawable.favorites));
            try {
                db = dbhelper.getWritableDatabase();
                // Deletes on the same lineId and dir key that checkStoreOrNot uses to find the
                // row.
                db.delete("line_collection", "line_id=? and direction_id = ?", new String[]{lineId, dir});
                storeFlag = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.close();
            }
            Toast.makeText(getApplicationContext(),
                    "已取消收藏！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * check whether the line has already been stored or not.
     */
    public void checkStoreOrNot() {
        // Sets the star icon and storeFlag from whether any row matches the current lineId and
        // dir, so it has to run again whenever lineId changes.
        AHBottomNavigationItem storeItem = bottomNavigation.getItem(2);
        try {
            db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from line_collection where line_id = ? and direction_id = ?", new String[]{lineId, dir});
            if (cursor.moveToFirst()) {
                storeItem.setDrawable(getResources().getDrawable(R.drawable.star_disable));
                cursor.getString(cursor.getColumnIndex("id"));
                storeFlag = true;
            } else {
                storeItem.setDrawable(getResources().getDrawable(R.drawable.favorites));
                storeFlag = false;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    @Override
    public void onBusStationClick(View view, final BusLineItem data) {
        final KProgressHUD progressHUD = KProgressHUD.create(BusOnLineActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setDetailsLabel("查询中......")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        progressHUD.show();

        // In isCheLaile mode the query uses the current lineId; otherwise it uses the tapped
        // station's runLineId.
        String name = GatewaySwitch.getInstance().isCheLaile() ? lineId : data.runLineId;
        GatewayUtils.searchBusToStatus(name, lineName, data.stationId, data.stationNum, new GatewayUtils.HttpCallback<SZLineBusData>() {

            @Override
            public void fillWith(SZLineBusData line) {
                Log.d("may", "name: ");
                progressHUD.dismiss();
                // A null response dismisses the spinner and leaves buses, busData and stationNum
                // unchanged.
                if(line == null){
                    return;
                }else {
                    buses.clear();
                    // Sorts by descending order, so orders 3, 7 and 5 become 7, 5 and 3. Once
                    // refreshDashboard drops orders past the station, the first kept bus is the
                    // one closest to it.
                    Collections.sort(line.getBuses(), new Comparator<SZLineBusData.Bus>() {
                        @Override
                        public int compare(SZLineBusData.Bus o1, SZLineBusData.Bus o2) {
                            return o2.getOrder() - o1.getOrder();
                        }
                    });
                    for (SZLineBusData.Bus bus : line.getBuses()) {
                        // Buses without travels are dropped because the pane methods read
                        // getTravels().get(0) for each bus shown.
                        if (null == bus.getTravels() || bus.getTravels().size() == 0) {
                            continue;
                        }
                        buses.add(bus);
                    }
                    Log.d("may", "name: ");
                    // stationNum is set to the tapped station before the message, so initData
                    // highlights that station and refreshDashboard counts stops from it.
                    stationNum = data.stationNum;
                    busData = line;
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Builds one BusLineItem per station, in station order, and attaches a bus by matching the bus
     * order to the station order. Buses with a negative order are left out, and when two buses
     * share an order the later one in the list wins the map slot.
     */
    private List<BusLineItem> initData(SZLineBusData lineData) {
        List<BusLineItem> list = new ArrayList<BusLineItem>();
        List<SZLineBusData.Bus> tempBuses = new ArrayList<>();
        // build bus
        for (SZLineBusData.Bus b : lineData.getBuses()) {
            // skip buses with a negative order
            if (b.getOrder()<0)
                continue;
            tempBuses.add(b);
        }
        Map<Integer, SZLineBusData.Bus> busMaps = new HashMap<>();
        for (SZLineBusData.Bus b : tempBuses) {
            if (b.getOrder()<0)
            continue;
            busMaps.put(b.getOrder(), b);
        }
        for (SZLineBusData.Station s : lineData.getStations()) {
            BusLineItem data = new BusLineItem();
            // Removes several fixed substrings and the full-width parentheses from the station
            // name before display.
            data.name = s.getSn().replace("可耻", "").replace("盗链", "").replace("请用正版车来了", "").replace("（", "").replace("）", "");
            data.runLineId = s.getRunLineId();
            data.stationId = s.getsId();
            // Every station gets the same fixed five-segment traffic pattern from initRoadState.
            data.trafficState = initRoadState();
            if (s.getOrder() == stationNum) {
                data.isCurrentPosition = true;
            }
            if (busMaps.containsKey(s.getOrder())) {
                SZLineBusData.Bus b = busMaps.get(s.getOrder());
                // A bus at distance 0 from the station gets busPosition 0; otherwise it gets its
                // order. A bus at order 4 with distance 0 gives 0, and with distance 120 gives 4.
                if (b != null && b.getDistanceToSc() == 0) {
                    data.busPosition = 0;
                } else {
                    data.busPosition = b.getOrder();
                }
            }
            data.stationNum = s.getOrder();
            list.add(data);
        }
        return list;
    }

    /**
     * Returns five segments whose start plus ratio chain into the next start: 0 to 0.1, 0.1 to
     * 0.3, 0.3 to 0.5, 0.5 to 0.8 and 0.8 to 1.0, with states 1, 0, 2, 1 and 2.
     */
    private BusLineItem.RoadState[] initRoadState() {
        BusLineItem.RoadState[] roadStates = new BusLineItem.RoadState[5];
        BusLineItem.RoadState roadState = new BusLineItem.RoadState();
        roadState.idx = 0;
        roadState.start = 0;
        roadState.ratio = 0.1f;
        roadState.state = 1;
        roadStates[0] = roadState;
        roadState = new BusLineItem.RoadState();
        roadState.idx = 1;
        roadState.start = 0.1f;
        roadState.ratio = 0.2f;
        roadState.state = 0;
        roadStates[1] = roadState;
        roadState = new BusLineItem.RoadState();
        roadState.idx = 2;
        roadState.start = 0.3f;
        roadState.ratio = 0.2f;
        roadState.state = 2;
        roadStates[2] = roadState;
        roadState = new BusLineItem.RoadState();
        roadState.idx = 3;
        roadState.start = 0.5f;
        roadState.ratio = 0.3f;
        roadState.state = 1;
        roadStates[3] = roadState;
        roadState = new BusLineItem.RoadState();
        roadState.idx = 4;
        roadState.start = 0.8f;
        roadState.ratio = 0.2f;
        roadState.state = 2;
        roadStates[4] = roadState;
        return roadStates;
    }

    /**
     * Picks the pane layout from how many buses remain after filtering: 0, 1, 2, or 3 and more,
     * where only the first three are shown.
     */
    private void refreshDashboard() {
        List<SZLineBusData.Bus> tempBuses = new ArrayList<>();
        List<Integer> busOrders = new ArrayList<>();
        for (SZLineBusData.Bus b : buses) {
            // keep one bus per order that has not yet passed the current station
            if (busOrders.contains(b.getOrder())||stationNum<b.getOrder()||b.getOrder() <= 0)
                continue;
            busOrders.add(b.getOrder());
            tempBuses.add(b);
        }
        // the panes read buses, so they show only the buses kept here
        buses = tempBuses;

        if (tempBuses.size() == 0) {
            initSecondPane("尚未发车", "...");
        }
        if (tempBuses.size() == 1) {
            initSecondPane(buses.get(0));
        }
        if (tempBuses.size() == 2) {
            init1stAnd3rdPane();
        }
        if (tempBuses.size() >= 3) {
            initAllPane();
        }
    }

    /**
     * Fills all three panes from buses 0, 1 and 2. In isCheLaile mode each time is the minutes
     * until the first travel's arrival, and the stop count is stationNum - order - 1, so
     * stationNum 8 and order 7 give 0, shown as "即将到站". Only the first pane goes through
     * calStations and formatPretty.
     */
    private void initAllPane() {
        resetPane();
        SZLineBusData.Travel t1 = buses.get(0).getTravels().get(0);
        SZLineBusData.Travel t2 = buses.get(1).getTravels().get(0);
        SZLineBusData.Travel t3 = buses.get(2).getTravels().get(0);

        Date now = new Date();

        if (GatewaySwitch.getInstance().isCheLaile()) {
            firstBusTime.setText(DateUtils.subWithMinutes(t1.getArrivalTime(), now));
            secondBusTime.setText(DateUtils.subWithMinutes(t2.getArrivalTime(), now));
            thirdBusTime.setText(DateUtils.subWithMinutes(t3.getArrivalTime(), now));
            firstBusStation.setText(formatPretty(String.format("%d站", calStations(stationNum - buses.get(0).getOrder() - 1))));
            secondBusStation.setText(String.format("%d站", stationNum - buses.get(1).getOrder() - 1));
            thirdBusStation.setText(String.format("%d站", stationNum - buses.get(2).getOrder() - 1));
        } else {


            // Outside isCheLaile mode the time views show plate numbers, and the stop count omits
            // the -1, so stationNum 8 and order 7 give "1站".
            firstBusTime.setVisibility(View.VISIBLE);
            secondBusTime.setVisibility(View.VISIBLE);
            thirdBusTime.setVisibility(View.VISIBLE);
            firstBusTime.setText(buses.get(0).getPlateNumber());
            secondBusTime.setText(buses.get(1).getPlateNumber());
            thirdBusTime.setText(buses.get(2).getPlateNumber());
            firstBusStation.setText(formatPretty(String.format("%d站", calStations(stationNum - buses.get(0).getOrder()))));
            secondBusStation.setText(String.format("%d站", stationNum - buses.get(1).getOrder()));
            thirdBusStation.setText(String.format("%d站", stationNum - buses.get(2).getOrder()));
        }
    }

    /**
     * Makes every pane and separator visible, so each layout method only hides what it does not
     * use, whatever the previous layout was.
     */
    private void resetPane() {
        firstBus.setVisibility(View.VISIBLE);
        secondBus.setVisibility(View.VISIBLE);
        thirdBus.setVisibility(View.VISIBLE);
        separator1.setVisibility(View.VISIBLE);
        separator2.setVisibility(View.VISIBLE);
    }

    /**
     * With two buses, the outer panes show buses 0 and 1, and the middle pane and the first
     * separator are hidden.
     */
    private void init1stAnd3rdPane() {
        resetPane();
        secondBus.setVisibility(View.GONE);
        separator1.setVisibility(View.GONE);

        SZLineBusData.Travel t1 = buses.get(0).getTravels().get(0);
        SZLineBusData.Travel t3 = buses.get(1).getTravels().get(0);

        Date now = new Date();

        if (GatewaySwitch.getInstance().isCheLaile()) {
            firstBusTime.setText(DateUtils.subWithMinutes(t1.getArrivalTime(), now));
            thirdBusTime.setText(DateUtils.subWithMinutes(t3.getArrivalTime(), now));
            firstBusStation.setText(formatPretty(String.format("%d站", calStations(stationNum - buses.get(0).getOrder() - 1))));
            thirdBusStation.setText(formatPretty(String.format("%d站", stationNum - buses.get(1).getOrder() - 1)));
        } else {
            firstBusTime.setVisibility(View.VISIBLE);
            thirdBusTime.setVisibility(View.VISIBLE);
            firstBusTime.setText(buses.get(0).getPlateNumber());
            thirdBusTime.setText(buses.get(1).getPlateNumber());
            firstBusStation.setText(formatPretty(String.format("%d站", calStations(stationNum - buses.get(0).getOrder()))));
            thirdBusStation.setText(formatPretty(String.format("%d站", stationNum - buses.get(1).getOrder())));
        }
    }

    /**
     * Shows only the middle pane with a message, for example before any bus has set out or before
     * a station is picked.
     */
    private void initSecondPane(String text1, String text2) {

        resetPane();

        firstBus.setVisibility(View.GONE);
        thirdBus.setVisibility(View.GONE);
        separator1.setVisibility(View.GONE);
        separator2.setVisibility(View.GONE);

        secondBusTime.setText(text1);
        secondBusStation.setText(text2);
    }

    /**
     * Shows a single bus in the middle pane. In isCheLaile mode the stop count reads buses.get(0),
     * which is the same bus when refreshDashboard calls this with a list of one.
     */
    private void initSecondPane(SZLineBusData.Bus bus) {
        resetPane();

        firstBus.setVisibility(View.GONE);
        thirdBus.setVisibility(View.GONE);
        separator1.setVisibility(View.GONE);
        separator2.setVisibility(View.GONE);

        if (GatewaySwitch.getInstance().isCheLaile()) {
            SZLineBusData.Travel t2 = bus.getTravels().get(0);
            Date now = new Date();
            secondBusTime.setText(DateUtils.subWithMinutes(t2.getArrivalTime(), now));
            secondBusStation.setText(formatPretty(String.format("%d站", calStations(stationNum - buses.get(0).getOrder() - 1))));
        } else {
            secondBusTime.setVisibility(View.VISIBLE);
            secondBusTime.setText(bus.getPlateNumber());
            secondBusStation.setText(formatPretty(String.format("%d站", stationNum - bus.getOrder())));
        }

    }

    /**
     * Only the exact text "0站" is replaced. A value such as "-1站" passes through unchanged, which
     * is why callers clamp with calStations first.
     */
    private String formatPretty(String s) {
        if (s.equals("0站")){
            return "即将到站";
        }else{
            return s;
        }
    }

    /**
     * Clamps negative counts to 0. In isCheLaile mode a bus at the station itself gives 8 - 8 - 1
     * = -1, which becomes 0 and then "即将到站".
     */
    private int calStations(int stations) {
        if (stations <= 0) {
            return 0;
        }
        return stations;
    }

}
