package com.dordenix.angelica;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The update screen's progress bar: UpateViewController's background drawable in the background
 * rect, the front drawable over the done part of the progress rect, the thumb at its end.
 */
public class UpdateProgressbar extends View {
	private Rect m_BackgroundRect = new Rect();
	private Rect m_ProgressRect = new Rect();
	private float m_fProgress = 0.0f;

	public UpdateProgressbar(Context context) {
		super(context);
	}

	public void setBackgroundOffectRect(Rect rect) {
		m_BackgroundRect = new Rect(rect);
		invalidate();
	}

	public void setProgressBarOffectRect(Rect rect) {
		m_ProgressRect = new Rect(rect);
		invalidate();
	}

	public float getProgress() {
		return m_fProgress;
	}

	// From 0 to 1.
	public void setProgress(float fProgress) {
		m_fProgress = Math.max(0.0f, Math.min(1.0f, fProgress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable background = UpateViewController.m_ProgressBackGroundDrawable;
		Drawable front = UpateViewController.m_ProgressFrontDrawable;
		Drawable thumb = UpateViewController.m_ProgressThumbDrawable;

		if (background != null) {
			background.setBounds(m_BackgroundRect);
			background.draw(canvas);
		}

		int nEnd = m_ProgressRect.left + (int)(m_ProgressRect.width() * m_fProgress);
		if (front != null && nEnd > m_ProgressRect.left) {
			front.setBounds(m_ProgressRect.left, m_ProgressRect.top, nEnd, m_ProgressRect.bottom);
			front.draw(canvas);
		}

		// A square as high as the background, centred on the end of the progress.
		if (thumb != null) {
			int nHalf = m_BackgroundRect.height() / 2;
			int nCenterY = m_ProgressRect.centerY();
			thumb.setBounds(nEnd - nHalf, nCenterY - nHalf, nEnd + nHalf, nCenterY + nHalf);
			thumb.draw(canvas);
		}
	}
}
