/*
 * An ImageView that draws a movable, resizable crop frame over its bitmap and cuts out the framed
 * region. setBitmap stores the image and output size, and any draw with needDraw set calls
 * layoutCropRect to set imageRect and a starting cropRect. Every draw then dims the four areas
 * around the frame and outlines the frame and its corner handles. On ACTION_DOWN, onTouchEvent
 * decides whether the press moves the frame through moveCrop or resizes it through moveHandle and
 * the drag methods, with lastX and lastY holding the previous touch point. cropImage maps cropRect
 * back to workBitmap pixels through imageRect's scale.
 */
package com.dorsalio.app.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.util.ImageUtils;

import com.dorsalio.app.config.GlobalState;

public class Crop_Canvas extends ImageView {

    /**
     * Image as last set or rotated; rotateImage starts from it, and cropImage caps the cut against
     * its size.
     */
    private Bitmap sourceBitmap;
    /**
     * Bitmap that is shown and cut; it is the same object as sourceBitmap after setBitmap and
     * rotateImage.
     */
    private Bitmap workBitmap;

    /**
     * Bitmap bounds from 0,0. layoutCropRect copies this reference into imageRect, and cropImage
     * replaces it with the region it cut.
     */
    private RectF bitmapRect;
    /**
     * Area the frame must stay inside, in the same coordinates as cropRect.
     */
    private RectF imageRect;
    /**
     * getCropRect hands out this live object, not a copy.
     */
    private RectF cropRect;

    //draw
    private Paint borderPaint;

    private Matrix imageMatrix;

    /**
     * Touch point of the previous handled event, truncated to int, used as the origin of each
     * move's offset.
     */
    private int lastX;
    private int lastY;

    /**
     * Set on ACTION_DOWN inside the frame or on a handle; ACTION_MOVE is ignored while it is
     * false.
     */
    private boolean dragging;//是否可以拖动

    /**
     * Set once in initView and checked before a drag can start.
     */
    private boolean initialized;

    /**
     * 0 bottom-left, 1 top-left, 2 bottom-right, 3 top-right, as set by hitHandle; -1 makes
     * moveHandle return false, so a move drags the whole frame instead.
     */
    private int activeHandle = -1;//which handle is active

    /**
     * While true, the next onDraw lays out imageRect and cropRect afresh, dropping any frame the
     * user placed.
     */
    private boolean needDraw;//是否需要重绘

    //handle
    private RectF tlHandle;//left-top
    /**
     * Each handle, like tlHandle above, is a 10 by 10 square centred on a corner of cropRect and
     * is rebuilt by updateHandles.
     */
    private RectF trHandle;
    private RectF blHandle;
    private RectF brHandle;

    //alpha area
    private RectF leftArea;
    /**
     * Left and right strips span imageRect's full height; top and bottom strips only span the
     * frame's width, so the four never overlap.
     */
    private RectF rightArea;
    private RectF topArea;
    private RectF bottomArea;
    /**
     * Fill at alpha 127 of 255, about half opacity; no colour is set, so the Paint default
     * applies.
     */
    private Paint dimPaint;

    /**
     * Output size plus 80 on each axis, set by setBitmap and compared against the bitmap in
     * layoutCropRect.
     */
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Shorter side of imageRect; every drag method rejects a step that makes either side of the
     * frame larger than this.
     */
    private float maxCropSize;

    /**
     * Stroke width in pixels; strokeColor (opaque red) is the resting colour and activeColor
     * (opaque green) shows while the frame is moved.
     */
    private int strokeWidth = 3;
    private int strokeColor = 0xffff0000;
    private int activeColor = 0xff00ff00;  //activecolor

    /**
     * Both constructors run initView, so every rect and paint exists before the first draw or
     * touch.
     */
    public Crop_Canvas(Context context) {
        super(context);
        initView();
    }

    public Crop_Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * updateHandles runs while cropRect is still empty, so all handles start as squares around 0,0
     * until layoutCropRect places the frame.
     */
    public void initView() {
        initialized = true;

        tlHandle = new RectF();
        blHandle = new RectF();
        trHandle = new RectF();
        brHandle = new RectF();
        bottomArea = new RectF();
        leftArea = new RectF();
        rightArea = new RectF();
        topArea = new RectF();
        imageRect = new RectF();

        borderPaint = new Paint();
        borderPaint.setColor(strokeColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);

        cropRect = new RectF();
        updateHandles();

        bitmapRect = new RectF();

        needDraw = true;
        dimPaint = new Paint();
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setAlpha(127);
    }

