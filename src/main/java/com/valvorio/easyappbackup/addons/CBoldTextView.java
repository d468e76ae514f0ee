/*
 * Text view drawn in bold with a typeface loaded once from assets and kept in
 * AppState.customTypeface, so every themed view after the first reuses it.
 */
package com.valvorio.easyappbackup.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.easyappbackup.AppState;

public class CBoldTextView extends TextView {

	public CBoldTextView(Context context) {
		super(context);
		setFont(context);

	}

	public CBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	public CBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setFont(context);
	}

	private void setFont(Context context) {
		// Only the first themed view created while the shared field is null loads the font; later
		// ones reuse the stored instance.
		if (AppState.customTypeface == null)
			AppState.customTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
		// The BOLD style is applied on top of the shared typeface.
		setTypeface(AppState.customTypeface, Typeface.BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
