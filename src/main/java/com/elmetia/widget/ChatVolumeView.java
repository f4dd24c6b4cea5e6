package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The voice-recording overlay: while recording (state 0) five bars lit by the microphone power,
 * when releasing would cancel (state 1) a red cross, when the recording was too short (state 2)
 * an orange mark; the seconds are written below.
 */
public class ChatVolumeView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int state;
	private int seconds;
	private float power;

	public ChatVolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(int state) {
		this.state = state;
		invalidate();
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
		invalidate();
	}

	/**
	 * The microphone power, from 0 (silent) to 1 (loudest).
	 */
	public void setPower(float power) {
		this.power = power;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xCC000000);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, w / 10, w / 10, paint);
		// The stroke width sizes the drawn lines, not the filled shapes.
		paint.setStrokeWidth(w / 16);
		if (state == 0) {
			float barWidth = w / 11;
			for (int i = 0; i < 5; i++) {
				// power * 5 > i lights a bar per fifth of power: 0.5 gives 2.5, so bars 0 to 2 are
				// lit. 0 lights none and 1 lights all five.
				paint.setColor(power * 5 > i ? Color.GREEN : Color.DKGRAY);
				// Five bars with a bar-wide gap between each span 9 bar widths, so the first
				// starts 4.5 widths left of centre. With w 110, bars run from 10 to 100.
				float left = w / 2 - 4.5f * barWidth + 2 * i * barWidth;
				// All bottoms sit at 0.65h, and each top is 0.08h higher: bar 0 is 0.05h tall, bar
				// 4 is 0.37h.
				canvas.drawRect(left, h * (0.6f - 0.08f * i), left + barWidth, h * 0.65f, paint);
			}
		} else if (state == 1) {
			paint.setColor(Color.RED);
			canvas.drawLine(w * 0.35f, h * 0.2f, w * 0.65f, h * 0.5f, paint);
			canvas.drawLine(w * 0.65f, h * 0.2f, w * 0.35f, h * 0.5f, paint);
		} else {
			paint.setColor(0xFFFF9800);
			canvas.drawLine(w / 2, h * 0.18f, w / 2, h * 0.45f, paint);
			canvas.drawCircle(w / 2, h * 0.56f, w / 24, paint);
		}
		paint.setColor(Color.WHITE);
		paint.setTextSize(h / 7);
		paint.setTextAlign(Paint.Align.CENTER);
		// Drawn as seconds with a double quote, e.g. 5".
		canvas.drawText(seconds + "\"", w / 2, h * 0.88f, paint);
	}
}
