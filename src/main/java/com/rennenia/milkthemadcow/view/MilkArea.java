/*
 * Turns multitouch drags into teat pulls: the view is split into four equal vertical columns, one
 * per teat, and each touching pointer is tracked by its id. A pointer claims the teat under it if
 * no other pointer holds it. Downward movement while it stays in that column builds up on the teat
 * until it reaches an eighth of the view height, which fires onPull with the teat index and starts
 * the count again. Moving to another column releases the old teat, and lifting the pointer
 * releases its teat too. While paused, touches are not consumed and no pulls occur.
 */
package com.rennenia.milkthemadcow.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class MilkArea extends View implements View.OnTouchListener {

	/**
	 * Keyed by pointer id; an entry is added when a pointer goes down and removed when it goes up.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Pointer> touchPoints = new HashMap<Integer, Pointer>();

	private Teat[] teats = new Teat[4];

	private int teat_width;
	private int pull_min_height;

	public interface PullListener {
		public void onPull(int id);
	}

	private PullListener pullListener;
	
	private boolean paused = false;

	public MilkArea(Context context, int width, int height,
			PullListener pullListener) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);

		// Column width for mapping x to a teat index; for example, width 800 gives 200, so x 450
		// maps to teat 2.
		teat_width = width / 4;
		// Downward drag needed per pull; height 1600 gives 200 pixels.
		pull_min_height = height / 8;
		this.pullListener = pullListener;

		for (int i = 0; i < 4; i++) {
			teats[i] = new Teat(i);
		}
		
		setOnTouchListener(this);
	}
	
	public void pause(){
		paused = true;
	}
	
	public void resume(){
		paused = false;
	}

	private Paint paint;

	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		if(paused)
			return false;
		switch (evt.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			captureDown(evt);
			break;

		case MotionEvent.ACTION_MOVE:
			capturePointerMoves(evt);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			captureUp(evt);
			break;
		}
		invalidate();
		return true;
	}

	private void captureDown(MotionEvent event) {
		int actionIndex = event.getActionIndex();
		final int pointerId = event.getPointerId(actionIndex);
		touchPoints.put(
				pointerId,
				new Pointer(event.getX(actionIndex), event.getY(actionIndex), pointerId));
	}

	private void captureUp(MotionEvent event) {
		final int pointerId = event.getPointerId(event.getActionIndex());
		// The pointer may have gone down while the view was paused
		Pointer pointer = touchPoints.get(pointerId);
		if (pointer != null)
			pointer.remove();
		touchPoints.remove(pointerId);

	}

	private void capturePointerMoves(MotionEvent event) {
		final int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			final int pointerId = event.getPointerId(i);
			// A moving pointer that went down while paused has no entry, so the lookup yields
			// null; the resulting exception is caught and that pointer is ignored.
			try {
				touchPoints.get(pointerId).set(
						event.getX(i), event.getY(i));
			} catch (Exception e) {

			}
		}
	}

	private class Pointer {

		public Pointer(float x, float y, int id) {
			this.ID = id;
			// Out-of-range x is clamped so that edge touches map to teat 0 or 3.
			int teat = (int) (x / teat_width);
			if (teat > 3)
				teat = 3;
			else if (teat < 0)
				teat = 0;
			teat_id = teat;
			this.connected = teats[teat].connect(ID);
			setCoordX(x);
			coordY = y;
		}

		public void set(float x, float y) {
			int teat = (int) (x / teat_width);
			if (teat > 3)
				teat = 3;
			else if (teat < 0)
				teat = 0;
			if (connected) {
				if (teat_id == teat) {
					// coordY is updated on every move, so each pull receives only the vertical
					// change since the previous event.
					teats[teat_id].pull(y - coordY);
				} else {
					teats[teat_id].disconnect();
					teat_id = teat;
					connected = teats[teat_id].connect(ID);
				}
			} else {
				// If we rest the pointer on the teat, let it connect once no other pointer holds it
				if (teats[teat_id].motionID == ID)
					teats[teat_id].disconnect();
				teat_id = teat;
				connected = teats[teat_id].connect(ID);
			}
			setCoordX(x);
			coordY = y;
		}

		public void remove() {
			if (connected) {
				teats[teat_id].disconnect();
			}
			
		}

		int teat_id = -1;
		int ID = -1;
		boolean connected = false;
		float coordY;

		public float getCoordX() {
			return coordX;
		}

		public void setCoordX(float coordX) {
			this.coordX = coordX;
		}

		private float coordX;

	}

	private class Teat {
		private int motionID = -1;
		private float pullVal = 0;

		private int ID = -1;

		public Teat(int id) {
			ID = id;
		}

		/**
		 * Returns true only when the teat was free; a second connect by the current owner also
		 * returns false.
		 */
		public boolean connect(int motionID) {
			if (this.motionID != -1 && this.motionID != motionID)
				return false;
			if (this.motionID == -1) {
				this.motionID = motionID;
				return true;
			} else {
				return false;
			}
		}

		public void disconnect() {
			this.motionID = -1;
			pullVal = 0;
		}

		public void pull(float val) {
			pullVal += val;
			// Upward motion lowers the accumulated pull, but never below zero.
			pullVal = pullVal < 0 ? 0 : pullVal;
			// Any excess past the threshold is discarded, so one move event yields at most one
			// pull.
			if (pullVal >= pull_min_height) {
				pullVal = 0;
				pullListener.onPull(ID);
			}

		}

	}

}