    public RectF getCropRect() {
        return cropRect;
    }

    /**
     * Rotates sourceBitmap by 90 degrees, passes it through ImageUtils.scaleBitmapToWidth with
     * GlobalState.screenWidth, and shows it centred without scaling. bitmapRect takes the new size
     * and needDraw makes the next draw reset the frame over it. Nothing happens until a bitmap is
     * set.
     */
    public void rotateImage() {

        if (sourceBitmap != null) {
            Matrix matrix = new Matrix();
            // sourceBitmap is replaced by the rotated result below, so each tap turns it by 90
            // degrees more.
            matrix.setRotate(90);
            workBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            workBitmap = ImageUtils.scaleBitmapToWidth(workBitmap, GlobalState.screenWidth);
            bitmapRect = new RectF(0, 0, workBitmap.getWidth(), workBitmap.getHeight());
            setScaleType(ScaleType.CENTER);
            setImageBitmap(workBitmap);
            sourceBitmap = workBitmap;
            needDraw = true;
        }
    }

    /**
     * The ImageView draws the bitmap first so the dimming and frame land on top. The frame is laid
     * out only when needDraw is set, but the dim areas are rebuilt on every draw so they follow
     * each move.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (needDraw) {
            layoutCropRect();
            needDraw = false;
            borderPaint.setColor(strokeColor);
            updateDimAreas();
        } else {
            updateDimAreas();
        }

        canvas.save();
        canvas.drawRect(leftArea, dimPaint);
        canvas.drawRect(rightArea, dimPaint);
        canvas.drawRect(topArea, dimPaint);
        canvas.drawRect(bottomArea, dimPaint);
        canvas.drawRect(cropRect, borderPaint);
        canvas.drawRect(tlHandle, borderPaint);
        canvas.drawRect(blHandle, borderPaint);
        canvas.drawRect(trHandle, borderPaint);
        canvas.drawRect(brHandle, borderPaint);
        canvas.restore();
    }

    /**
     * 手指抬起时重绘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Colour goes back to strokeColor on each event; only a press inside the frame and each
        // moveCrop step turn it to activeColor.
        borderPaint.setColor(strokeColor);
        // The inside test runs first with a 10-pixel inner margin, so a press near the border
        // falls to the handle test, whose hit zone reaches 25 pixels from a corner.
        if (event.getAction() == MotionEvent.ACTION_DOWN && initialized == true) {
            lastX = (int) event.getX();
            lastY = (int) event.getY();

            if (isInsideCrop(lastX, lastY)) {
                dragging = true;
                borderPaint.setColor(activeColor);
                this.invalidate();
                return true;
            } else if (hitHandle((int) event.getX(), (int) event.getY())) {
                dragging = true;
                borderPaint.setColor(strokeColor);
                return true;
            }
        }

        // moveHandle returns false only when no handle is active. The frame is then moved by the
        // change since the last event, unless it already equals imageRect, in which case it stays
        // put.
        if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            if (moveHandle((int) event.getX(), (int) event.getY())) {
                return true;
            } else {
                if (cropRect.left != imageRect.left || cropRect.top != imageRect.top || cropRect.right != imageRect.right || cropRect.bottom != imageRect.bottom) {
                    int otherOffsetX = (int) event.getX() - lastX;
                    int otherOffsetY = (int) event.getY() - lastY;
                    moveCrop(otherOffsetX, otherOffsetY);
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                }
            }
        }

        // Releasing or cancelling clears the handle and the drag and redraws.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            activeHandle = -1;
            this.invalidate();
            dragging = false;
        }

        // Moves of the whole frame, releases and any unhandled event also reach ImageView's own
        // handling, whose result is returned.
        return super.onTouchEvent(event);
    }


    /**
     * Uses bitmap as both source and working image and stores output size plus 80 as the canvas
     * size. The frame is laid out by the next draw that has needDraw set; initView sets it, but
     * this method does not.
     */
    public void setBitmap(Bitmap bitmap, int outputX, int outputY) {
        sourceBitmap = bitmap;
        workBitmap = bitmap;
        bitmapRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        setImageBitmap(sourceBitmap);
        canvasWidth = outputX + 80;
        canvasHeight = outputY + 80;
    }

