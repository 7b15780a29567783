/*
 * Custom view that draws one bar as a grid: a header row of beat numbers over dashed vertical
 * lines, then one coloured horizontal strip per tone. Each strip is placed by its start and length
 * relative to the bar duration. All sizes scale from the width of drawArea, which onSizeChanged
 * derives from the view size minus a border of width/70. onMeasure and updateViewHeight compute
 * the height from the same formula, so the view gains one strip row per tone. init sets the bar
 * time to 5/4 and fills three tones.
 */
package com.garbelio.band2play;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class NotesView extends View {
	/**
	 * Starts at 5 and is replaced by w/70 in onSizeChanged; onMeasure can run before that and then
	 * uses 5.
	 */
	int BORDER_SIZE = 5;
	Paint pntBackground;
	Rect viewSize;
	RectF drawArea;
	ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> tones;
	Paint pntTimeSeparator;
	Paint pntToneBar;
	Bar.BarTime barTime;
	Paint pntHeaderText;


	public NotesView(Context context) {
		super(context);
		init();
	}

	public NotesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NotesView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi (21)
	public NotesView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		pntBackground = new Paint();
		pntBackground.setStyle(Paint.Style.FILL_AND_STROKE);
		pntBackground.setColor(Color.DKGRAY);

		pntTimeSeparator = new Paint();
		pntTimeSeparator.setStyle(Paint.Style.STROKE);
		pntTimeSeparator.setColor(Color.LTGRAY);
		pntTimeSeparator.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
		
		pntToneBar = new Paint();
		pntToneBar.setStyle(Paint.Style.FILL_AND_STROKE);
		
		pntHeaderText = new Paint();
		pntHeaderText.setColor(Color.WHITE);
		
		barTime = new Bar.BarTime("5/4");
		
	//testdaten	
		tones = new ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone>();
		tones.add(new Style.InstrumentNotes.Substyle.BarStyle.Tone(4, 1, 4, 1));
		tones.add(new Style.InstrumentNotes.Substyle.BarStyle.Tone(4, 3, 4, 1));
		tones.add(new Style.InstrumentNotes.Substyle.BarStyle.Tone(8, 2, 2, 1));
}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, w = 700 gives a 10 px border and a drawArea from (10, 10) to (690, h - 10).
		BORDER_SIZE = w / 70;
		viewSize = new Rect(0, 0, w, h);

		drawArea = new RectF(BORDER_SIZE, BORDER_SIZE, w - BORDER_SIZE, h
				- BORDER_SIZE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewWidth;
		int viewHeight;
		int minWidth = 100;
		int calculatedHeight;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// wie groß darf diese View sein?
		if (widthMode == MeasureSpec.EXACTLY) {
			viewWidth = widthSize;
		} else {
			if (widthMode == MeasureSpec.AT_MOST) {
				viewWidth = widthSize;
			} else {
				viewWidth = minWidth;
			}
		}

		calculatedHeight = calculateViewHeight(viewWidth - (2 * BORDER_SIZE));

		// wie hoch darf diese View sein?
		if (heightMode == MeasureSpec.EXACTLY) {
			viewHeight = heightSize;
		} else {
			if (heightMode == MeasureSpec.AT_MOST) {
				// AT_MOST caps the content height at the parent's limit instead of filling it.
				viewHeight = Math.min(calculatedHeight, heightSize);
			} else {
				viewHeight = calculatedHeight;
			}
		}

		setMeasuredDimension(viewWidth, viewHeight);

	}

	/**
	 * Works only after onSizeChanged has set drawArea. The parent must be a LinearLayout, since
	 * the layout params are cast to LinearLayout.LayoutParams.
	 */
	public void updateViewHeight() {
		if (drawArea == null) {
			return;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
		lp.height = calculateViewHeight();
		setLayoutParams(lp);
		invalidate();

	}

	/**
	 * Uses the same formula as calculateViewHeight(int) but takes the width from drawArea, so
	 * onSizeChanged must have run first.
	 */
	private int calculateViewHeight() {
		int result;

		float headerHeight = drawArea.width() / 14;
		float footerHeight = headerHeight * 0.5f;
		float toneHeight = headerHeight / 2;

		if (tones == null) {
			result = (int) (headerHeight + footerHeight + toneHeight);
		} else {
			result = (int) (headerHeight + footerHeight + (tones.size() * toneHeight)
					+ (BORDER_SIZE * 4) + 1);
		}
		return result;
	}

	/**
	 * The header is width/14, and the footer and each tone row are half of that, plus four borders
	 * and 1 px. For example, width 680, border 10 and 3 tones give 48.57 + 24.29 + 72.86 + 40 + 1
	 * ≈ 186.7, truncated to 186 by the int cast.
	 */
	private int calculateViewHeight(int width) {
		int result;

		float headerHeight = width / 14f;
		float footerHeight = headerHeight * 0.5f;
		float toneHeight = headerHeight / 2;

		if (tones == null) {
			result = (int) (headerHeight + footerHeight + toneHeight);
		} else {
			result = (int) (headerHeight + footerHeight + (tones.size() * toneHeight)
					+ (BORDER_SIZE * 4) + 1);
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewSize != null) { //Hintergrund zeichnen
			canvas.drawRect(viewSize, pntBackground);
		}
		
		float headerHeight = drawArea.width() / 14;
		float footerHeight = headerHeight * 0.5f;
		float toneHeight = headerHeight / 2;
		
		pntHeaderText.setTextSize(headerHeight  * 0.5f);
		
		// The line width is width/400, clamped to 1 to 5 px. A 1000 px area gives 2.5, and a 200
		// px area would give 0.5, which is raised to 1.
		pntTimeSeparator.setStrokeWidth(drawArea.width() / 400f);
		if (pntTimeSeparator.getStrokeWidth() < 1f) {pntTimeSeparator.setStrokeWidth(1);}
		if (pntTimeSeparator.getStrokeWidth() > 5f) {pntTimeSeparator.setStrokeWidth(5);}

		//Gitterlinien zeichnen
		float beatLength = drawArea.width() / barTime.numerator;
		for (int index = 0; index <= barTime.numerator; index++) { //vertikale Linien
			canvas.drawText(String.valueOf(index), drawArea.left + (index * beatLength) - (pntHeaderText.measureText(String.valueOf(index)) * 0.5f), drawArea.top + headerHeight - 5f, pntHeaderText);
			canvas.drawLine(drawArea.left + (index * beatLength), drawArea.top + headerHeight, drawArea.left + (index * beatLength), drawArea.bottom, pntTimeSeparator);
		}

		//Töne zeichnen
		
		for (int index = 0; index < tones.size(); index++) {
			Style.InstrumentNotes.Substyle.BarStyle.Tone tone;
			
			tone = tones.get(index);
			// Start and length are fractions of the bar: (startPos - 1)/startUnit and
			// durationPos/durationUnit, each divided by barTime.getDuration(). For example,
			// startPos 3, startUnit 4, durationPos 1, durationUnit 4 and a duration of 1.25 give
			// left 0.4 and right 0.6 of the width. The 1f factor keeps the division in float.
			float left = (tone.startPos - 1) * 1f / tone.startUnit / barTime.getDuration() * drawArea.width();
			float right = left + (tone.durationPos * 1f / tone.durationUnit / barTime.getDuration() * drawArea.width());
			
			pntToneBar.setColor(getToneColor(index));
			
			// The tone's index picks its row: strip i runs from header + footer + i * toneHeight
			// down by one row height.
			canvas.drawRect(drawArea.left + left, drawArea.top + headerHeight + footerHeight + (index * toneHeight), drawArea.left + right, drawArea.top + headerHeight + footerHeight + ((index + 1) * toneHeight), pntToneBar);
		}
	}

	/**
	 * Colours repeat every ten tones. Only a negative index, for which % gives a negative result,
	 * reaches the final RED.
	 */
	private int getToneColor(int index) {
		switch (index % 10) {
		case 0: return Color.YELLOW;
		case 1: return Color.BLUE;
		case 2: return Color.GREEN;
		case 3: return Color.RED;
		case 4: return Color.WHITE;
		case 5: return Color.MAGENTA;
		case 6: return Color.rgb(255, 51, 153); //Rosa
		case 7: return Color.rgb(255, 153, 51); //Orange
		case 8: return Color.rgb(102, 255, 178); //hellgrün
		case 9: return Color.rgb(178, 102, 255); //hellviolett
	}
		return Color.RED;
	}
}
