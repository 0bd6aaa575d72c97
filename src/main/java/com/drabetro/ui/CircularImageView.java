package com.drabetro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drabetro.cache.SimpleImageLoader;

/**
 * Avatar view: draws its bitmap clipped to a circle. Without a bitmap it draws a coloured circle
 * with the initials of the name given to setImageUrl.
 */
public class CircularImageView extends ImageView {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFF4511E};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private String mInitials = "";
    private int mColor = COLORS[0];

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Clears the previous image (recycled rows), keeps the name for the placeholder and loads
     * url through the loader. A null or empty url (contact without photo) leaves the placeholder.
     */
    public void setImageUrl(String url, String name, SimpleImageLoader loader) {
        mInitials = initials(name);
        mColor = COLORS[(name == null ? 0 : name.hashCode() & 0x7fffffff) % COLORS.length];
        setImageDrawable(null);
        // An empty url still goes to the loader, which then drops this view's pending load.
        if (loader != null) {
            loader.get(url, this);
        }
    }

    private static String initials(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (part.length() > 0 && sb.length() < 2) {
                sb.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return sb.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        if (radius <= 0) {
            return;
        }
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Centre-crop the bitmap into the circle.
            float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(mMatrix);
            mPaint.setShader(shader);
        } else {
            mPaint.setShader(null);
            mPaint.setColor(mColor);
        }
        canvas.drawCircle(cx, cy, radius, mPaint);
        if (bitmap == null && mInitials.length() > 0) {
            mTextPaint.setTextSize(radius * 0.8f);
            canvas.drawText(mInitials, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
        }
    }
}
