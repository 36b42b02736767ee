/*
 * Draws a live traffic-speed graph into an offscreen bitmap and copies that bitmap to the screen
 * in onDraw. onMeasure records the size, works out the full and graph rectangles through
 * setShowRightArea and allocates the buffer; onDraw does nothing but flush until that has
 * happened, because it checks the measured flag. setSource swaps the SpeedSamples being drawn, and
 * onDraw reads a copy of their list on each redraw. It plots received, transmitted and total
 * paths, peak and average lines, and the current speeds at the right. It also rotates the label
 * queue of the shared SampleRegistry singleton, so each view showing the graph advances the same
 * queue.
 */
package net.cyronor.android.g3watchdog.rtt;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.rtt.SampleRegistry.Node;
import net.cyronor.android.g3watchdog.rtt.SpeedSamples.Sample;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.AutoRefresher;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * View drawing the real-time traffic speed graph.
 */
public class SpeedGraph extends View {

    private static final String LOG_LABEL = "3gw.SpeedGraph";

    // use XML attribs
    private int backgroundColor;
    private int textColor;
    private int gridColor;
    private int receivedColor;
    private int transmittedColor;
    private int totalColor;
    private int textColorAlt;
    private int accentTextColor;

    private String title;
    private float titleSize;

    /**
     * Shared by every instance; each text block in onDraw sets it again because the single paint
     * is reused for lines and text.
     */
    private final static Typeface typeface = Typeface.DEFAULT;
    private Paint.Style paintStyle = Paint.Style.FILL_AND_STROKE;
    /** Time of the last draw. Used to limit drawing rate. */
	private long lastDrawTime; // ms
    /**
     * The process-wide registry whose head label is shown in parentheses at the top of the graph
     * and rotated from onDraw.
     */
    private SampleRegistry sampleRegistry;
    boolean showRightArea;
    private String overlayText;

    /**
     * Null until setSource is called; onDraw then draws axes, labels and the right area with "?"
     * values but no paths.
     */
    private SpeedSamples samples;
    private float textLineHeight;
    /**
     * Wide enough for the widest left-hand speed label, so peak and average labels drawn
     * right-aligned at graphBounds.left - 4 fit inside it.
     */
    private float leftAreaWidth;
    /**
     * Either the width of the current-speed labels or a narrow 30 dp strip; see setShowRightArea.
     */
    private float rightAreaWidth;
    private float receivedLabelWidth;
    private float textSize;
    /**
     * Raw pixels, not dp: the gap kept below the graph's bottom axis.
     */
    private float padding;

    private RectF fullBounds;
    /**
     * Area inside the axes; it depends on width, height and rightAreaWidth, so it is rebuilt
     * whenever any of them changes.
     */
    private RectF graphBounds;

    /**
     * False until the first onMeasure; onDraw skips all drawing into the buffer while it is false.
     */
    private boolean measured;
    private int height;
    private int width;

    private Context context;
    private Paint paint;

    /**
     * Offscreen image that onDraw paints into; it is only replaced when onMeasure sees a new,
     * non-zero size.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private SettingsManager settings;
    private AutoRefresher autoRefresher;

    Handler handler;
    /**
     * Clears the overlay through setOverlayText, which also removes any other pending copy of this
     * task.
     */
    Runnable clearOverlayTask = new Runnable() {
        @Override public final void run() {
            setOverlayText(null);
        }
    };


    /** Tell whether a right-hand area should display current speed. */
    public void setShowRightArea(boolean show) {
        showRightArea = show;
        // When hidden, the 30 dp strip still leaves room for the time label that onDraw draws just
        // right of graphBounds.right.
        rightAreaWidth = show? receivedLabelWidth : Util.dpToPx(context, 30f);
        // Uses width and height from onMeasure; before the first measure these are 0, which is why
        // onMeasure calls this method again.
        graphBounds = new RectF(leftAreaWidth, 0, width - rightAreaWidth, height - padding);
    }

    /**
     * The title is resized for the new label and the view redrawn; passing a null label leaves the
     * previous title in place.
     */
    public final void setSource(SpeedSamples samples, String label) {
        this.samples = samples;
        setTitle(label);
        invalidate();
    }

