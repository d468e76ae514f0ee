/*
 * Button that uses the shared AppState.customTypeface, loading it from the assets font only when
 * no view has set it yet.
 */
package com.valvorio.easyappbackup.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valvorio.easyappbackup.AppState;

public class CButton extends Button {

	public CButton(Context context) {
		super(context);
		setFont(context);

	}

	public CButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	public CButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setFont(context);
	}

	private void setFont(Context context) {
		// The typeface is loaded lazily on first use and then kept in the shared static field for
		// every later view.
		if (AppState.customTypeface == null)
			AppState.customTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/Exo2_Regular.ttf");
		setTypeface(AppState.customTypeface);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
