/*
 * Custom view that draws a horizontal usage bar with an optional size label. Callers set the
 * package-visible fields (percentages, statuses, colors, byte counts and text flags), and onDraw
 * reads them on each pass. onMeasure must first see a width of at least 50 px, because it creates
 * the off-screen bitmap, the bounds and the background gradient that onDraw paints into. Each
 * frame is built in that bitmap in layers (black fill, gray gradient, used segment, optional
 * projected segment, text) and then copied onto the screen canvas.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.util.Util;

public class FreeProgressBar extends View {
  private static final String TAG = "3gw.UsageGraph";
  /**
   * Fallback color for the used segment when usedStatus maps to none of OK, WARNING or CRITICAL.
   */
  int usedColor;
  /**
   * Color of the projected segment when projectedStatus is UNDETERMINED.
   */
  int leftColor;
  long usedBytes;
  /**
   * Shown beside usedBytes only when showLeft is set and this is zero or more; a negative value
   * drops it from the label.
   */
  long leftBytes;
  /**
   * Share of the bar filled as used, in percent; values over 100 are clamped to 100 when drawn.
   */
  double usedPercent;
  /**
   * End of the projected segment in percent; drawn only when above zero and above usedPercent, and
   * clamped to 100.
   */
  double projectedPercent;
  NetMonitorService.UsageStatus usedStatus;
  NetMonitorService.UsageStatus projectedStatus;
  boolean showText;
  boolean showLeft;

  // Internal members
  private Context context;
  private final Paint.Style textStyle = Paint.Style.FILL_AND_STROKE;
  private Paint.Style fillStyle;
  private Paint paint;
  private RectF bounds;
  private LinearGradient barGradient;
  /**
   * Gradients keyed by top color. Each spans the current bounds height, so the cache is cleared
   * whenever the size changes.
   */
  private SparseArray<LinearGradient> gradientCache;
  /**
   * Set by onMeasure once a width of at least 50 px has been seen; until then onDraw paints
   * nothing into the bitmap.
   */
  private boolean initialized;
  private int height, width;
  private Bitmap bitmap;
  private Canvas bitmapCanvas;
  private int okColor, warningColor, criticalColor;
  private int textSize, textX, padding;

  public FreeProgressBar(Context context) {
    super(context);
    initialize(context);
  }

  public FreeProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  private void initialize(Context context) {
    this.context = context;
    Resources res = context.getResources();
    // Colors
    this.okColor = res.getColor(R.color.statusColorOk);
    this.warningColor = res.getColor(R.color.statusColorWarning);
    this.criticalColor = res.getColor(R.color.statusColorCritical);

    // Others
    this.paint = new Paint();
    paint.setAntiAlias(true);
    paint.setSubpixelText(true);
    initialized = false;
    bitmapCanvas = null;
    gradientCache = new SparseArray<>();
    fillStyle = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ?
        Paint.Style.FILL_AND_STROKE : Paint.Style.FILL;

    // Text drawing geometry
    float density = Util.getDensity(context);
    // Sizes are in dp scaled by screen density: at density 2.0 the text is 22 px high and starts 8
    // px from the left.
    textSize = (int) (11 * density);
    textX = (int) (4 * density);
    padding = (int) (6 * density);
  }

  /**
   * Maps OK, WARNING and CRITICAL to the resource colors loaded in initialize; any other status,
   * such as UNDETERMINED, yields defaultColor.
   */
  public final int getColorFor(NetMonitorService.UsageStatus status, int defaultColor) {
    int res = defaultColor;
    switch (status) {
      case OK: res = okColor;
        break;
      case WARNING: res = warningColor;
        break;
      case CRITICAL: res = criticalColor;
        break;
    }
    return res;
  }

  @Override protected void onMeasure(int horizMeasureSpec, int vertMeasureSpec) {
    int height = MeasureSpec.getSize(vertMeasureSpec);
    int width = MeasureSpec.getSize(horizMeasureSpec);
    setMeasuredDimension(width, height);
    // A measure narrower than 50 px leaves the drawing state untouched, so a first measure this
    // narrow leaves the view uninitialized.
    if (width < 50) return;
    // Size-dependent objects are rebuilt only on first use or a size change, so repeated measure
    // passes at the same size reuse the bitmap and cached gradients.
    if (!initialized || height != this.height || width != this.width) {
      this.height = height;
      this.width = width;
      initialized = true;
      bounds = new RectF(0, 0, width, height);
      barGradient = new LinearGradient(
          bounds.left, bounds.top, bounds.left, bounds.bottom,
          0xFFBEC4BE, 0xFF2C332C, Shader.TileMode.CLAMP);
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmapCanvas = new Canvas(bitmap);
      // Cached gradients were built for the previous height and must not be reused.
      gradientCache.clear();
      invalidate();
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    try {
      if (initialized) {
        // The bitmap is reused between frames, so it is cleared to opaque black before each
        // repaint.
        bitmapCanvas.drawColor(0xFF000000);
        // Clip to a rounded rectangle
        float borderRadius;
        float overlayRadius;
        final float density = Util.getDensity(context);
        // Below density 1.0 both corner radii are small fixed values; otherwise the vertical
        // radius is the bar height passed through dpToPx.
        if (density < 1.) {
          overlayRadius = 1.34f;
          borderRadius = 2;
        } else {
          borderRadius = 6.67f;
          overlayRadius = bounds.height();
        }
        Path path = new Path();
        path.addRoundRect(
            bounds,
            Util.dpToPx(context, borderRadius),
            Util.dpToPx(context, overlayRadius),
            Path.Direction.CW);
        // Every later layer is confined to the rounded outline.
        bitmapCanvas.clipPath(path);

        // Draw gray graph background
        paint.setStyle(fillStyle);
        paint.setShader(barGradient);
        bitmapCanvas.drawRect(bounds, paint);

        // Draw used part
        final double w = bounds.width();
        // The used width is a linear share of the bar: with width 300 and usedPercent 40, x = 120;
        // usedPercent 150 clamps to 100 and fills the whole bar.
        float x = bounds.left + (float) (w * (Math.min(usedPercent, 100d) / 100d));
        RectF line = new RectF(bounds.left, bounds.top, x, bounds.bottom);
        int color = getColorFor(usedStatus, usedColor);
        paint.setShader(getGradient(color));
        bitmapCanvas.drawRect(line, paint);

        // Draw unused part
        if (projectedPercent > 0d && projectedPercent > usedPercent) {
          float startX = x;
          x = bounds.left + (float) (w * (Math.min(projectedPercent, 100d) / 100d));

          line = new RectF(startX, bounds.top, x, bounds.bottom);
          // A determined projection is drawn as translucent gray over the background; an
          // undetermined one uses leftColor.
          if (projectedStatus != NetMonitorService.UsageStatus.UNDETERMINED) {
            color = 0x64444444;  // semi-transparent gray
          } else {
            assert leftColor != 0;
            color = leftColor;
          }
          paint.setShader(getGradient(color));
          bitmapCanvas.drawRect(line, paint);
        }

        // Draw usage text
        paint.setShader(null);
        if (showText) {
          String usageString;
          // With showLeft and a known remaining amount the label uses the combined used-and-left
          // string; otherwise only the used size is shown.
          if (showLeft && leftBytes >= 0) {
            usageString = context.getString(
                R.string.freeProgressBarUsedAndLeft,
                Util.humanizeSizeShort(usedBytes),
                Util.humanizeSizeShort(leftBytes));
          } else {
            usageString = Util.humanizeSizeShort(usedBytes);
          }

          paint.setTypeface(Typeface.DEFAULT);
          paint.setTextSize(textSize);
          Rect textBounds = new Rect();
          paint.getTextBounds(usageString, 0, usageString.length(), textBounds);
          x = textX;
          // Centers the text vertically and lifts the baseline by 2 dp: with a bar height of 30 px
          // and text 10 px high, 30 - (30 - 10) / 2 = 20, minus 2 dp.
          float y = bounds.bottom - (bounds.height() - textBounds.height()) / 2f
              + Util.dpToPx(context, -2);
          paint.setColor(0xFFFFFFFF);
          paint.setStyle(textStyle);
          paint.setTextAlign(Paint.Align.LEFT);
          bitmapCanvas.drawText(usageString, x, y, paint);
        }
      }

      // The finished frame is copied to the screen canvas; if no canvas was given, the draw is
      // skipped with a warning.
      if (canvas != null) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
      } else {
        Log.w(TAG, String.format("onDraw: arg canvas null (this.canvas %s) => skip draw.",
            bitmapCanvas == null ? "null" : "not null"));
      }
    } catch (Exception ex) {
      // Any drawing failure is caught here, including one raised before onMeasure created the
      // bitmap, and it is logged only when debug logging is enabled for the tag.
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, String.format("onDraw: error while calling drawGraph: %s => skip draw", ex));
      }
    }
  }

  /**
   * Returns the cached vertical gradient from topColor to the fixed dark bottom color, creating
   * and storing it the first time that color is requested.
   */
  private LinearGradient getGradient(int topColor) {
    LinearGradient gradient = gradientCache.get(topColor);
    if (gradient == null) {
      assert initialized;
      gradient = new LinearGradient(
          bounds.left, bounds.top, bounds.left, bounds.bottom,
          topColor, 0xFF2C332C, Shader.TileMode.CLAMP);
      gradientCache.put(topColor, gradient);
    }
    return gradient;
  }
}