    public void setOverlayText(String text) {
        // Dropping any queued clear first keeps an earlier scheduled clear from erasing the text
        // set here.
        handler.removeCallbacks(clearOverlayTask);
        overlayText = text;
        invalidate();
    }

    public SpeedGraph(Context context, String title) {
        super(context);
        init(context, null, title);
    }

    public SpeedGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads a resource id from an attribute named "title" with no namespace; -1 means absent,
        // and the title then defaults to "Traffic".
        int titleResId = attrs.getAttributeResourceValue(null/*namespace*/, "title", -1);
        String title = titleResId != -1? context.getResources().getString(titleResId) : "Traffic";
        init(context, attrs, title);
    }

    private void init(Context context, AttributeSet attrs, String title) {

        this.context = context;
        this.settings = SettingsManager.getInstance(context);
        setTitle(title);
        this.samples = null;
        this.autoRefresher = AutoRefresher.getInstance(context);
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        bufferCanvas = null;
        // Created on the thread that constructs the view, so posted tasks such as clearOverlayTask
        // run on that thread's looper.
        handler = new Handler();
        overlayText = null;
        sampleRegistry = SampleRegistry.getInstance();
        lastDrawTime = 0;

        textSize = Util.dpToPx(context, 12f);
        paint.setTextSize(textSize);
        // Height of one text line at the 12 dp size, plus one pixel; the peak label placement and
        // the right area both step by it.
        textLineHeight = paint.descent() - paint.ascent() + 1;

        padding = 5f;
        // Measure string returned by Util.humanizeSize(): worst case is XXXX.X xB/s
        leftAreaWidth = paint.measureText("1023.5 MB/s") + 5/* margin */; 
        // Worst-case "Received: 1023.5 KB/s", plus margin.
        receivedLabelWidth = paint.measureText("Received: 1023.5 KB/s") + 20;

        measured = false;

        this.showRightArea = true;

        if (attrs != null) {
            // Colours are read by position from the SpeedGraph styleable; each default matches the
            // value in the branch used when there are no attributes.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpeedGraph);

            backgroundColor = a.getColor(
            		0, Color.BLACK);
            textColor = a.getColor(
            		1, Color.WHITE);
            gridColor = a.getColor(
            		2, Color.WHITE);
            receivedColor = a.getColor(
            		3, Color.YELLOW);
            transmittedColor = a.getColor(
            		4, Color.BLUE);
            totalColor = a.getColor(
            		5, Color.BLACK);
            textColorAlt = a.getColor(
            		6, Color.WHITE);
            accentTextColor = a.getColor(
            		7, Color.GRAY);

            // TypedArray must be recycled once read; the colours are already copied into fields.
            a.recycle();
        }
        else {
            backgroundColor = Color.BLACK;
            textColor = Color.WHITE;
            gridColor = Color.WHITE;
            receivedColor = Color.YELLOW;
            transmittedColor = Color.BLUE;
            totalColor = Color.BLACK;
            textColorAlt = Color.WHITE;
            accentTextColor = Color.GRAY;
        }
    }

    private void setTitle(String title) {
        // Reduce title size for titles longer than 6 chars.
        if (title != null) {
            this.title = title;
            // Titles up to 6 characters get 20 dp; longer ones shrink in proportion, e.g. a
            // 7-character title gives 6/7 * 20 ≈ 17.1 dp. An empty title makes factor infinite,
            // which keeps 20 dp.
            float factor = 6 / (float) title.length();
            float titleSizeFactor = factor < 1f? 20 * factor : 20f;
            titleSize = Util.dpToPx(context, titleSizeFactor);
        }
    }


    /**
     * Return the Y scale for the graph, based on samples.
     * @param samples
     * @return Y scale
     */
    private synchronized long computeScale(List<Sample> samples) {
        // -1 signals no data; onDraw only calls this once it has a non-empty list.
        if (samples == null) {
            return -1;
        }
        // The scale must be max(max(sample values), min(significant value)), so that
        // tiny traffic does not fill the whole graph.
        final long significantValue = 5 << 10; // 5k
        // Takes the largest of received, transmitted and their sum over all samples, so the total
        // path, normally the highest, stays inside the graph.
        long scale = 0;
        for (Sample sample : samples) {
            if (sample.received > scale) {
                scale = sample.received;
            }
            if (sample.transmitted > scale) {
                scale = sample.transmitted;
            }
            long total = sample.received + sample.transmitted;
            if (total > scale) {
                scale = total;
            }
        }
        // Add 1/4 and round up to next 10k => peak is around 80% of canvas height.
        long rounded = (long) Math.ceil(scale * 1.25 / 10240.0) * 10240L;
        // Example: a peak of 40000 B/s gives 40000 * 1.25 / 10240 ≈ 4.88, rounded up to 5 * 10240
        // = 51200. Anything below 5120 (including an empty list, where scale stays 0) is raised to
        // 5120, which also keeps the division by scale in onDraw away from zero.
        return scale < significantValue ? significantValue : Math.max(significantValue/*minimum significant value*/, rounded);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
        // Bounds and buffer are rebuilt only on the first measure or a real size change, so
        // repeated layout passes do not reallocate the bitmap.
        if (!measured || height != this.height || width != this.width) {
            this.height = height;
            this.width = width;
            this.measured = true;

            fullBounds = new RectF(0, 0, width, height);
            // Reapplies the current setting only to rebuild graphBounds from the new width and
            // height.
            setShowRightArea(showRightArea); // compute graphBounds accordingly

            // Lazy creation of bitmap buffer required to avoid 0-size canvas
            if (width > 0 && height > 0) {
                // A bitmap of 0 width or height cannot be created; in that case the previous
                // buffer, possibly none, is kept.
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
            }

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (measured) {
                long now = System.currentTimeMillis();
                // Calls within 10 ms of the last redraw skip the buffer update but still fall
                // through to the flush below, which shows the previous frame again.
                if ((now - lastDrawTime) >= 10) { // limit drawing rate
                    lastDrawTime = now;

                    final boolean qvga = Util.isQvgaDisplay(context);
                    final boolean landscape = Util.isLandscape(context);
                    // In monochrome mode all three series and the core text share textColorAlt.
                    boolean monochrome = SettingsManager.isUseWhiteText();
                    int rcvColor;
                    int txColor;
                    int totColor;
                    int coreTextColor;
                    if (monochrome) {
                        coreTextColor = rcvColor = txColor = totColor = textColorAlt; 
                    }
                    else {
                        coreTextColor = textColor;
                        rcvColor = receivedColor;
                        txColor = transmittedColor;
                        totColor = totalColor;
                    }
                    // getSamples returns a copy, so the loops below can traverse it while another
                    // thread adds or expires samples.
                    List<Sample> samples = (this.samples != null) ? this.samples.getSamples() : null;
                    long scale = 0;
                    boolean hasSamples = samples != null && !samples.isEmpty();

                    // Each redraw repaints the whole buffer from the background up.
                    bufferCanvas.drawColor(backgroundColor);

                    // Title
                    if (this.title != null) {
                        paint.setTypeface(typeface);
                        paint.setTextSize(titleSize);
                        paint.setStyle(paintStyle);
                        paint.setStrokeWidth(0);
                        paint.setColor(accentTextColor);
                        paint.setTextAlign(Paint.Align.CENTER);
                        // render title vertically along the left edge.
                        Path path = new Path();
                        // The title runs along a path from bottom to top at x = -ascent, so it
                        // reads upward along the left edge with its glyph tops just touching x =
                        // 0; centre alignment centres it on the view's height.
                        float baseline = -paint.ascent();
                        path.moveTo(baseline, fullBounds.bottom);
                        path.lineTo(baseline, fullBounds.top);
                        bufferCanvas.drawTextOnPath(this.title, path, 0, 0, paint);
                    }

                    // Draw borders
                    float gridWidth = qvga? 2.5f : 5f;
                    paint.setColor(gridColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(gridWidth);
                    // The horizontal axis starts half a grid width further left so it covers the
                    // corner where it meets the thick vertical axis.
                    bufferCanvas.drawLine(graphBounds.left - (gridWidth / 2f), graphBounds.bottom, 
                            graphBounds.right, graphBounds.bottom, paint);
                    bufferCanvas.drawLine(graphBounds.left, graphBounds.bottom, 
                            graphBounds.left, graphBounds.top, paint);

                    // Window length in milliseconds; both the time label and the x mapping of
                    // samples are based on it.
                    long period = (this.samples != null) ? this.samples.periodSeconds * 1000 : 0;
                    String timeLabel = Util.humanizeDurationShort(context, period);

                    // X (time) label
                    paint.setTypeface(typeface);
                    paint.setTextSize(landscape? textSize : (textSize * .75f));
                    paint.setStyle(paintStyle);
                    paint.setStrokeWidth(0);
                    paint.setColor(textColor);
                    paint.setTextAlign(Paint.Align.LEFT);
                    bufferCanvas.drawText(timeLabel, graphBounds.right + 3, graphBounds.bottom, 
                            paint);

                    // Overlay text
                    if (overlayText != null) {
                        paint.setStyle(paintStyle);
                        paint.setTypeface(typeface);
                        int ovrTextSize = qvga? 20 : 40;
                        paint.setTextSize(ovrTextSize);
                        paint.setStyle(paintStyle);
                        paint.setStrokeWidth(0);
                        paint.setColor(accentTextColor);
                        paint.setTextAlign(Paint.Align.CENTER);
                        float height = paint.descent() - paint.ascent();
                        // The baseline sits half a text height below the view's vertical centre,
                        // which roughly centres the text; sizes 20 and 40 are raw pixels.
                        bufferCanvas.drawText(overlayText, fullBounds.right / 2f, (height + fullBounds.height()) / 2f, 
                                paint);
                    }
        
                    // series name: rotate registered labels once the current one has expired
                    SampleRegistry registry = sampleRegistry;
                    Node node;
                    // The registry head shown here is shared state: rotating it changes what every
                    // graph using the singleton displays.
                    if (registry.head == null) {
                        node = null;
                    }
                    else {
                        // Once the head has been shown past its expiry, a queue of two or more
                        // moves the old head to the tail; a lone node just restarts its timer.
                        if (System.currentTimeMillis() >= registry.expiry) {
                            Node current = registry.head;
                            if (current.next != null) {
                                // Dequeuing the head makes its successor the new head through
                                // setHead, which also sets a fresh expiry; enqueuing then appends
                                // the old head at the tail without touching head.
                                registry.setQueued(current, false);
                                registry.setQueued(current, true);
                            }
                            else {
                                registry.setHead(current); // auto-update expiration date
                            }
                        }
                        node = registry.head;
                    }
                    if (node != null) {
                        String text = node.label;
                        int color = monochrome? coreTextColor : accentTextColor;
                        paint.setTypeface(typeface);
                        paint.setTextSize(textSize);
                        paint.setStyle(paintStyle);
                        paint.setStrokeWidth(0);
                        // Subtracting ascent puts the glyph tops at the top edge of the graph
                        // instead of the baseline.
                        float y = graphBounds.top - paint.ascent() /* real baseline */;
                        float left = fullBounds.left;
                        float right = fullBounds.right;
                        float x = (left + right) / 2f;
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setColor(color);
                        bufferCanvas.drawText(String.format("(%s)", text), x, y, paint);
                        paint.setTextSkewX(0f);
                    }
                    
                    if (hasSamples) { // compute max and average values to display at left
                        scale = computeScale(samples);
                        final float canvasLeft = graphBounds.left + 5;
                        float canvasBottom = graphBounds.bottom - 5; // origin (time, bw) = (0, 0)
                        final float zoneWidth = graphBounds.right - canvasLeft;
                        float canvasTop = graphBounds.top;
                        final float zoneHeight = canvasBottom - canvasTop;
                        final Path pathReceived = new Path();
                        final Path pathTransmitted = new Path();
                        final Path pathTotal = new Path();
                        // Pixels per byte per second: at a scale of 51200 and a 200 px zone, a
                        // 25600 B/s sample sits 100 px above the bottom.
                        final float yFactor = zoneHeight / scale; // y pixels per byte
                        // Smallest y, i.e. highest point, reached by the total path; it starts at
                        // Float.MAX_VALUE so the first sample always lowers it.
                        float peakY = Float.MAX_VALUE;
                        float lastPeakY = Float.MAX_VALUE;
                        // Despite the name, this tracks the largest total (received +
                        // transmitted); lastPeakRcv keeps its value from before the latest sample
                        // so that sample can be undone.
                        long peakRcv = -1, lastPeakRcv = -1;
                        long cumulated = 0; // total sum for samples included into graph
                        long lastCumulated = 0; // sum before the current sample
                        // Samples older than one period before now are ignored, even if the
                        // samples object has not yet removed them.
                        long sampleStart = now - period;
                        // A gap longer than this between two samples starts a new series.
                        final long MAX_RCV_SILENCE = autoRefresher.refreshIntervalMs * 2L;
                        long startTimestamp = 0; // ms timestamp
                        int count = 0; // number of samples included into graph
                        boolean first = true;
                        // Stays true until the first lineTo joins two samples; while true, a gap
                        // means the previous point stood alone and is discarded.
                        boolean lastExcluded = true;
                        long nts = 0; // timestamp of previous sample
                        for (Sample sample : samples) {
                            long timestamp = sample.timestamp;
                            if (timestamp >= sampleStart) {
                                float yn = canvasBottom - sample.received * yFactor; // y received
                                float yt = canvasBottom - sample.transmitted * yFactor; // y transmitted
                                long sampleTotal = sample.received + sample.transmitted;
                                float yb = canvasBottom - sampleTotal * yFactor; // y total
                                // The first sample in the window starts all three paths at the
                                // left edge and fixes the time origin for x.
                                if (first) {
                                	pathReceived.moveTo(canvasLeft, yn);
                                	pathTransmitted.moveTo(canvasLeft, yt);
                                	pathTotal.moveTo(canvasLeft, yb);
                                    lastCumulated = cumulated;
                                    first = false;
                                    startTimestamp = timestamp;
                                    lastPeakY = peakY;
                                }
                                else {
                                    // compute X according to sample timestamp
                                    float x = (float) (timestamp - startTimestamp) / period * zoneWidth + canvasLeft;
                                    // Example: with a 1000 ms refresh interval, samples more than
                                    // 2000 ms apart are not joined by a line.
                                    if ((timestamp - nts) > MAX_RCV_SILENCE) {
                                        if (lastExcluded) {
                                            // previous sample stands alone: drop it and
                                            // restart from the left edge
                                        	pathReceived.moveTo(canvasLeft, yn);
                                        	pathTransmitted.moveTo(canvasLeft, yt);
                                        	pathTotal.moveTo(canvasLeft, yb);
                                            startTimestamp = timestamp;
                                            // Undoes the lone previous sample: its peak is
                                            // forgotten, and because lastCumulated and lastPeakY
                                            // are left as they were, its total and height drop out
                                            // too.
                                            peakRcv = lastPeakRcv;
                                            // Cancels the previous sample's count; the count++
                                            // below then counts this sample in its place, leaving
                                            // count unchanged.
                                            count--;
                                        }
                                        else {
                                            // force start of new series after a gap
                                        	pathReceived.moveTo(x, yn);
                                        	pathTransmitted.moveTo(x, yt);
                                        	pathTotal.moveTo(x, yb);
                                            // A new subpath begins at this sample's x; the sum and
                                            // peak height so far are kept as the base for this
                                            // sample.
                                            lastCumulated = cumulated;
                                            lastPeakY = peakY;
                                        }
                                    }
                                    else {
                                    	// Normal case: extend all three paths to this sample; x is
                                    	// measured from the first kept sample, e.g. 30 s into a 60
                                    	// s period on a 300 px zone lands 150 px right of
                                    	// canvasLeft.
                                    	pathReceived.lineTo(x, yn);
                                    	pathTransmitted.lineTo(x, yt);
                                    	pathTotal.lineTo(x, yb);
                                        lastCumulated = cumulated;
                                        lastExcluded = false; 
                                        lastPeakY = peakY;
                                    }
                                }
                                long newPeak = sampleTotal > peakRcv ? sampleTotal : peakRcv;
                                // Running sum of totals; for a replaced lone point it builds on
                                // the sum from before that point.
                                cumulated = sampleTotal + lastCumulated;
                                // yb is reused to hold the new peak height: the smaller of this
                                // sample's y and the previous peak y.
                                if (!(yb < lastPeakY)) {
                                    yb = lastPeakY;
                                }
                                count++;
                                nts = timestamp;
                                lastPeakRcv = peakRcv;
                                peakRcv = newPeak;
                                peakY = yb;
                            }
                        }

                        // Average total speed over the samples kept; zero only if the loop kept
                        // none.
                        long average = count > 0 ? cumulated / count : 0;

                        // Draw series paths.
                        paint.setPathEffect(new CornerPathEffect(10));
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2);
                        // Transmitted is drawn first and total last, with a thicker stroke, so
                        // total stays on top; the corner effect rounds the joins.
                        paint.setColor(txColor);
                        bufferCanvas.drawPath(pathTransmitted, paint);
                        paint.setColor(rcvColor);
                        bufferCanvas.drawPath(pathReceived, paint);
                        paint.setStrokeWidth(3);
                        paint.setColor(totColor);
                        bufferCanvas.drawPath(pathTotal, paint);

                        // draw peak value line and label
                        String yscaleLabel = String.format("%s/s", Util.humanizeSizeShort(peakRcv));
                        paint.setTypeface(typeface);
                        paint.setTextSize(textSize);
                        paint.setStyle(paintStyle);
                        paint.setStrokeWidth(0);

                        // The dashed peak line is extended left under its label by this width.
                        float labelWidth = paint.measureText(yscaleLabel);
                        float strokeWidth = 2;
                        int dashWidth = qvga? 3 : 5;
                        PathEffect dash = new DashPathEffect(
                                new float[] {dashWidth, dashWidth}, 0);
                        paint.setPathEffect(dash);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(strokeWidth);
                        paint.setColor(gridColor);
                        bufferCanvas.drawLine(graphBounds.left - labelWidth - strokeWidth, peakY, 
                                graphBounds.right, peakY, paint);

                        // Clears the dash so the label text that follows is not affected.
                        paint.setPathEffect(null);

                        paint.setColor(coreTextColor);
                        paint.setStyle(paintStyle);
                        paint.setStrokeWidth(0);
                        paint.setTextAlign(Paint.Align.RIGHT);

                        float top; // baseline of peak label
                        float bottom; // lowest y used by peak label
                        // With room for a full line of text plus 4 px between the peak and the top
                        // of the graph, the label's baseline goes 4 px above the line; otherwise
                        // it sits just below it. bottom records the lowest pixel used, for the
                        // average label check.
                        if ((peakY - textLineHeight - 4) > graphBounds.top) { // label fits above the peak line
                            top = peakY - 4;
                            bottom = peakY;
                        }
                        else { // no room above: draw label below the peak line
                            bottom = peakY + textLineHeight;
                            top = bottom - 4;
                        }
                        bufferCanvas.drawText(yscaleLabel, graphBounds.left - 4, top, paint);
                        
                        // Draw average (if peak doesn't coincide with average).
                        if (count >= 2) {
                            // Same mapping as the paths; the average line is only drawn when at
                            // least two samples were kept and it lies 3 px or more below the peak
                            // line.
                            float y = canvasBottom - average * yFactor; // y average
                            if ((y - peakY) >= 3) { 
                                paint.setTypeface(typeface);
                                float multiplier = landscape? 0.75f : 0.666f;
                                paint.setTextSize(multiplier * textSize);
                                paint.setStyle(paintStyle);
                                paint.setStrokeWidth(0);
                                yscaleLabel = String.format("%s/s avg", Util.humanizeSizeShort(average));
                                labelWidth = paint.measureText(yscaleLabel);
                
                                float labelHeight = paint.descent() - paint.ascent();
                                // The average label is only drawn when the average line sits at
                                // least 3 px below the lowest pixel of the peak label.
                                if ((y - bottom) >= 3) { // large enough gap to draw "avg" indication
                                    // -1 marks "no place found"; a label is then skipped but the
                                    // dashed average line is still drawn.
                                    top = -1;
                                    // Above the average line if the label clears the peak label;
                                    // otherwise below it if it stays above the bottom of the plot.
                                    if (y - labelHeight - 2 > bottom) { // draw above average
                                        top = y - paint.descent() - 2;
                                    }
                                    else if (labelHeight + y + 2 < canvasBottom) { // draw below average
                                        top = y - paint.ascent() + 2;
                                    }
                                    if (top != -1) {
                                        paint.setColor(coreTextColor);
                                        paint.setStyle(paintStyle);
                                        paint.setStrokeWidth(0);
                
                                        paint.setTextAlign(Paint.Align.RIGHT);
                                        bufferCanvas.drawText(yscaleLabel, graphBounds.left - 4, top, paint);
                                    }
                                }
            
                                // Dashes
                                dash = new DashPathEffect(
                                        new float[] {2, 2}, 0);
                                paint.setPathEffect(dash);
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(0);
                                paint.setColor(gridColor);
                                // Like the peak line, this line starts left of the axis, but it
                                // uses the average label's width as measured.
                                bufferCanvas.drawLine(graphBounds.left - labelWidth - strokeWidth, y, 
                                        graphBounds.right, y, paint);
            
                                paint.setPathEffect(null);
                            }
                        }
                    }

                    // Right area
                    if (showRightArea) {
                        paint.setTextAlign(Paint.Align.RIGHT);
                        float x = fullBounds.right - 2;
                        float y1 = graphBounds.top;
                        float lineSpacing = Util.dpToPx(context, 1f);
                        // Height of three text lines and the two gaps between them; vMargin splits
                        // the remaining height equally above and below, centring the block on the
                        // graph.
                        float due = 3 * textLineHeight + 2 * lineSpacing;
                        float vMargin = (graphBounds.height() - due) / 2f;
                        paint.setTextSize(textSize);
                        paint.setStyle(paintStyle);
                        paint.setStrokeWidth(0);

                        String rcvLabel;
                        String txLabel;
                        String totalLabel;
                        if (hasSamples) {
                            // The last element of the copy, i.e. the one added most recently,
                            // gives the current speeds.
                            Sample last = samples.get(samples.size() - 1);
                            rcvLabel = Util.humanizeSizeShort(last.received);
                            txLabel  = Util.humanizeSizeShort(last.transmitted);
                            long totalBps = last.received +  last.transmitted;
                            totalLabel = Util.humanizeSizeShort(totalBps);
                        }
                        else {
                            // Without samples, all three values show "?".
                            rcvLabel = txLabel = totalLabel = "?";
                        }

                        Resources res = context.getResources();
    					// The first line's baseline sits one line height below the centred block's
    					// top.
    					y1 = y1 + vMargin + textLineHeight;
    					paint.setColor(rcvColor);
    					String msg = String.format("%s: %s/s", res.getString(R.string.received), rcvLabel);
                        bufferCanvas.drawText(msg,
                                x, y1, paint);

    					y1 += textLineHeight + lineSpacing;

    					paint.setColor(txColor);
    					msg = String.format("%s: %s/s", res.getString(R.string.transmitted), txLabel);
                        bufferCanvas.drawText(msg,
                                x, y1, paint);

    					y1 += textLineHeight + lineSpacing;

    					paint.setColor(totColor);
    					msg = String.format("%s: %s/s", res.getString(R.string.total), totalLabel);
                        bufferCanvas.drawText(msg, x, y1, paint);
                    }
                }
            }
            // The buffer is copied even when the redraw above was skipped, so the view keeps
            // showing the last frame.
            if (canvas != null) {
                // Flush buffer.
                canvas.drawBitmap(buffer, 0, 0, paint);
            }
            else {
                // Logged only when debug logging is enabled for this tag.
                if (Log.isLoggable(LOG_LABEL, Log.DEBUG)) {
                    Log.d(LOG_LABEL, String.format(
                            "onDraw: arg canvas null (this.canvas %s) => skip draw.",
                            bufferCanvas == null? "null" : "not null"));
                }
            }
        }
        catch (Exception ex) {
            // Any exception during drawing, such as a missing buffer, skips this frame; it is
            // logged only at debug level and not rethrown.
            if (Log.isLoggable(LOG_LABEL, Log.DEBUG)) {
                Log.d(LOG_LABEL, String.format(
                        "onDraw: error while calling drawGraph: %s => skip draw", ex));
            }
        }
    }
}