    /**
     * Scales the frame from imageRect to workBitmap pixels per axis. When imageRect is the full
     * bounds from setBitmap or rotateImage the scale is 1; e.g. a frame from 100,50 to 400,350
     * cuts 300 by 300 pixels at 100,50. Width and height are capped at what remains of
     * sourceBitmap past left and top. The cut region goes into bitmapRect and needDraw is set, so
     * the next draw lays a frame over that region.
     */
    public Bitmap cropImage() {
        float scaleX = workBitmap.getWidth() / (imageRect.right - imageRect.left);
        float scaleY = workBitmap.getHeight() / (imageRect.bottom - imageRect.top);

        int left = (int) ((cropRect.left - imageRect.left) * scaleX);
        int right = (int) (left + (cropRect.right - cropRect.left) * scaleX);
        int top = (int) ((cropRect.top - imageRect.top) * scaleY);
        int bottom = (int) (top + (cropRect.bottom - cropRect.top) * scaleY);
        bitmapRect = new RectF(left, top, right, bottom);
        needDraw = true;
        updateDimAreas();
        return Bitmap.createBitmap(workBitmap, left, top, Math.min(right - left, sourceBitmap.getWidth() - left), Math.min(bottom - top, sourceBitmap.getHeight() - top));
    }

    /**
     * Built only from imageRect and cropRect, so it must run after either changes; onDraw calls it
     * on every draw.
     */
    public void updateDimAreas() {
        leftArea.set(imageRect.left, imageRect.top, cropRect.left, imageRect.bottom);
        rightArea.set(cropRect.right, imageRect.top, imageRect.right, imageRect.bottom);
        topArea.set(cropRect.left, imageRect.top, cropRect.right, cropRect.top);
        bottomArea.set(cropRect.left, cropRect.bottom, cropRect.right, imageRect.bottom);
    }


