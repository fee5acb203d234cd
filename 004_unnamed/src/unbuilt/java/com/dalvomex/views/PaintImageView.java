/*
 * Image view that the user draws freehand strokes on. Each touch-down starts a stroke and appends
 * it to strokes along with the current paint in strokePaints, so the two lists share indexes. Move
 * and up events add points and schedule a redraw. onDraw paints the image, then every stroke, and
 * cancel pops the newest stroke from both lists.
 */
package com.dalvomex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvomex.utils.ResourcesUtils;

import java.util.ArrayList;

public class PaintImageView extends ImageView {
  public interface DrawingCallback {
    public void onDrawing();
  }

  private Brush brush;
  private Paint paint;
  private ArrayList<Point> currentStroke;
  private ArrayList<Paint> strokePaints;
  private ArrayList<ArrayList<Point>> strokes;
  private DrawingCallback drawingCallback;
  private OnTouchListener touchListener = new OnTouchListener() {
    public boolean onTouch(View v, MotionEvent mv) {
      Point touch = new Point((int) mv.getX(), (int) mv.getY());
      if (mv.getAction() == MotionEvent.ACTION_DOWN) {
        currentStroke = new ArrayList<Point>();
        currentStroke.add(touch);
        // Every stroke started until the next setColor or setBrushSize shares this same Paint
        // object.
        strokePaints.add(paint);
        strokes.add(currentStroke);
      } else if (mv.getAction() == MotionEvent.ACTION_MOVE) {
        currentStroke.add(touch);
        postInvalidate();
      } else if (mv.getAction() == MotionEvent.ACTION_UP) {
        currentStroke.add(touch);
        postInvalidate();
      }
      // Returning true consumes the gesture, so the later move and up events keep arriving here.
      return true;
    }
  };


  public PaintImageView(Context context) {
    super(context);
    super.setOnTouchListener(touchListener);
    float defaultBrushSize = ResourcesUtils.dimen("ml_hc_default_brush_size");
    brush = new Brush(defaultBrushSize, Color.RED);
    strokePaints = new ArrayList<Paint>();
    strokes = new ArrayList<ArrayList<Point>>();
    paint = new Paint();
    brush.update(paint);
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (int i = 0; i < strokePaints.size(); i++) {
      ArrayList<Point> path = strokes.get(i);
      // Each point except the last gets a segment to the next point plus a circle of half the
      // stroke width. Three points give two segments, with circles at the first two points. A
      // stroke with only its touch-down point draws nothing.
      for (int j = 0; j < path.size() - 1; j++) {
        canvas.drawLine(path.get(j).x, path.get(j).y, path.get(j + 1).x, path.get(j + 1).y, strokePaints.get(i)); // 划线
        float cx = path.get(j).x;
        float cy = path.get(j).y;
        float radius = strokePaints.get(i).getStrokeWidth() / 2;
        canvas.drawCircle(cx, cy, radius, strokePaints.get(i)); // 画圆
      }
      // This runs once per stroke drawn, and not at all when there are no strokes.
      if (drawingCallback != null) {
        drawingCallback.onDrawing();
      }
    }
  }


  public void setOnDrawingCallback(DrawingCallback drawingCallback) {
    this.drawingCallback = drawingCallback;
  }

  public void setColor(int color) {
    // A fresh Paint keeps the new color off strokes that still hold the previous Paint.
    paint = new Paint();
    brush.setColor(color);
    brush.update(paint);
  }

  public int getColor() {
    return brush.getColor();
  }

  public void setBrushSize(float size) {
    // As in setColor, a new Paint leaves the width of earlier strokes unchanged.
    paint = new Paint();
    brush.setSize(size);
    brush.update(paint);
  }

  public float getBrushSize() {
    return brush.getSize();
  }

  /**
   * Does nothing when there are no strokes; otherwise it removes the last index from both lists so
   * they stay paired.
   */
  public void cancel() {
    if (strokePaints.size() > 0) {
      strokes.remove(strokes.size() - 1);
      strokePaints.remove(strokePaints.size() - 1);
      postInvalidate();
    }
  }

  public boolean isDrawed() {
    return strokePaints.size() > 0;
  }
}
