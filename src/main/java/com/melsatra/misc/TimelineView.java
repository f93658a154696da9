package com.melsatra.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.melsatra.db.MoveListDao;
import com.melsatra.mynetvuepad.MainActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimelineView extends View {

	public static class Pin {
		public long pinTime;
		public int amount;
		public float x;
	}

	public Map<Integer, Date> timeMap = new HashMap<Integer, Date>();
	public int timeUnit = Calendar.MINUTE;
	public Calendar cal = Calendar.getInstance();
	public long oneCell = 60 * 1000;
	public float startX;
	public boolean timeMapChanged;

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initParams(int width, int height, float startX, int sliderWidth, float linesDistance, int nowButtonWidth, MainActivity activity) {
		// TODO
	}

	public Map<Integer, Date> getTimeMap() {
		return timeMap;
	}

	public void cleanPins() {
		// TODO
	}

	public void setStartX(float startX) {
		this.startX = startX; // TODO
	}

	public void setDao(MoveListDao dao) {
		// TODO
	}

	public boolean onTouch(MotionEvent event) {
		return false; // TODO
	}

	public void invalidate(float dx) {
		// TODO
	}

	public void invalidate(SparseArray<Integer> counts, MoveListDao dao) {
		// TODO
	}
}
