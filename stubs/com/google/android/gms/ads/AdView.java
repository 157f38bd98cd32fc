// Stands in for the Google ads / consent SDK (Mobile Ads AdView): a grey 320x50 dp box saying "Ad"; no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View
{
    String adUnitId;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context)
    {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        float density = getResources().getDisplayMetrics().density;
        // Always 320x50 dp here, where the real AdView takes its size from the AdSize it is given.
        setMeasuredDimension(resolveSize((int)(320 * density), widthMeasureSpec), resolveSize((int)(50 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.DKGRAY);
        canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
