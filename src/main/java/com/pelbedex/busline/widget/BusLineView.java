package com.pelbedex.busline.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelbedex.busline.widget.model.BusLineItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations of a line left to right, one cell each: the road to the next station coloured by
 * its RoadStates, a dot for the station (larger and red at the current position), its name
 * written downwards, and a "车" mark for a bus, above the dot when it stands at the station,
 * halfway along the road when it is arriving. A tap on a cell reports that station.
 */
public class BusLineView extends View {
    private static final int[] ROAD_COLORS = {Color.rgb(76, 175, 80), Color.rgb(255, 193, 7), Color.rgb(244, 67, 54)};
    private final float cell;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<BusLineItem> items = new ArrayList<>();
    private OnBusStationClickListener listener;

    public interface OnBusStationClickListener {
        void onBusStationClick(View view, BusLineItem data);
    }

    public BusLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cell = 48 * getResources().getDisplayMetrics().density;
        paint.setTextSize(cell / 3);
    }

    public void setBusLineData(List<BusLineItem> items) {
        this.items = items;
        requestLayout();
    }

    public void setOnBusStationClickListener(OnBusStationClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) (cell * items.size()), (int) (cell * 5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float roadY = cell;
        float dot = cell / 8;
        for (int i = 0; i < items.size(); i++) {
            BusLineItem item = items.get(i);
            float x = i * cell + cell / 2;
            for (int r = 0; i < items.size() - 1 && r < item.trafficState.length; r++) {
                BusLineItem.RoadState road = item.trafficState[r];
                paint.setColor(ROAD_COLORS[road.state]);
                canvas.drawRect(x + road.start * cell, roadY - dot / 2, x + (road.start + road.ratio) * cell, roadY + dot / 2, paint);
            }
            paint.setColor(item.isCurrentPosition ? Color.RED : Color.DKGRAY);
            canvas.drawCircle(x, roadY, item.isCurrentPosition ? dot * 1.5f : dot, paint);
            if (item.busPosition >= 0) {
                paint.setColor(Color.BLUE);
                canvas.drawText("车", (item.busPosition == 0 ? x : x - cell / 2) - paint.getTextSize() / 2, roadY - 2 * dot, paint);
            }
            paint.setColor(Color.BLACK);
            canvas.save();
            canvas.rotate(90, x, roadY + 2 * dot);
            canvas.drawText(item.name, x, roadY + 2 * dot + paint.getTextSize() / 3, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = (int) (event.getX() / cell);
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && index < items.size()) {
            listener.onBusStationClick(this, items.get(index));
        }
        return true;
    }
}
