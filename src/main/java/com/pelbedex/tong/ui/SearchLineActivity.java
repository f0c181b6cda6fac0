/*
 * The search button runs CSHttpUtils.searchLine on a new thread, then returns to the UI thread to
 * replace both the line list and the adapter rows. A tap on a row sets the shared GatewaySwitch to
 * that line's gateway and resets its direction. It then asks GatewayUtils for the line and starts
 * BusOnLineActivity with the reply.
 */
package com.pelbedex.tong.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbedex.tong.R;
import com.pelbedex.tong.ToastUtil;
import com.pelbedex.tong.model.SZLineBusData;
import com.pelbedex.tong.model.SZLines;
import com.pelbedex.tong.utils.CSHttpUtils;
import com.pelbedex.tong.utils.GatewaySwitch;
import com.pelbedex.tong.utils.GatewayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: searches lines by name, lists them, and opens the tapped one in
 * BusOnLineActivity on the gateway that serves it.
 */
public class SearchLineActivity extends AppCompatActivity {
    private EditText lineName;
    private ArrayAdapter<String> adapter;
    /**
     * Kept parallel to the adapter rows, so a list position indexes this list directly. It starts
     * empty, and there is no row to tap before a search succeeds.
     */
    private List<SZLines> lines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_line);
        lineName = (EditText) findViewById(R.id.line_name);
        ListView lineList = (ListView) findViewById(R.id.line_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lineList.setAdapter(adapter);
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLine(lineName.getText().toString());
            }
        });
        lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid here because lines and the adapter rows change together,
                // both on the UI thread.
                openLine(lines.get(position));
            }
        });
    }

    private void searchLine(final String name) {
        // searchLine blocks, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<SZLines> found = CSHttpUtils.searchLine(name);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null marks a failed search: the old rows stay. An empty list clears the
                        // rows instead.
                        if (found == null) {
                            ToastUtil.show(SearchLineActivity.this, "请重试一下!");
                            return;
                        }
                        lines = found;
                        adapter.clear();
                        for (SZLines line : found) {
                            adapter.add(line.getName());
                        }
                    }
                });
            }
        }).start();
    }

    private void openLine(SZLines line) {
        // This must come before searchBus, because GatewayUtils.searchBus picks the gateway by
        // reading isCheLaile from this singleton.
        GatewaySwitch.getInstance().setCheLaile(line.isCheLaile());
        // Each opened line starts in direction 0, whatever direction the last screen left in the
        // shared switch.
        GatewaySwitch.getInstance().setDirection(0);
        // The arrival-time gateway is queried by its own line id, the city server by the line
        // name.
        String name = line.isCheLaile() ? line.getLineIdFromChelaile() : line.getName();
        GatewayUtils.searchBus(name, 0, new GatewayUtils.HttpCallback<SZLineBusData>() {
            @Override
            public void fillWith(final SZLineBusData data) {
                // GatewayUtils calls back on a worker thread, but toasts and startActivity belong
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data == null) {
                            ToastUtil.show(SearchLineActivity.this, "请重试一下!");
                        } else {
                            startActivity(new Intent(SearchLineActivity.this, BusOnLineActivity.class).putExtra("line", data));
                        }
                    }
                });
            }
        });
    }
}
