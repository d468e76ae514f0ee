/*
 * Text view whose three constructors all apply the shared AppState.customTypeface in its normal
 * style, creating it from the assets font if it is still null.
 */
package com.valvorio.easyappbackup.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.easyappbackup.AppState;

public class CTextView extends TextView {
    public CTextView(Context context) {
        super(context);
        setFont(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(context);
    }

    private void setFont(Context context) {
        // Null means no themed view has loaded the font yet; after this the stored typeface is
        // reused instead of being read from assets again.
        if (AppState.customTypeface == null)
            AppState.customTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
        setTypeface(AppState.customTypeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
