/*
 * Draws a 3x3 grid of dots and lets one finger trace a path through them, recording the order of
 * touched dots in seq. onSizeChanged places the dot centres and sets the radius from the view
 * size. As the finger moves, onTouchEvent adds dots through hit, and onDraw renders the connecting
 * lines plus a trailing segment to the finger. On lift the indices are joined with commas and
 * passed to the listener; callers can then show an error with setErrorState, block input with
 * setInteractive, or reset with clear.
 */
package com.gartedor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势锁：记录连线顺序（如"0,1,2,3"），用于设置/校验手势。
 * 完成后通过 listener 回调所选序列（逗号分隔下标）。
 */
public class PatternLockView extends View {

    public interface OnPatternListener { void onComplete(String pattern); }

    private final List<Integer> seq = new ArrayList<>();          // 已选中点下标
    private final Paint pDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDotOff = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot centres indexed 0 to 8 row by row, filled in onSizeChanged.
     */
    private float[] px = new float[9], py = new float[9];
    /**
     * fx and fy hold the finger position for the trailing line; -1 means no finger is down.
     */
    private float r = 12f, fx = -1, fy = -1;
    private boolean error = false, interactive = true;
    private OnPatternListener listener;

    public PatternLockView(Context c){super(c);init();}
    public PatternLockView(Context c, AttributeSet a){super(c,a);init();}
    public PatternLockView(Context c, AttributeSet a,int d){super(c,a,d);init();}

    private void init(){
        pDot.setColor(Color.parseColor("#3B82F6"));
        pLine.setColor(Color.parseColor("#3B82F6")); pLine.setStrokeWidth(6); pLine.setStyle(Paint.Style.STROKE); pLine.setStrokeCap(Paint.Cap.ROUND);
        pDotOff.setColor(Color.parseColor("#D1D5DB"));
    }

    public void setOnPatternListener(OnPatternListener l){this.listener=l;}
    public void setErrorState(boolean error){this.error=error;invalidate();}
    public void setInteractive(boolean ok){this.interactive=ok;}
    public void clear(){seq.clear();fx=-1;fy=-1;error=false;invalidate();}
    /**
     * Red in error state, otherwise blue; onDraw applies it to both the dot and line paints on
     * every frame.
     */
    private int color(){return Color.parseColor(error?"#EF4444":"#3B82F6");}

    /**
     * Forces a square using the smaller given size; if that is 0 or less, it falls back to 120 dp.
     */
    @Override protected void onMeasure(int w,int h){
        int sz=Math.min(MeasureSpec.getSize(w),MeasureSpec.getSize(h));
        if(sz<=0)sz=(int)(120*getResources().getDisplayMetrics().density);
        setMeasuredDimension(sz,sz);
    }
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){
        super.onSizeChanged(w,h,ow,oh);
        // Example for a 300 px view: pad is 39 and gap is (300-78)/2 = 111, so the columns sit at
        // 39, 150 and 261, and r is 13.5.
        float pad=Math.min(w,h)*0.13f, gap=(Math.min(w,h)-2*pad)/2f;
        r=Math.min(w,h)*0.045f;
        for(int i=0;i<9;i++){int row=i/3,col=i%3;px[i]=pad+col*gap;py[i]=pad+row*gap;}
    }
    @Override protected void onDraw(Canvas c){
        super.onDraw(c);
        int co=color(); pDot.setColor(co); pLine.setColor(co); pLine.setStrokeWidth(r*0.5f);
        if(!seq.isEmpty()){
            float lx=px[seq.get(0)], ly=py[seq.get(0)];
            for(int i=1;i<seq.size();i++){int idx=seq.get(i);c.drawLine(lx,ly,px[idx],py[idx],pLine);lx=px[idx];ly=py[idx];}
            if(fx>=0&&fy>=0) c.drawLine(lx,ly,fx,fy,pLine);
        }
        for(int i=0;i<9;i++){
            boolean sel=seq.contains(i);
            c.drawCircle(px[i],py[i],sel?r:r*0.42f, sel?pDot:pDotOff);
            // Selected dots get a white inner circle over the coloured one, which draws them as
            // rings.
            if(sel){Paint w=new Paint(Paint.ANTI_ALIAS_FLAG);w.setColor(Color.WHITE);c.drawCircle(px[i],py[i],r*0.34f,w);}
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e){
        if(!interactive) return true;
        float x=e.getX(),y=e.getY();
        switch(e.getAction()){
            // A new touch starts a fresh pattern and clears any error left from the previous
            // attempt.
            case MotionEvent.ACTION_DOWN: seq.clear(); error=false; fx=x;fy=y; hit(x,y); invalidate(); return true;
            case MotionEvent.ACTION_MOVE: fx=x;fy=y; hit(x,y); invalidate(); return true;
            // A cancelled touch drops the unfinished sequence instead of reporting it.
            case MotionEvent.ACTION_CANCEL: seq.clear(); fx=-1;fy=-1; invalidate(); return true;
            case MotionEvent.ACTION_UP:
                fx=-1;fy=-1;
                StringBuilder sb=new StringBuilder(); for(int i=0;i<seq.size();i++){if(i>0)sb.append(',');sb.append(seq.get(i));}
                String pattern=sb.toString();
                // A touch that reached no dot gives an empty string and no callback; seq is kept,
                // so the finished path stays drawn until clear or the next touch.
                invalidate(); if(listener!=null&&!pattern.isEmpty()) listener.onComplete(pattern);
                return true;
        }
        return true;
    }
    private void hit(float x,float y){
        // A touch within 1.8 radii of an unused dot selects it; each call adds at most one dot,
        // the lowest index in range, and dots crossed between two touch samples are not added.
        float t=r*1.8f;
        for(int i=0;i<9;i++){ if(seq.contains(i))continue; float dx=x-px[i],dy=y-py[i]; if(dx*dx+dy*dy<=t*t){seq.add(i);return;} }
    }
}
