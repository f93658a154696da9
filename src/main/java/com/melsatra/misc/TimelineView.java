package com.melsatra.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.melsatra.db.MoveListDao;
import com.melsatra.mynetvuepad.MainActivity;
import com.melsatra.mynetvuepad.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The motion timeline. A line is drawn every linesDistance pixels, one unit (timeUnit) apart; the
 * line at startX + k * linesDistance stands for timeMap[1] plus k - 1 units. timeMap holds every
 * other line (keys 1 to 7, 2 units apart, timeMap[1] = cal) and those lines carry their time.
 * Each key's cell, from its time to the next key's, gets a pin with its record count when it has
 * records; a tap on a pin opens its captures.
 */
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

	private float linesDistance, baseStartX;
	private MainActivity activity;
	private MoveListDao dao;
	private SparseArray<Integer> counts = new SparseArray<Integer>();
	private final String[] labels = new String[8];
	private final Bitmap pinBitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_top);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	/**
	 * The timeline ends at the present: timeMap[1] is 9 units before now, cut to the start of its
	 * unit, as the now button sets it.
	 */
	public void initParams(int width, int height, float startX, int sliderWidth, float linesDistance, int nowButtonWidth, MainActivity activity) {
		this.startX = startX;
		this.baseStartX = startX;
		this.linesDistance = linesDistance;
		this.activity = activity;
		Calendar c = Calendar.getInstance();
		c.add(timeUnit, -9);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		setFirstTime(c);
	}

	private void setFirstTime(Calendar c) {
		cal = c;
		activity.resetTimeMap(c.getTime());
		timeMapChanged = true;
	}

	public Map<Integer, Date> getTimeMap() {
		return timeMap;
	}

	public void cleanPins() {
		counts = new SparseArray<Integer>();
		invalidate();
	}

	public void setStartX(float startX) {
		this.startX = startX;
		invalidate();
	}

	public void setDao(MoveListDao dao) {
		this.dao = dao;
	}

	/** Pins of the cells with records, at the middle of their cell. */
	private List<Pin> pins() {
		List<Pin> list = new ArrayList<Pin>();
		for (int i = 1; i <= 7; i++) {
			Integer n = counts.get(i);
			if (n != null && n > 0 && timeMap.get(i) != null) {
				Pin p = new Pin();
				p.pinTime = timeMap.get(i).getTime();
				p.amount = n;
				p.x = startX + 2 * i * linesDistance - pinBitmap.getWidth() / 2.0f;
				list.add(p);
			}
		}
		return list;
	}

	/** A touch on a pin's head or count shows its captures. */
	public boolean onTouch(MotionEvent event) {
		if (event.getY() > pinBitmap.getHeight() + 2 * paint.getTextSize()) {
			return false;
		}
		for (Pin p : pins()) {
			if (event.getX() >= p.x && event.getX() <= p.x + pinBitmap.getWidth()) {
				activity.showMoveList(p);
				return true;
			}
		}
		return false;
	}

	/**
	 * Scrolls the lines by dx. Past one unit from the first position the lines move back by two
	 * units and timeMap by one key, and the pins are counted again.
	 */
	public void invalidate(float dx) {
		startX += dx;
		int shift = 0;
		if (startX > baseStartX + linesDistance) {
			shift = -2;
		} else if (startX < baseStartX - linesDistance) {
			shift = 2;
		}
		if (shift != 0) {
			startX += shift * linesDistance;
			Calendar c = (Calendar) cal.clone();
			c.add(timeUnit, shift);
			setFirstTime(c);
			cleanPins();
			if (dao != null) {
				activity.initTimelinePins(dao);
			}
		}
		invalidate();
	}

	public void invalidate(SparseArray<Integer> counts, MoveListDao dao) {
		this.counts = counts;
		this.dao = dao;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (linesDistance <= 0) {
			return;
		}
		if (timeMapChanged) {
			String f = timeUnit == Calendar.MONTH ? "yyyy-MM" : timeUnit == Calendar.DAY_OF_MONTH ? "MM-dd" : "HH:mm";
			SimpleDateFormat format = new SimpleDateFormat(f);
			for (int i = 1; i <= 7; i++) {
				labels[i] = format.format(timeMap.get(i));
			}
			timeMapChanged = false;
		}
		int h = getHeight();
		float textH = paint.getTextSize();
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int k = 0; startX + k * linesDistance <= getWidth(); k++) {
			float x = startX + k * linesDistance;
			boolean timed = k % 2 == 1 && k <= 13;
			canvas.drawLine(x, timed ? h - 2 * textH : h - textH, x, h, paint);
			if (timed) {
				canvas.drawText(labels[(k + 1) / 2], x, h - 2.5f * textH, paint);
			}
		}
		paint.setColor(Color.YELLOW);
		for (Pin p : pins()) {
			canvas.drawBitmap(pinBitmap, p.x, 0, paint);
			canvas.drawText(String.valueOf(p.amount), p.x + pinBitmap.getWidth() / 2.0f, pinBitmap.getHeight() + textH, paint);
		}
	}
}
