/*
 * Draws one bar of a chord chart (substyle label, time signature, bar number and chord names) and
 * turns taps into callbacks. preDraw works out the layout from drawArea and the current bar. It
 * records each rectangle and text, with a copy of its paint, in parallel lists, and onDraw just
 * replays those lists. onSizeChanged sets drawArea and must run before preDraw can lay anything
 * out. The highlight setters and size changes redo preDraw. The touch listener hit-tests against
 * the rectangles that the last preDraw left behind.
 */
package com.garbelio.band2play;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

public class BarView extends View {
    Bar bar;
    Paint pntChordBack, pntChordName;
    Paint pntSubstyleBack,pntSubstyleName;
    Paint pntTimeBack,pntTimeName;
    Paint pntViewBorder;
    Paint pntTouchArea;
    Paint pntBarNumber;
    /**
     * Inner area, inset by DEFAULT_BORDER_SIZE on every side. It stays null until the first
     * onSizeChanged, and preDraw reads it without a check.
     */
    RectF drawArea;
    long startClickTime;
    OnBarClickListener onBarClickListener;
    RectF rectSubstyle,rectBarTime,rectChord;
    int viewHeight,viewWidth;
    /**
     * Zero whenever the time signature is not drawn, so rectBarTime becomes empty and the chord
     * area starts at drawArea.left.
     */
    float barTimeWidth=0;
    /**
     * When set, the substyle row and the time signature are shown even if they match the previous
     * bar.
     */
    boolean forceSubstyleName=false;
    boolean forceBarTime=false;
    float motionStartX,motionStartY;
    int highLightChordPosition;			//The chord to be highlighted next time bar is drawn

    boolean showTourchAreas=false;

    /**
     * These five lists are index-aligned pairs (rectangle with paint, text with location and
     * paint). preDraw rebuilds them on each run. They stay null until then, which is what onDraw
     * checks.
     */
    ArrayList<RectF> drawRectangles;
    ArrayList<Paint> drawRectanglesPaints;
    ArrayList<String> drawTexts;
    ArrayList<PointF> drawTextsLocations;
    ArrayList<Paint> drawTextsPaints;

    /**
     * Additions such as "7" are drawn at this fraction of the chord name's text size. They are
     * measured at the same fraction when fitting.
     */
    static final float ADDITIONALS_RATIO=0.4f;
    static final float DEFAULT_BORDER_SIZE=1f;

    static final float DEFAULT_TEXT_BORDER_SIZE=2f;
    static final float SUBSTYLE_CHORD_RATIO=3f;
    static final int CHORD_HIGHLIGHT_COLOR=Color.rgb(255,128,0);

