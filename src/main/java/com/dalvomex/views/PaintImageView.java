/*
 * Lets the user draw freehand strokes over an ImageView and undo them one at a time. On press, the
 * touch listener records the current Paint and a new point list in two parallel lists, then adds
 * points on move and release. onDraw replays each stored stroke. Color and width changes go
 * through a Brush into a fresh Paint.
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
	
	// 路径列表
	private ArrayList<ArrayList<Point>> allpoint;
	// 路径
	private ArrayList<Point> points;
	// 画笔列表
	private ArrayList<Paint> paints;
	// 画笔
	private Paint paint;
	// 自定义画笔工具
	private Brush brush;
	
	// 绘制时的回调
	private DrawingCallback drawingCallback;

	public PaintImageView(Context context) {
		super(context);
		// 初始化一些数据
		this.setOnTouchListener(listener);
		
		final float size = ResourcesUtils.dimen("ml_hc_default_brush_size");
		brush = new Brush(size, Color.RED);
		
		paints = new ArrayList<Paint>();
		allpoint = new ArrayList<ArrayList<Point>>();
		paint = new Paint();
		
		brush.update(paint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// paints and allpoint grow and shrink together, so index i picks one stroke's paint and
		// its points.
		for (int i = 0; i < paints.size(); i++) {					// 遍历列表
			ArrayList<Point> points = allpoint.get(i);
			// Stops one short of the end because each step joins point j to j+1, so a one-point
			// stroke draws nothing; the circles round off the joints.
			for (int j = 0; j < points.size() - 1; j++) {			// 遍历路径
				canvas.drawLine(points.get(j).x, points.get(j).y, points.get(j + 1).x, points.get(j + 1).y,
						paints.get(i));									// 绘制路径
				canvas.drawCircle(points.get(j).x, points.get(j).y, paints.get(i).getStrokeWidth() / 2, paints.get(i));
	        }
			
			// Runs once per stored stroke on each redraw, not once per draw.
			if (drawingCallback != null) {
 				drawingCallback.onDrawing();
 			}
		}
	}
	
	/**
	 * 绘制时回调
	 */
	public void setOnDrawingCallback(DrawingCallback drawingCallback) {
		this.drawingCallback = drawingCallback;
	}
	
	/**
	 * 修改画笔颜色
	 */
	public void setColor(int color) {
		// A new Paint is needed because each stroke keeps the Paint current when it began, so
		// changing that object would recolor those strokes.
		paint = new Paint();
		brush.setColor(color);
		brush.update(paint);
	}
	
	/**
	 * 获取画笔颜色
	 */
	public int getColor() {
		return brush.getColor();
	}
	
	/**
	 * 设置画笔宽度
	 */
	public void setBrushSize(float size) {
		paint = new Paint();
		brush.setSize(size);
		brush.update(paint);
	}
	
	/**
	 * 获取画笔宽度
	 */
	public float getBrushSize() {
		return brush.getSize();
	}
	
	/**
	 * 撤销到上一步状态
	 */
	public void cancel() {
		// Removes the last entry from both lists to keep them aligned, and does nothing when there
		// are no strokes.
		if (paints.size() > 0) {
			allpoint.remove(allpoint.size() - 1);
			paints.remove(paints.size() - 1);
			postInvalidate();
		}
	}

	private OnTouchListener listener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Point p = new Point((int) event.getX(), (int) event.getY());	// 获取坐标
			// 判断事件的类型：
			if (event.getAction() == MotionEvent.ACTION_DOWN) {				// 按下时创建路径
				// 新建一条路径，画笔列表添加一个新画笔，路径列表添加一条新路径
				points = new ArrayList<Point>();
				points.add(p);
				paints.add(paint);
				allpoint.add(points);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {		// 移动时刷新
				points.add(p);
				postInvalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {		// 抬起时刷新
				points.add(p);
				postInvalidate();
			}
			// Returning true consumes the press, so the move and release events keep arriving.
			return true;
		}
	};
	
	public boolean isDrawed() {
		return paints.size() > 0;
	}
}