    /**
     * Tests bottom-left, top-left, bottom-right, then top-right, and stores the first hit. A frame
     * can be as small as 30 pixels while each zone is 50 wide, so zones can overlap and this order
     * picks the corner. On a miss activeHandle is left as it was.
     */
    public boolean hitHandle(int x, int y) {
        if (hitTest(x, y, blHandle)) {
            activeHandle = 0;
        } else if (hitTest(x, y, tlHandle)) {
            activeHandle = 1;
        } else if (hitTest(x, y, brHandle)) {
            activeHandle = 2;
        } else if (hitTest(x, y, trHandle)) {
            activeHandle = 3;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Widens the handle by 20 on each side. x includes the edges while y excludes them; e.g. a
     * handle from 95 to 105 accepts x from 75 to 125 and y strictly between 75 and 125.
     */
    public boolean hitTest(int x, int y, RectF handle) {
        if (x >= handle.left - 20 && x <= handle.right + 20 && y > handle.top - 20 && y < handle.bottom + 20) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only points strictly inside the frame shrunk by 10 on every side count, so a frame 20 pixels
     * or less across accepts none.
     */
    public boolean isInsideCrop(float x, float y) {
        float left = getCropRect().left;
        float top = getCropRect().top;
        float right = getCropRect().right;
        float bottom = getCropRect().bottom;
        if (x > left + 10 && x < right - 10 && y > top + 10 && y < bottom - 10) {
            return true;
        }
        return false;
    }

    /**
     * Moves the active corner diagonally by the same amount on both axes: the smaller of the two
     * changes since lastX/lastY, each signed by its own direction. E.g. from 100,100 to 112,95
     * gives amount 5 and offsets +5,-5, which only bottom-left and top-right accept. Top-left and
     * bottom-right need matching signs, and a zero offset moves nothing. Returns true whenever a
     * handle is active, even if the frame is unchanged.
     */
    private boolean moveHandle(int curX, int curY) {
        int amount = Math.min(Math.abs(curX - lastX), Math.abs(curY - lastY));
        int offsetX = (curX < lastX ? -1 : 1) * amount;
        int offsetY = (curY < lastY ? -1 : 1) * amount;
        switch (activeHandle) {
            case 0: //blHandle
                if (offsetX * offsetY < 0) {
                    dragBottomLeft(offsetX, offsetY);
                }
                break;
            case 1: //tlHandle
                if (offsetX * offsetY > 0) {
                    dragTopLeft(offsetX, offsetY);
                }
                break;
            case 2: //brHandle
                if (offsetX * offsetY > 0) {
                    dragBottomRight(offsetX, offsetY);
                }
                break;
            case 3: //trHandle
                if (offsetX * offsetY < 0) {
                    dragTopRight(offsetX, offsetY);
                }
                break;
            default:
                return false;
        }

        updateHandles();
        // A step with no movement on one axis is kept for the next one instead of being dropped.
        if (amount > 0) {
            lastX = curX;
            lastY = curY;
        }

        invalidate();

        return true;
    }

    /**
     * Must follow every change to cropRect, or hit tests and drawing use the old corners.
     */
    private void updateHandles() {
        tlHandle.set(cropRect.left - 5, cropRect.top - 5, cropRect.left + 5, cropRect.top + 5);
        blHandle.set(cropRect.left - 5, cropRect.bottom - 5, cropRect.left + 5, cropRect.bottom + 5);
        trHandle.set(cropRect.right - 5, cropRect.top - 5, cropRect.right + 5, cropRect.top + 5);
        brHandle.set(cropRect.right - 5, cropRect.bottom - 5, cropRect.right + 5, cropRect.bottom + 5);
    }

    /**
     * Moves the top-left corner by x,y. A step past imageRect's left or top edge is rejected;
     * otherwise left and top are clamped so the frame stays at least 30 pixels each way.
     */
    private void dragTopLeft(int x, int y) {

        float left = cropRect.left + x;
        float right = cropRect.right;
        float top = cropRect.top + y;
        float bottom = cropRect.bottom;
        // The new size is rejected outright if either side would go past maxCropSize; the same check
        // opens each drag method.
        if (Math.abs(right - left) > maxCropSize || Math.abs(bottom - top) > maxCropSize) {
            return;
        }
        if (left > right - 30 || left < imageRect.left || top > bottom - 30 || top < imageRect.top) {
            if (left < imageRect.left || top < imageRect.top) {
                return;
            }
            if (left > right - 30) {
                left = right - 30;
            }
            if (top > bottom - 30) {
                top = bottom - 30;
            }
            cropRect.set(left, top, right, bottom);
        } else {
            cropRect.set(left, top, right, bottom);
        }
    }


    /**
     * Moves the crop by the given offset; when it would leave the image it is pushed flush against
     * that edge instead, keeping its size, and still moves along the other axis.
     */
    public void moveCrop(int x, int y) {
        //Check for bounds when moving
        if (cropRect.left + x < imageRect.left || cropRect.right + x > imageRect.right || cropRect.top + y < imageRect.top || cropRect.bottom + y > imageRect.bottom) {
            if (cropRect.left + x < imageRect.left) {
                //left bound
                cropRect.set(imageRect.left, cropRect.top, imageRect.left + cropRect.right - cropRect.left, cropRect.bottom);
            }
            if (cropRect.right + x > imageRect.right) {
                //right bound
                cropRect.set(cropRect.left + imageRect.right - cropRect.right, cropRect.top, imageRect.right, cropRect.bottom);
            }
            if (cropRect.top + y < imageRect.top) {
                //top bound
                cropRect.set(cropRect.left, imageRect.top, cropRect.right, imageRect.top + cropRect.bottom - cropRect.top);
            }
            if (cropRect.bottom + y > imageRect.bottom) {
                //bottom bound
                cropRect.set(cropRect.left, cropRect.top + imageRect.bottom - cropRect.bottom, cropRect.right, imageRect.bottom);
            }
            if (cropRect.left + x >= imageRect.left && cropRect.right + x <= imageRect.right) {
                cropRect.set(cropRect.left + x, cropRect.top, cropRect.right + x, cropRect.bottom);
            }
            if (cropRect.top + y >= imageRect.top && cropRect.bottom + y <= imageRect.bottom) {
                cropRect.set(cropRect.left, cropRect.top + y, cropRect.right, cropRect.bottom + y);
            }
        } else {
            cropRect.set(cropRect.left + x, cropRect.top + y, cropRect.right + x, cropRect.bottom + y);
        }
        updateHandles();
        borderPaint.setColor(activeColor);
        invalidate();
    }

    /**
     * Moves the bottom-left corner. Outside the limits, the step is either rejected at imageRect's
     * left or bottom edge or clamped to the 30-pixel minimum, with the clamp measured from the
     * current frame. Inside them, the corner moves as given.
     */
    private void dragBottomLeft(int x, int y) {
        float left = cropRect.left + x;
        float right = cropRect.right;
        float top = cropRect.top;
        float bottom = cropRect.bottom + y;

        if (Math.abs(right - left) > maxCropSize || Math.abs(bottom - top) > maxCropSize) {
            return;
        }
        if (left > right - 30 || left < imageRect.left || bottom > imageRect.bottom || bottom < top + 30) {
            if (left + x < imageRect.left || bottom + y > imageRect.bottom) {
                return;
            }
            float lft_drag = cropRect.left + x;
            float btm_drag = cropRect.bottom + y;

            if (lft_drag > cropRect.right - 30) {
                lft_drag = cropRect.right - 30;
            }
            if (btm_drag < cropRect.top + 30) {
                btm_drag = cropRect.top + 30;
            }
            cropRect.set(lft_drag, top, right, btm_drag);
            return;
        }

        cropRect.set(left, top, right, bottom);
    }

    /**
     * Moves the bottom-right corner. A step past imageRect's right or bottom edge is rejected;
     * otherwise right and bottom are raised to keep the frame at least 30 pixels each way.
     */
    private void dragBottomRight(int x, int y) {
        float left = cropRect.left;
        float right = cropRect.right + x;
        float top = cropRect.top;

        float bottom = cropRect.bottom + y;

        if (Math.abs(right - left) > maxCropSize || Math.abs(bottom - top) > maxCropSize) {
            return;
        }

        if (right > imageRect.right || right < left + 30 || bottom > imageRect.bottom || bottom < top + 30) {
            if (right > imageRect.right) {
                return;
            }
            if (bottom > imageRect.bottom) {
                return;
            }
            if (right < left + 30) {
                right = left + 30;
            }
            if (bottom < top + 30) {
                bottom = top + 30;
            }
            cropRect.set(left, top, right, bottom);
        } else {
            cropRect.set(left, top, right, bottom);
        }
    }

    /**
     * Moves the top-right corner. A step past imageRect's right or top edge is rejected; otherwise
     * right and top are clamped to the 30-pixel minimum.
     */
    private void dragTopRight(int x, int y) {
        float left = cropRect.left;
        float right = cropRect.right + x;
        float top = cropRect.top + y;

        float bottom = cropRect.bottom;
        if (Math.abs(right - left) > maxCropSize || Math.abs(bottom - top) > maxCropSize) {
            return;
        }
        if (right > imageRect.right || right < left + 30 || top > bottom - 30 || top < imageRect.top) {
            if (right > imageRect.right || top < imageRect.top) {
                return;
            }
            if (right < left + 30) {
                right = left + 30;
            }
            if (top > bottom - 30) {
                top = bottom - 30;
            }
            cropRect.set(left, top, right, bottom);
        } else {
            cropRect.set(left, top, right, bottom);
        }
    }

    /**
     * Returns without changing anything while no bitmap is set. Otherwise imageRect becomes
     * bitmapRect and maxCropSize its shorter side, so no later drag can grow the frame past it.
     */
    public void layoutCropRect() {
        imageMatrix = this.getImageMatrix();

        if (imageMatrix == null || workBitmap == null) {
            return;
        }

        imageRect = bitmapRect;

        maxCropSize = Math.min(imageRect.right - imageRect.left, imageRect.bottom - imageRect.top);

        // When the bitmap fits in the canvas the crop starts at the canvas size cut down to maxCropSize,
        // at the top-left; otherwise it starts as a square, its side the bitmap's shorter side,
        // centred on the longer axis.
        if (workBitmap.getWidth() <= canvasWidth && workBitmap.getHeight() <= canvasHeight) {
            cropRect = new RectF(0, 0, Math.min(canvasWidth, maxCropSize), Math.min(canvasHeight, maxCropSize));
        } else {
            // size is half the shorter side, so the square is 2*size across; e.g. a 1080 by 720
            // bitmap gives size 360 and a frame from x 180 to 900 over the full height.
            int size = Math.min(workBitmap.getWidth(), workBitmap.getHeight()) >> 1;
            if (workBitmap.getWidth() >= workBitmap.getHeight()) {
                cropRect = new RectF(imageRect.right / 2 - size, imageRect.top, imageRect.right / 2 + size, imageRect.bottom);
            } else {
                cropRect = new RectF(imageRect.left, imageRect.bottom / 2 - size, imageRect.right, imageRect.bottom / 2 + size);
            }
        }
        // The handles must follow the new frame before the calling draw paints them.
        updateHandles();
    }


}