    public BarView(Context context) {
        super(context);
        init();
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public BarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr,defStyleRes);
        init();
    }

    /**
     * Stores a copy of the paint because preDraw keeps changing the same Paint objects.
     * pntChordName, for example, gets a new colour and size for each chord, and without the copy
     * every recorded entry would draw with the last state.
     */
    private void drawRect(float left,float top,float right,float bottom,Paint paint)
    {
        drawRectangles.add(new RectF(left,top,right,bottom));
        drawRectanglesPaints.add(clonePaint(paint));
    }

    private void drawText(String text,float x,float y,Paint paint)
    {
        drawTexts.add(text);
        drawTextsLocations.add(new PointF(x,y));
        drawTextsPaints.add(clonePaint(paint));
    }

    private Paint clonePaint(Paint pnt)
    {
        return new Paint(pnt);
    }

    public void setOnBarClickListener(OnBarClickListener onBarClickListener) {
        this.onBarClickListener = onBarClickListener;
    }

    /**
     * Uses the same formula as the time-signature box in preDraw, with pntTimeName's current text
     * size, which preDraw sets. Both digits are stacked, so the wider one plus a 2px border on
     * each side wins.
     */
    public float getBarTimeWidth()
    {
        return Math.max(pntTimeName.measureText(String.valueOf(bar.barTime.numerator)),pntTimeName.measureText(String.valueOf(bar.barTime.denominator))) + 2*DEFAULT_TEXT_BORDER_SIZE;
    }

    /**
     * True for the first bar, or when this bar names a substyle that differs from the previous
     * bar's. An empty name never counts as a change.
     */
    private boolean substyleChanged()
    {
        return (bar.substyleName.length()>0 && (bar.previousBar==null|| !bar.previousBar.substyleName.equals(bar.substyleName)));
    }

    /**
     * True for the first bar, or when the previous bar's time differs, so only the first bar of a
     * run shows the signature.
     */
    private boolean barTimeChanged()
    {
        return (bar.previousBar==null || !bar.previousBar.barTime.equals(bar.barTime));
    }

    /**
     * Walks back through previousBar to the nearest bar with a non-empty substyle name. Returns ""
     * if none is found, including for a null bar.
     */
    public String getForcedSubstyleName(Bar bar){
        if(bar==null)
        {
            return "";
        }
        if(bar.substyleName.length()>0)
        {
            return bar.substyleName;
        }
        return getForcedSubstyleName(bar.previousBar);
    }

    /**
     * Needs drawArea from onSizeChanged. Does nothing without a bar or its style.
     */
    public void preDraw()
    {
        if(bar==null || bar.style==null)
        {
            return;
        }

        // The force flags let a caller show the labels even when nothing changed from the previous
        // bar.
        boolean drawForcedSubstyleName=forceSubstyleName || substyleChanged();
        boolean drawForcedBarTime=forceBarTime || barTimeChanged();

        drawRectanglesPaints=new ArrayList<Paint>();
        drawRectangles=new ArrayList<RectF>();
        drawTexts=new ArrayList<String>();
        drawTextsLocations=new ArrayList<PointF>();
        drawTextsPaints=new ArrayList<Paint>();

        // With the substyle row shown, the top quarter is that row and the other three quarters
        // hold chords and time. For a height of 100 that gives 25 and 75. Without the row, chords
        // get the full height.
        float textHeight=drawArea.height()/4,substyleHeight=textHeight;
        float baseHeight=3f*textHeight;
        if(!drawForcedSubstyleName) {
            substyleHeight=0;
            baseHeight=drawArea.height();
        }
        barTimeWidth=0f;

        // The time signature stacks two numbers in baseHeight, so each gets half of it less the
        // borders. For baseHeight 75 that is 37.5 - 4 = 33.5.
        pntTimeName.setTextSize((baseHeight)/2-2*DEFAULT_TEXT_BORDER_SIZE);
        pntSubstyleName.setTextSize(substyleHeight-2*DEFAULT_TEXT_BORDER_SIZE);
        // The bar number always uses a quarter of the height and is drawn right-aligned at the
        // top. It shows position+1, so position 0 reads "1".
        pntBarNumber.setTextSize(drawArea.height()/4-2*DEFAULT_TEXT_BORDER_SIZE);
        pntChordName.setTextSize(baseHeight-2*DEFAULT_TEXT_BORDER_SIZE);

        //Main border
        drawRect(0,0,viewWidth,viewHeight,pntViewBorder);

        //Chord area fill
        pntChordBack.setShader(new LinearGradient(0, 0, drawArea.right, drawArea.bottom, Color.rgb(245,245,220),  Color.rgb(200,200,180), Shader.TileMode.MIRROR));
        drawRect(drawArea.left,drawArea.top,drawArea.right,drawArea.bottom,pntChordBack);

        // The substyle box is only as wide as its text plus borders. Its colour comes from the
        // bar's style for the inherited name.
        if(drawForcedSubstyleName) {
            //Substyle background
            float substyleWidth=pntSubstyleName.measureText(getForcedSubstyleName(bar))+2*DEFAULT_TEXT_BORDER_SIZE;
            pntSubstyleBack.setColor(bar.style.getSubstyleColor(getForcedSubstyleName(bar)));
            drawRect(drawArea.left,drawArea.top,drawArea.left+substyleWidth,drawArea.top+substyleHeight,pntSubstyleBack);

            //Substyle text
            drawText(getForcedSubstyleName(bar),drawArea.left+DEFAULT_TEXT_BORDER_SIZE,drawArea.top+substyleHeight-DEFAULT_TEXT_BORDER_SIZE-2,pntSubstyleName);
        }

        //Bar no.
        drawText(String.valueOf(bar.position+1),drawArea.right-DEFAULT_TEXT_BORDER_SIZE-pntBarNumber.measureText(String.valueOf(bar.position+1)),drawArea.top+pntBarNumber.getTextSize()+DEFAULT_TEXT_BORDER_SIZE,pntBarNumber);


        //Substyle Rect
        rectSubstyle=new RectF(drawArea.left,drawArea.top,drawArea.right,drawArea.top+substyleHeight);

        // The time signature is drawn as numerator over denominator in a column at the left of the
        // chord row.
        if(drawForcedBarTime) {
            //BarTime background
            barTimeWidth = Math.max(pntTimeName.measureText(String.valueOf(bar.barTime.numerator)), pntTimeName.measureText(String.valueOf(bar.barTime.denominator))) + (2 * DEFAULT_TEXT_BORDER_SIZE);
            drawRect(drawArea.left, drawArea.top + substyleHeight, drawArea.left + barTimeWidth, drawArea.top + substyleHeight + baseHeight, pntTimeBack);

            //BarTime name
            drawText(String.valueOf(bar.barTime.numerator), drawArea.left + DEFAULT_TEXT_BORDER_SIZE, drawArea.top + substyleHeight + baseHeight/2 - DEFAULT_TEXT_BORDER_SIZE, pntTimeName);
            drawText(String.valueOf(bar.barTime.denominator), drawArea.left + DEFAULT_TEXT_BORDER_SIZE, drawArea.top + substyleHeight + baseHeight - DEFAULT_TEXT_BORDER_SIZE, pntTimeName);
        }

        // Both this rectangle and rectSubstyle have zero size in a dimension when their content is
        // hidden. RectF.contains then never matches, so taps there fall through.
        rectBarTime=new RectF(drawArea.left,drawArea.top+substyleHeight,drawArea.left+barTimeWidth,drawArea.top+substyleHeight+baseHeight);

        RectF rectChordBack=new RectF(drawArea.left+DEFAULT_TEXT_BORDER_SIZE+barTimeWidth,drawArea.top+substyleHeight+DEFAULT_TEXT_BORDER_SIZE,drawArea.right-DEFAULT_TEXT_BORDER_SIZE,drawArea.bottom-DEFAULT_TEXT_BORDER_SIZE);

        // The chord area starts right after the time-signature column. The touch listener splits
        // it into equal slots, the same way the loop below does.
        rectChord=new RectF(drawArea.left+barTimeWidth,drawArea.top+substyleHeight,drawArea.right,drawArea.bottom);

        //Draw chords
        ArrayList<String> bassTones=new ArrayList<String>();
        ArrayList<String> additions=new ArrayList<String>();
        ArrayList<String> extraBassTones=new ArrayList<String>();
        // Splits each chord for display. A leading "m" that is not "maj" moves onto the root, so
        // "A" with "m7" shows as "Am" plus a small "7", while "maj7" stays small. A slash bass
        // gets its "/" here.
        for(int i=0;i<bar.chords.size();i++)
        {
            if(bar.chords.get(i).additions.startsWith("m") && !bar.chords.get(i).additions.startsWith("maj"))
            {
                bassTones.add(bar.chords.get(i).bassTone+"m");
                additions.add(bar.chords.get(i).additions.substring(1));
            } else
            {
                bassTones.add(bar.chords.get(i).bassTone);
                additions.add(bar.chords.get(i).additions);
            }
            if(bar.chords.get(i).extraBassTone.length()>0)
            {
                extraBassTones.add("/"+bar.chords.get(i).extraBassTone);
            } else
            {
                extraBassTones.add("");
            }
        }

        // Every chord gets an equal slot, for example 200px over 4 chords gives 50 each. With no
        // chords the loop below does not run.
        float chordWidth=rectChord.width()/bassTones.size();

        pntChordName.setColor(Color.BLACK);
        for(int i=0;i<bassTones.size();i++)
        {
            // Only the chord at highLightChordPosition is orange. -1 matches no index.
            if(i==highLightChordPosition)
            {
                pntChordName.setColor(CHORD_HIGHLIGHT_COLOR);
            }else
            {
                pntChordName.setColor(Color.BLACK);
            }
            RectF rectChordArea=new RectF(rectChord.left+i*chordWidth,rectChord.top,rectChord.left+(i+1)*chordWidth,rectChord.bottom-DEFAULT_TEXT_BORDER_SIZE);

            // Tints alternate slots red and magenta at partial alpha so the tap regions can be
            // seen.
            if(showTourchAreas) {
                if (i % 2 == 0) {
                    pntTouchArea.setColor(Color.RED);
                } else {
                    pntTouchArea.setColor(Color.MAGENTA);
                }
                pntTouchArea.setAlpha(100);
                drawRect(rectChordArea.left, rectChordArea.top, rectChordArea.right, rectChordArea.bottom, pntTouchArea);
            }

            //Add width of next chord if they are empty
            float additionalWidthIfNextEmpty=0;
            // A chord followed by empty slots may spill into them. With 50px slots and chords "C",
            // "", "", "G", the "C" gets 50 + 100 = 150px to fit its text.
            int nextNonEmptyIndex=i+1;
            while(nextNonEmptyIndex<bassTones.size() && bassTones.get(nextNonEmptyIndex).length()==0)
            {
                additionalWidthIfNextEmpty+=chordWidth;
                nextNonEmptyIndex++;
            }



            float leftChordPos=rectChordArea.left;
            //First pass: Find font size for text to be completely inside chord area
            pntChordName.setTextSize(0.8f*baseHeight-2*DEFAULT_TEXT_BORDER_SIZE);
            // Starts at 80% of baseHeight less borders and shrinks until root, small additions and
            // slash bass together fit the available width.
            setChordFitSize(bassTones.get(i),additions.get(i),extraBassTones.get(i),rectChordArea.width()+additionalWidthIfNextEmpty,pntChordName);

            //Start drawing if possible
            float chordNameSize=pntChordName.getTextSize();
            // The root sits on the slot's bottom edge. Each later part starts where the previous
            // measured text ended.
            drawText(bassTones.get(i),leftChordPos,rectChordArea.bottom,pntChordName);
            leftChordPos+=pntChordName.measureText(bassTones.get(i));

            //Smaller and elevated additions
            float chordNameSubSize=ADDITIONALS_RATIO*pntChordName.getTextSize();
            // Additions are drawn at 0.4 of the fitted size and raised by half that size.
            pntChordName.setTextSize(chordNameSubSize);
            drawText(additions.get(i),leftChordPos,rectChordArea.bottom-(chordNameSize/2),pntChordName);
            leftChordPos+=pntChordName.measureText(additions.get(i));

            //Normal size for extra bass tone
            pntChordName.setTextSize(chordNameSize);
            // The paint is back at full size here, so the slash bass matches the root.
            drawText(extraBassTones.get(i),leftChordPos,rectChordArea.bottom,pntChordName);
        }
        // Asks for onDraw so the newly recorded lists are shown.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight=h;
        viewWidth=w;
        // Layout depends on the size, so each size change rebuilds the draw lists.
        drawArea=new RectF(DEFAULT_BORDER_SIZE,DEFAULT_BORDER_SIZE,viewWidth-DEFAULT_BORDER_SIZE,viewHeight-DEFAULT_BORDER_SIZE);
        preDraw();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A width of EXACTLY or AT_MOST takes the full given size, and UNSPECIFIED takes 100.
        // Height defaults to a third of the width and is capped under AT_MOST. For example, width
        // 300 with AT_MOST 80 gives min(100, 80) = 80.
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = widthSpecSize;
        } else {
            //Be whatever you want
            width = 100;
        }

        //Measure Height
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(width/3, heightSpecSize);
        } else {
            //Be whatever you want
            height = width/3;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until preDraw has created the lists.
        if(drawTexts==null)
        {
            return;
        }
        // All rectangles go first so that every text lands on top of the backgrounds.
        for(int i=0;i<drawRectangles.size();i++)
        {
            canvas.drawRect(drawRectangles.get(i),drawRectanglesPaints.get(i));
        }
        for(int i=0;i<drawTexts.size();i++)
        {
            canvas.drawText(drawTexts.get(i),drawTextsLocations.get(i).x,drawTextsLocations.get(i).y,drawTextsPaints.get(i));
        }
    }

    private void setChordFitSize(String basstone, String additions, String extrabasstone, float availWidth, Paint pntChord)
    {
        float fontSize=pntChord.getTextSize();
        // Steps down by 0.5 on the paint itself and leaves it at the first size that fits, which
        // preDraw then reads back.
        while(measureChordName(basstone,additions,extrabasstone,pntChord)>availWidth)
        {
            fontSize-=0.5;
            pntChord.setTextSize(fontSize);
        }
    }

    private float measureChordName(String basstone, String additions, String extrabasstone, Paint pntChord)
    {
        // Measures root and slash bass at full size and additions at ADDITIONALS_RATIO. It
        // restores the size, so the caller's paint is unchanged.
        float fontSize=pntChord.getTextSize();
        float measure=pntChord.measureText(basstone)+pntChord.measureText(extrabasstone);
        pntChord.setTextSize(ADDITIONALS_RATIO*fontSize);
        measure+=pntChord.measureText(additions);
        pntChord.setTextSize(fontSize);
        return measure;
    }

    public void setHighLightChordPosition(int highLightChordPosition) {
        // Indexes at or beyond the chord count are ignored, with no redraw.
        if(highLightChordPosition<bar.chords.size())
        {
            // An empty slot belongs to the chord before it, so the highlight moves back to the
            // nearest non-empty chord. If there is none, the earlier highlight stays.
            if(!bar.chords.get(highLightChordPosition).isEmpty())
            {
                this.highLightChordPosition = highLightChordPosition;
            } else
            {
                for(int i=highLightChordPosition-1;i>=0;i--)
                {
                    if(!bar.chords.get(i).isEmpty())
                    {
                        this.highLightChordPosition = i;
                        break;
                    }
                }
            }
            preDraw();
            invalidate();
        }
    }

    public void removeHighlightChord()
    {
        // -1 matches no chord index in preDraw, so no chord is orange.
        highLightChordPosition=-1;
        preDraw();
        invalidate();
    }

    private void init()
    {
        // No chord is highlighted at the start.
        highLightChordPosition=-1;

        pntChordBack=new Paint();
        pntChordBack.setColor(Color.rgb(245, 245, 220));
        pntChordBack.setStyle(Paint.Style.FILL_AND_STROKE);

        pntChordName=new Paint();
        pntChordName.setColor(Color.BLACK);
        pntChordName.setStyle(Paint.Style.FILL_AND_STROKE);
        pntChordName.setFakeBoldText(true);

        pntSubstyleBack=new Paint();
        pntSubstyleBack.setColor(Color.BLUE);
        pntSubstyleBack.setStyle(Paint.Style.FILL_AND_STROKE);

        pntSubstyleName=new Paint();
        pntSubstyleName.setColor(Color.WHITE);
        pntSubstyleName.setStyle(Paint.Style.FILL_AND_STROKE);

        pntTimeBack=new Paint();
        pntTimeBack.setColor(Color.LTGRAY);
        pntTimeBack.setStyle(Paint.Style.FILL_AND_STROKE);

        pntTimeName=new Paint();
        pntTimeName.setColor(Color.BLACK);
        pntTimeName.setStyle(Paint.Style.FILL_AND_STROKE);

        pntViewBorder=new Paint();
        pntViewBorder.setColor(Color.DKGRAY);
        pntViewBorder.setStyle(Paint.Style.FILL_AND_STROKE);

        pntBarNumber=new Paint();
        pntBarNumber.setColor(Color.MAGENTA);
        pntBarNumber.setStyle(Paint.Style.FILL_AND_STROKE);

        pntTouchArea=new Paint();
        pntTouchArea.setStyle(Paint.Style.FILL_AND_STROKE);

        // Starts with a sample bar, so the view has content to lay out before a real bar is set.
        bar=Bar.createExampleBar();

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for DOWN keeps the following UP coming to this listener.
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    startClickTime=System.currentTimeMillis();
                    return true;
                }
                // Counts as a tap only if UP comes within the system long-press timeout of the
                // last DOWN.
                boolean clicked=event.getAction()==MotionEvent.ACTION_UP && (System.currentTimeMillis() - startClickTime) < ViewConfiguration.getLongPressTimeout();
                // The rectangles come from the last preDraw. Nothing is reported before the first
                // layout or without a listener.
                if(rectChord!=null && onBarClickListener!=null)
                {
                    if(clicked) {
                        // The chord row is tested first, then the time-signature column, then the
                        // substyle row. They don't overlap, so at most one of these callbacks
                        // fires.
                        if (rectChord.contains(event.getX(), event.getY())) {
                            // Uses the same equal slots as preDraw. A tap exactly on a boundary
                            // goes to the lower index because of the break.
                            float widthChord = rectChord.width() / bar.chords.size();
                            for (int i = 0; i < bar.chords.size(); i++) {
                                if (event.getX() >= rectChord.left + i * widthChord && event.getX() <= rectChord.left + (i + 1) * (widthChord)) {
                                    onBarClickListener.onChordClick(BarView.this, bar, i);
                                    break;
                                }
                            }
                        } else if (rectBarTime.contains(event.getX(), event.getY())) {
                            onBarClickListener.onBarTimeClick(BarView.this, bar);
                        } else if (rectSubstyle.contains(event.getX(), event.getY())) {
                            onBarClickListener.onSubstyleClick(BarView.this, bar);
                        }
                        // Fires after any region callback, for every tap inside or outside the
                        // regions.
                        onBarClickListener.onWholeClick(BarView.this, bar);
                    }
                }
                // Events other than DOWN are reported as not handled.
                return false;
            }
        });
    }

    /**
     * Callbacks for taps on the time signature, a chord slot (by index into bar.chords), the
     * substyle row, and any tap at all.
     */
    interface OnBarClickListener{
        void onBarTimeClick(BarView barView,Bar bar);
        void onChordClick(BarView barView,Bar bar,int chordIndex);
        void onSubstyleClick(BarView barView,Bar bar);
        void onWholeClick(BarView barView,Bar bar);
    }
}
