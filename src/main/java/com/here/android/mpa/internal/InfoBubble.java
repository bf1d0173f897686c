/*
 * Draws a speech-bubble outline around a content view and keeps it pinned to a geographic
 * coordinate on a map. refresh projects the coordinate to a screen anchor and sizes the bubble
 * from the content view plus padding, border and arrow. chooseLayout then picks one of four
 * placement modes and sets bubbleRect, and updatePath turns that into the body rectangle
 * bubbleBounds and a Path whose arrow points at the anchor; finally this view and the content view
 * are laid out on the body. Some modes pan the map at most once to bring the bubble into view,
 * hiding it meanwhile. Map callbacks drive the cycle: onMapStateChanged hides both views,
 * onTransformEnd shows them, counts the transition in stateCounter and refreshes, and
 * onAnimationRequested refreshes while visible.
 */
package com.here.android.mpa.internal;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;

/**
 * Implements MapEventListener so that the map's transform, state and animation callbacks below can
 * hide, show and re-lay out the bubble.
 */
public class InfoBubble extends View implements MapEventListener {
    /**
     * The placement modes chooseLayout stores in placementMode; updatePath builds the outline for
     * each.
     */
    private static final int LAYOUT_MODE_CENTERED = 0;
    private static final int LAYOUT_MODE_SHIFTED_X = 1;
    private static final int LAYOUT_MODE_CLAMPED = 2;
    private static final int LAYOUT_MODE_UNCLAMPED = 3;

    /**
     * Vertical room added under the body for the arrow, so a bubble is ARROW_HEIGHT taller than
     * its body; the offset code also keeps this gap between body and anchor, and buildFallbackPath
     * uses it as the margin inside which no arrow is drawn.
     */
    private static final int ARROW_HEIGHT = 15;

    /**
     * Width of the arrow's base, and also the side of the square boxes computeCorners uses for the
     * corner arcs, so corners have a radius of half this value.
     */
    private static final int ARROW_WIDTH = 20;

    private ShapeDrawable bubbleShape;
    private int borderColor;
    private int fillColor;
    private int borderWidth;

    /**
     * Screen position of geoAnchor, reprojected in refresh and again in updatePath; the placement
     * and arrow tests add offsetPoint to it.
     */
    private Point anchorPoint;

    /**
     * Extra pixel offset added to anchorPoint wherever the tip position is computed; it starts at
     * (0, 0).
     */
    private Point offsetPoint;
    /**
     * Gap between the border and the content view on each side, in pixels.
     */
    private int padding;
    private GeoCoordinate geoAnchor;
    /**
     * Both rectangles are read from the map on the first chooseLayout call and then kept;
     * visibleBounds drives the clamped and unclamped layouts, and mapBounds the fallback
     * placement.
     */
    private Rect visibleBounds;
    private Rect mapBounds;
    /**
     * Outer box from the layout step, arrow included; updatePath derives bubbleBounds from its
     * top-left corner, except in unclamped mode, where it spans the whole viewport and the body
     * position comes from computeOffset.
     */
    private RectF bubbleRect;
    private MapViewImpl2 map;
    /**
     * When true and visibleBounds is empty, chooseLayout uses the shifting layout instead of the
     * centred one; with a non-empty visibleBounds it allows the clamped mode.
     */
    private boolean preferInverted;
    /**
     * Set by computeOffset when the body is too wide or too tall for visibleBounds and was centred
     * in it; buildPath then skips its directional arrows.
     */
    private boolean clampedX;
    private boolean clampedY;
    /**
     * Content size read from contentView on each refresh; a view not yet laid out gives 0 and a
     * bubble of only padding and border.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Where the content view sits, inset by padding plus border from the body's top-left corner;
     * onDraw treats null or zero width as not yet laid out.
     */
    private RectF contentRect;

    /**
     * Body of the bubble without the arrow, in the same coordinates as the anchor; it sets this
     * view's bounds and the touch area in containsTouch.
     */
    private RectF bubbleBounds;
    /**
     * Raised once per onTransformEnd and from 2 to 3 in onAnimationRequested; chooseLayout allows
     * clamped mode only below 3, and buildPath pans only at 0.
     */
    private int stateCounter;
    private int placementMode;
    private Path bubblePath;
    private boolean drawBorder;
    /**
     * Pans issued so far; every pan site requires 0 and nothing resets it, so a bubble pans the
     * map at most once.
     */
    private int shiftCount;
    private View contentView;

    /**
     * Corner arc boxes, rebuilt from bubbleBounds by computeCorners before each outline is traced.
     */
    private RectF bottomLeftArc;
    private RectF topLeftArc;
    private RectF topRightArc;
    private RectF bottomRightArc;

    /**
     * map stays null until setAnchor, and refresh, the layout steps and the map callbacks all read
     * it, so setAnchor has to come before the bubble is refreshed or drawn.
     */
    protected InfoBubble(View contentView) {
        super(ApplicationHolder.getAppContext());
        this.shiftCount = 0;
        this.stateCounter = 0;
        // updateShape gives bubbleShape the outline, and onDraw draws it.
        this.drawBorder = true;
        this.bubbleShape = new ShapeDrawable();
        this.padding = 8;
        this.geoAnchor = new GeoCoordinate(0.0D, 0.0D);
        this.anchorPoint = new Point(0, 0);
        this.offsetPoint = new Point(0, 0);
        this.fillColor = Color.WHITE;
        this.borderColor = Color.BLACK;
        this.borderWidth = 1;
        this.bubbleRect = new RectF();
        this.bubblePath = new Path();
        this.contentView = contentView;
    }

    /**
     * Only stores the map and coordinate; nothing is projected or laid out until the next refresh.
     */
    void setAnchor(MapViewImpl2 map, GeoCoordinate geoAnchor) {
        this.map = map;
        this.geoAnchor = geoAnchor;
    }

    /**
     * Centres the bubble over the anchor with its bottom edge at the anchor, where the arrow tip
     * goes. Example: anchor (200, 300), bubbleW 118 and bubbleH 83 give the box 141..259 by
     * 217..300.
     */
    private void layoutCentered(float bubbleW, float bubbleH) {
        float pointx = (anchorPoint.x + offsetPoint.x - bubbleW / 2.f);
        float pointy = (anchorPoint.y + offsetPoint.y - bubbleH);
        bubbleRect = new RectF(pointx, pointy,
                               pointx + bubbleW,
                               pointy + bubbleH);
    }

    /**
     * Same placement as layoutCentered, but also works out how far the box sticks out past the
     * top, left or right of the viewport and pans the map by that amount once.
     */
    private void layoutShiftedX(float bubbleW, float bubbleH) {
        int shift_x = 0;
        int shift_y = 0;
        // A box whose top would be at or above the viewport's top edge yields a negative vertical
        // shift. Example: anchor y 50 with bubbleH 83 gives a top of -33, so shift_y is -33.
        if ((anchorPoint.y + offsetPoint.y - bubbleH) <= 0.f) {
            shift_y = (int) (anchorPoint.y + offsetPoint.y - bubbleH);
        }
        float pointy = (anchorPoint.y + offsetPoint.y - bubbleH);

        // Horizontal overflow is measured past the left edge (negative) or past the viewport width
        // (positive). Example: width 480, anchor x 450 and bubbleW 118 give a right edge of 509
        // and shift_x 29.
        if ((anchorPoint.x + offsetPoint.x - bubbleW / 2.f) < 0.f) {
            // Case layoutRect left of map.
            shift_x = (int) (anchorPoint.x + offsetPoint.x - bubbleW / 2.);
        } else if ((anchorPoint.x + offsetPoint.x + bubbleW / 2.) > map.getViewportRect().width()) {
            // Case layoutRect right of map.
            shift_x = (int) (anchorPoint.x + offsetPoint.x +  bubbleW / 2. - map.getViewportRect().width());
        }
        // The int cast drops the fractional half-pixel that an odd bubble width leaves.
        float pointx = (int) (anchorPoint.x + offsetPoint.x - bubbleW / 2.);
        // The pan runs at most once, while shiftCount is 0. The view stays hidden until
        // onTransformEnd shows it again, and onAnimationRequested ignores events in the meantime.
        if ((shift_x != 0 || shift_y != 0) && shiftCount == 0) {
            setVisibility(View.INVISIBLE);
            map.getMapModel().panByPixels(shift_x, shift_y, Map.Animation.LINEAR);
            shiftCount++;
        }
        bubbleRect = new RectF(pointx, pointy,
                               pointx + bubbleW,
                               pointy + bubbleH);
    }

    /**
     * Clamped-mode placement measured against visibleBounds: oversize boxes are centred on it,
     * boxes that stick out past an edge set a pan amount, and when no positive pan results it
     * switches the bubble to full-map mode.
     */
    private void layoutShiftedXY(float bubbleW, float bubbleH) {
        int shift_x = 0;
        int shift_y = 0;

        float pointy = 0;
        // Integer arithmetic. Example: content height 500, padding 8 and border 1 give 518; a
        // visible height of 400 makes pointy and shift_y -59.
        if ((contentHeight + 2 * padding + 2 * borderWidth) > visibleBounds.height() &&
                (!GeoMath.isEmptyRect(visibleBounds))) {
            // Case layoutRect larger than window - recenter.
            pointy = -(contentHeight + 2 * padding + 2 * borderWidth - visibleBounds.height()) / 2;
            shift_y = (int)pointy;
        } else if (visibleBounds.contains(anchorPoint.x, anchorPoint.y) &&
                 (anchorPoint.y + offsetPoint.y - bubbleH) < 0.f) {
            // Case layoutRect top of visible region.
            shift_y = -(int) (bubbleH + ARROW_HEIGHT -
                    Math.abs(visibleBounds.top - anchorPoint.y - offsetPoint.y));
            // Anchor visible but the box would rise above 0: the box is pinned to the visible top.
            // Example: visible top 0, anchor y 50 and bubbleH 83 give shift_y -(83 + 15 - 50) =
            // -48.
            pointy = visibleBounds.top;
        } else {
            pointy = (anchorPoint.y + offsetPoint.y - bubbleH);
        }

        float pointx = 0;
        // Same centring for width. The left and right tests below add visibleBounds.left to the
        // anchor x and compare the result with 0 and with the visible width.
        if ((contentWidth + 2 * padding + 2 * borderWidth) > visibleBounds.width() &&
                (!GeoMath.isEmptyRect(visibleBounds))) {
            // Case layoutRect wider than visible region.
            pointx = -(contentWidth + 2 * padding + 2 * borderWidth - visibleBounds.width()) / 2;
            shift_x = (int)pointx;
        } else if ((visibleBounds.left + anchorPoint.x + offsetPoint.x - bubbleW / 2.) < 0.) {
            // Case layoutRect left of visible region.
            shift_x = (int) (visibleBounds.left + anchorPoint.x + offsetPoint.x -
                    bubbleW / 2.);
            pointx = (float) (anchorPoint.x + offsetPoint.x - bubbleW / 2.);
        } else if ((visibleBounds.left + anchorPoint.x + offsetPoint.x + bubbleW / 2.) >
                visibleBounds.width()) {
            // Case layoutRect right of visible region.
            shift_x = (int) (visibleBounds.left + anchorPoint.x + offsetPoint.x +
                    bubbleW / 2. - visibleBounds.width());
            pointx = (int) (anchorPoint.x + offsetPoint.x - bubbleW / 2.);
        } else {
            // Default mapping.
            pointx = (int) (anchorPoint.x + offsetPoint.x - bubbleW / 2.);
        }
        bubbleRect = new RectF(pointx, pointy,
                pointx + bubbleW,
                pointy + bubbleH);
        // Only a positive shift on either axis starts a pan; zero and the negative shifts from the
        // oversize and top cases take the else branch instead.
        if ((shift_x > 0 || shift_y > 0) && shiftCount == 0) {
            setVisibility(View.INVISIBLE);
            map.getMapModel().panByPixels(shift_x, shift_y, Map.Animation.LINEAR);
            shiftCount++;
        } else {
            // With no pan to make, this falls back to full-map mode. stateCounter is only ever
            // incremented or set to 3, so from here on chooseLayout never picks the clamped mode
            // again. LAYOUT_MODE_UNCLAMPED also routes the following updatePath call through
            // buildPath.
            stateCounter = 3;
            placementMode = LAYOUT_MODE_UNCLAMPED;
            bubbleRect = new RectF(0,0, map.getViewportRect().width(), map.getViewportRect().height());
            invalidate();
        }
    }

    /**
     * Sets bubbleRect to the whole viewport and redraws; the body's real position is worked out
     * later by buildPath through computeOffset. Without a viewport rectangle the previous
     * bubbleRect stays.
     */
    private void layoutFullMap() {
        if (map.getViewportRect() != null) {
            bubbleRect = new RectF(0,0, map.getViewportRect().width(), map.getViewportRect().height());
            invalidate();
        }
    }

    /**
     * Runs the whole layout cycle; it does nothing while the projection is missing or invalid or
     * the anchor does not project, so the previous layout stays in place.
     */
    public void refresh() {
        MapViewport projection = map.getMapController().getProjection();
        if (projection == null || !projection.isValid()) {
            return;
        }
        contentWidth = contentView.getWidth();
        contentHeight = contentView.getHeight();

        // The bubble height includes the arrow. Example: content 100 x 50, padding 8 and border 1
        // give bubbleW 118 and bubbleH 83.
        float bubbleH = ARROW_HEIGHT + 2 * padding + contentHeight+ 2 * borderWidth;
        float bubbleW = 2 * padding + contentWidth + 2 * borderWidth;
        anchorPoint = projection.getScreenPoint(geoAnchor);
        // anchor point not on screen
        if (anchorPoint == null) {
            return;
        }


        // chooseLayout has to run before updateShape, since updatePath branches on the
        // placementMode and bubbleRect it leaves behind.
        chooseLayout(bubbleW, bubbleH);
        updateShape();

        // bubbleBounds is still null if no outline has been built yet, for example when updatePath
        // returned early.
        if (bubbleBounds != null) {
            // Example: body top-left (141, 217), padding 8, border 1 and content 100 x 50 place
            // the content at 150..250 by 226..276.
            contentRect = new RectF(
                    bubbleBounds.left + padding + borderWidth,
                    bubbleBounds.top + padding + borderWidth,
                    bubbleBounds.left + padding + borderWidth + contentWidth,
                    bubbleBounds.top + padding + borderWidth + contentHeight);
            // This view takes the body's bounds, which the translate in onDraw relies on.
            layout((int) bubbleBounds.left,
                    (int) bubbleBounds.top,
                    (int) bubbleBounds.right,
                    (int) bubbleBounds.bottom);

            contentView.layout((int) contentRect.left, (int) contentRect.top, (int) contentRect.right, (int) contentRect.bottom);
            // Raises the content view to the top of its parent's drawing order.
            contentView.bringToFront();
        }
    }

    /**
     * Picks the placement mode from visibleBounds, preferInverted and stateCounter, then runs the
     * matching layout method to fill bubbleRect.
     */
    private void chooseLayout(float bubbleW, float bubbleH) {
        if (visibleBounds == null) {
            visibleBounds = map.getLayoutRect();
        }
        if (mapBounds == null) {
            mapBounds = map.getClipRect();
        }
        // Empty visibleBounds gives centred, or shifting when preferInverted. Otherwise clamped
        // needs the anchor inside visibleBounds, preferInverted and stateCounter below 3; anything
        // else is the unclamped, full-map mode.
        if (GeoMath.isEmptyRect(visibleBounds) && !preferInverted) {
            placementMode = LAYOUT_MODE_CENTERED;
        } else if (GeoMath.isEmptyRect(visibleBounds) && preferInverted) {
            placementMode = LAYOUT_MODE_SHIFTED_X;
        } else if (visibleBounds.contains(anchorPoint.x + offsetPoint.x, anchorPoint.y + offsetPoint.y) &&
                preferInverted && stateCounter < 3) {
            placementMode = LAYOUT_MODE_CLAMPED;
        } else {
            placementMode = LAYOUT_MODE_UNCLAMPED;
        }
        if (placementMode == LAYOUT_MODE_CENTERED) {
            layoutCentered(bubbleW, bubbleH);
        } else if (placementMode == LAYOUT_MODE_SHIFTED_X) {
            layoutShiftedX(bubbleW, bubbleH);
        } else if (placementMode == LAYOUT_MODE_CLAMPED) {
            layoutShiftedXY(bubbleW, bubbleH);
        } else if (placementMode == LAYOUT_MODE_UNCLAMPED) {
            layoutFullMap();
        }
    }

    /**
     * Rebuilds bubblePath first, then installs a Shape that strokes the border and fills the
     * inside with the same path.
     */
    private void updateShape() {
        updatePath();
        if (drawBorder) {
            // The Shape reads the bubblePath field when it draws, so it paints whatever path
            // updatePath set last.
            bubbleShape.setShape(new Shape() {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    paint.setColor(borderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(borderWidth);
                    canvas.drawPath(bubblePath, paint);

                    // The fill comes after the stroke, so it covers the inner half of the border
                    // line.
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(bubblePath, paint);
                }
            });
        }
    }

    /**
     * Re-applies the layout from the last refresh on every draw and paints the outline; until a
     * refresh has produced a content rectangle with width, it calls refresh instead and paints
     * nothing on that pass.
     */
    protected void onDraw(Canvas canvas) {
        canvas.save();

        if (contentRect != null && contentRect.right > contentRect.left) {
            layout((int) bubbleBounds.left,
                    (int) bubbleBounds.top,
                    (int) bubbleBounds.right,
                    (int) bubbleBounds.bottom);
            contentView.layout((int) contentRect.left, (int) contentRect.top, (int) contentRect.right, (int) contentRect.bottom);
            contentView.bringToFront();
            if (drawBorder) {
                // The outline is built in map coordinates, and this view starts at the body's
                // top-left corner.
                canvas.translate(-getLeft(), -getTop());
                bubbleShape.draw(canvas);
            }
        }  else {
            refresh();
        }
        canvas.restore();
    }

    /**
     * Each box is an ARROW_WIDTH square in one corner of the body. Example: a body at left 141,
     * top 217 gives topLeftArc 141..161 by 217..237.
     */
    private void computeCorners() {
        bottomLeftArc = new RectF(bubbleBounds.left, bubbleBounds.bottom - ARROW_WIDTH, bubbleBounds.left + ARROW_WIDTH,bubbleBounds.bottom );
        topLeftArc = new RectF(bubbleBounds.left, bubbleBounds.top, bubbleBounds.left + ARROW_WIDTH, bubbleBounds.top + ARROW_WIDTH);
        topRightArc = new RectF(bubbleBounds.right - ARROW_WIDTH, bubbleBounds.top, bubbleBounds.right, bubbleBounds.top + ARROW_WIDTH);
        bottomRightArc = new RectF(bubbleBounds.right - ARROW_WIDTH, bubbleBounds.bottom - ARROW_WIDTH, bubbleBounds.right, bubbleBounds.bottom);
    }

    /**
     * Arrow from the bottom edge down to the anchor; arrow_x is the right end of its base, kept
     * between left + padding + ARROW_WIDTH and right - padding. Example: body 100..218 with
     * padding 8 limits it to 128..210, and an anchor x of 150 gives 160.
     */
    private void buildArrowDownPath() {
        float borderDelta = borderWidth / 2.f;
        float arrow_x = Math.max(
                Math.min((anchorPoint.x + offsetPoint.x + ARROW_WIDTH / 2.f),
                        (bubbleBounds.right - padding)),
                (bubbleBounds.left + padding + ARROW_WIDTH));
        bubblePath.moveTo(arrow_x, bubbleBounds.top);
        // The tip sits at the anchor, raised by half the border width; the outline runs from there
        // to the base's left end, round the body, back to arrow_x and closes on the tip.
        bubblePath.moveTo(anchorPoint.x + offsetPoint.x, anchorPoint.y + offsetPoint.y - borderDelta);
        bubblePath.lineTo(arrow_x - ARROW_WIDTH, bubbleBounds.bottom);
        appendRoundedRectPath();
        bubblePath.lineTo(arrow_x, bubbleBounds.bottom);
        bubblePath.close();
    }

    /**
     * Traces the body clockwise on screen from the bottom edge through the bottom-left, top-left,
     * top-right and bottom-right corners, ending on the bottom edge beside the bottom-right
     * corner, so the caller's next lineTo runs along the bottom edge.
     */
    private void appendRoundedRectPath() {
        computeCorners();
        bubblePath.lineTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.bottom);
        bubblePath.arcTo(bottomLeftArc, 90.f, 90.f);//bl
        bubblePath.lineTo(bubbleBounds.left, bubbleBounds.top + ARROW_WIDTH);
        bubblePath.arcTo(topLeftArc, 180.f, 90.f);//tl
        bubblePath.lineTo(bubbleBounds.right - ARROW_WIDTH, bubbleBounds.top);
        bubblePath.arcTo(topRightArc, 270.f, 90.f);//tr
        bubblePath.lineTo(bubbleBounds.right, bubbleBounds.bottom - ARROW_WIDTH);
        bubblePath.arcTo(bottomRightArc, 0.f, 90.f);//br
    }

    /**
     * Arrow out of the left edge; arrow_y is the lower end of its base, kept between top + padding
     * + ARROW_WIDTH and bottom - padding.
     */
    private void buildArrowLeftPath() {
        float borderDelta = borderWidth / 2.f;
        float arrow_y = Math.max(
                Math.min(
                        (anchorPoint.y + offsetPoint.y + ARROW_WIDTH / 2.f),
                        bubbleBounds.bottom - padding
                ),
                bubbleBounds.top + padding + ARROW_WIDTH
        );
        bubblePath.moveTo(bubbleBounds.left, arrow_y);
        bubblePath.moveTo(anchorPoint.x + offsetPoint.x, anchorPoint.y + offsetPoint.y + borderDelta);
        // From the tip to the base's upper end on the left edge, then round the body from the
        // top-left corner, and back up the left edge to arrow_y.
        bubblePath.lineTo(bubbleBounds.left, arrow_y - ARROW_WIDTH);
        appendRoundedRectPathReversed();
        bubblePath.lineTo(bubbleBounds.left, arrow_y);
        bubblePath.close();
    }

    /**
     * Traces the body clockwise starting up the left edge: top-left, top-right, bottom-right,
     * bottom-left, ending on the left edge just above the bottom-left corner.
     */
    private void appendRoundedRectPathReversed() {
        computeCorners();
        bubblePath.lineTo(bubbleBounds.left, bubbleBounds.top + ARROW_WIDTH);
        bubblePath.arcTo(topLeftArc, 180.f, 90.f);
        bubblePath.lineTo(bubbleBounds.right - ARROW_WIDTH, bubbleBounds.top);
        bubblePath.arcTo(topRightArc, 270.f, 90.f);
        bubblePath.lineTo(bubbleBounds.right, bubbleBounds.bottom - ARROW_WIDTH);
        bubblePath.arcTo(bottomRightArc, 0.f, 90.f);
        bubblePath.lineTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.bottom);
        bubblePath.arcTo(bottomLeftArc, 90.f, 90.f);
    }

    /**
     * Arrow out of the right edge; arrow_y is the upper end of its base, kept between top +
     * padding and bottom - padding - ARROW_WIDTH. The outline runs from the tip to the base's
     * lower end, round the body, and back down the right edge to arrow_y.
     */
    private void buildArrowRightPath() {
        float borderDelta = borderWidth / 2.f;
        float arrow_y = Math.min(
                Math.max(
                        (anchorPoint.y + offsetPoint.y - ARROW_WIDTH / 2.f),
                        bubbleBounds.top + padding
                ),
                bubbleBounds.bottom - padding - ARROW_WIDTH
        );
        bubblePath.moveTo(anchorPoint.x + offsetPoint.x, anchorPoint.y + offsetPoint.y + borderDelta);
        bubblePath.lineTo(bubbleBounds.right, arrow_y + ARROW_WIDTH);
        appendRoundedRectPathFromRight();
        bubblePath.lineTo(bubbleBounds.right, arrow_y);
        bubblePath.close();
    }

    /**
     * Traces the body clockwise starting down the right edge and ending on the right edge just
     * below the top-right corner.
     */
    private void appendRoundedRectPathFromRight() {
        computeCorners();
        bubblePath.lineTo(bubbleBounds.right, bubbleBounds.bottom - ARROW_WIDTH);
        bubblePath.arcTo(bottomRightArc, 0.f, 90.f);
        bubblePath.lineTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.bottom);
        bubblePath.arcTo(bottomLeftArc, 90.f, 90.f);
        bubblePath.lineTo(bubbleBounds.left, bubbleBounds.top + ARROW_WIDTH);
        bubblePath.arcTo(topLeftArc, 180.f, 90.f);
        bubblePath.lineTo(bubbleBounds.right - ARROW_WIDTH, bubbleBounds.top);
        bubblePath.arcTo(topRightArc, 270.f, 90.f);
    }

    /**
     * Arrow out of the top edge; arrow_x is the left end of its base, kept between left + padding
     * and right - padding - ARROW_WIDTH. The int cast below drops any fraction from the base's
     * right end.
     */
    private void buildArrowUpPath() {
        float borderDelta = borderWidth / 2.f;
        float arrow_x = Math.min(
                Math.max(
                        (anchorPoint.x + offsetPoint.x - (ARROW_WIDTH / 2.f)),
                        bubbleBounds.left + padding
                ),
                bubbleBounds.right - padding - ARROW_WIDTH
        );
        bubblePath.moveTo(arrow_x, bubbleBounds.top);
        bubblePath.moveTo(anchorPoint.x + offsetPoint.x, anchorPoint.y + offsetPoint.y + borderDelta);
        bubblePath.lineTo((int)(arrow_x + (double) ARROW_WIDTH), bubbleBounds.top);
        appendRoundedRectPathFromTop();
        bubblePath.lineTo(arrow_x, bubbleBounds.top);
        bubblePath.close();
    }

    /**
     * Traces the body clockwise starting along the top edge toward the top-right corner and ending
     * on the top edge just right of the top-left corner.
     */
    private void appendRoundedRectPathFromTop() {
        computeCorners();
        bubblePath.lineTo(bubbleBounds.right - ARROW_WIDTH, bubbleBounds.top);
        bubblePath.arcTo(topRightArc, 270.f, 90.f);
        bubblePath.lineTo(bubbleBounds.right, bubbleBounds.bottom - ARROW_WIDTH);
        bubblePath.arcTo(bottomRightArc, 0.f, 90.f);
        bubblePath.lineTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.bottom);
        bubblePath.arcTo(bottomLeftArc, 90.f, 90.f);
        bubblePath.lineTo(bubbleBounds.left, bubbleBounds.top + ARROW_WIDTH);
        bubblePath.arcTo(topLeftArc, 180.f, 90.f);
    }

    /**
     * Body and arrow for the centred and shifting modes: the body takes bubbleRect's top-left
     * corner and the tip the middle of its bottom edge. Example: bubbleRect 141..259 by 217..300,
     * content 100 x 50, padding 8 and border 1 give a body 141..258 by 217..284 and a tip at (200,
     * 299.5).
     */
    private void layoutBubbleAboveCenter() {
        float borderDelta = borderWidth / 2.f;
        PointF arrowTip = new PointF(((bubbleRect.left + bubbleRect.width() / 2.f)),
                ((bubbleRect.top + bubbleRect.height() - borderDelta)));

        bubbleBounds = new RectF(bubbleRect.left + (int) borderDelta,
                bubbleRect.top + (int) borderDelta,
                (bubbleRect.left + contentWidth + 2 * padding + borderWidth),
                (bubbleRect.top + contentHeight + 2 * padding + borderWidth));

        bubblePath.moveTo(arrowTip.x, arrowTip.y);
        // The base is ARROW_WIDTH wide and centred on the body's bottom edge, 189.5..209.5 in the
        // example.
        bubblePath.lineTo((((bubbleBounds.left + bubbleBounds.width() / 2.f) - ARROW_WIDTH / 2.f)), bubbleBounds.bottom);
        appendRoundedRectPath();
        bubblePath.lineTo((((bubbleBounds.left + bubbleBounds.width() / 2.f) + ARROW_WIDTH / 2.f)), bubbleBounds.bottom);
        bubblePath.close();
    }

    /**
     * Body as in layoutBubbleAboveCenter; when the content overflows visibleBounds in either
     * direction the arrow is aimed at the anchor's x and hangs ARROW_HEIGHT below the body,
     * otherwise it matches the centred arrow with the tip y truncated.
     */
    private void layoutBubbleClamped() {
        float borderDelta = borderWidth / 2.f;
        PointF arrowTip = new PointF(((bubbleRect.left + bubbleRect.width() / 2.f)),
                (int)(bubbleRect.top + bubbleRect.height() - borderDelta));

        bubbleBounds = new RectF(
                bubbleRect.left + (int) borderDelta,
                bubbleRect.top + (int) borderDelta,
                (bubbleRect.left + contentWidth + 2 * padding + borderWidth),
                (bubbleRect.top + contentHeight + 2 * padding + borderWidth));
        if ((contentWidth + 2 * padding + 2 * borderWidth) > visibleBounds.width() ||
                (contentHeight + 2 * padding + 2 * borderWidth) > visibleBounds.height()) {
            float arrow_x = Math.max(
                    Math.min(
                            (anchorPoint.x + offsetPoint.x + ARROW_WIDTH / 2.f),
                            bubbleBounds.right - padding
                    ),
                    bubbleBounds.left + padding + ARROW_WIDTH
            );
            bubblePath.moveTo(arrow_x, anchorPoint.y + offsetPoint.y - borderDelta);
            // Tip x follows the anchor, but its y is fixed ARROW_HEIGHT below the body's bottom
            // rather than at the anchor.
            bubblePath.moveTo(anchorPoint.x + offsetPoint.x, bubbleBounds.top + bubbleBounds.height() + ARROW_HEIGHT);
            bubblePath.lineTo(arrow_x - ARROW_WIDTH, bubbleBounds.bottom);
            appendRoundedRectPath();
            bubblePath.lineTo(arrow_x, bubbleBounds.bottom);
            bubblePath.close();
        } else {
            bubblePath.moveTo(arrowTip.x, arrowTip.y);
            bubblePath.lineTo((float) ((bubbleBounds.left + (bubbleBounds.width() / 2.) - (ARROW_WIDTH / 2.))), bubbleBounds.bottom);
            appendRoundedRectPath();
            bubblePath.lineTo((float) ((bubbleBounds.left + (bubbleBounds.width() / 2.) + (ARROW_WIDTH / 2.))), bubbleBounds.bottom);
            bubblePath.close();
        }
    }

    /**
     * Top-left of the body for the unclamped mode, measured against visibleBounds; it also sets
     * clampedY and clampedX, which buildPath reads next.
     */
    private Point computeOffset() {
        float shift_x = 0;
        float shift_y = 0;
        // Too tall: centred vertically. Example: visible top 0 and height 400 with content 500,
        // padding 8 and border 1 give 0 + 200 - 250 - 8 - 1 = -59.
        if ((contentHeight + 2 * padding + 2 * borderWidth)  > (visibleBounds.height())) {
            //Case -> InfoBubble height is bigger than the visible region
            shift_y = (visibleBounds.top)
                    + (visibleBounds.height() / 2) - (contentHeight / 2) - padding
                    - borderWidth;
            clampedY = true;
        } else if (!visibleBounds.contains(anchorPoint.x, anchorPoint.y)) {
            // Anchor outside visibleBounds: if it lies below, the body's bottom goes ARROW_HEIGHT
            // above it, clamped to the bounds; otherwise the body's top goes ARROW_HEIGHT below
            // it, clamped so the body fits.
            if ((anchorPoint.y + offsetPoint.y) > visibleBounds.height()) {
                //Case -> Point is below view pane
                shift_y = ((Math.max(
                                Math.min(
                                        (anchorPoint.y - ARROW_HEIGHT + offsetPoint.y),
                                        visibleBounds.bottom
                                ),
                                visibleBounds.top
                        )
                ) + (-contentView.getHeight() - 2 * padding - 2 * borderWidth));
                clampedY = false;
            } else {
                //Case -> Point is above view pane
                shift_y = Math.min(
                        Math.max(
                                (anchorPoint.y + ARROW_HEIGHT + offsetPoint.y),
                                visibleBounds.top
                        ),
                        visibleBounds.bottom - contentHeight - 2 * padding - 2 * borderWidth
                );
                clampedY = false;
            }
        } else {
            //Case -> Point is visible in view pane
            if ((anchorPoint.y + offsetPoint.y)
                    > visibleBounds.top + contentHeight + 2 * padding + 2 * borderWidth +
                    ARROW_HEIGHT) {
                shift_y = ((Math.max(
                                Math.min(
                                        (anchorPoint.y - ARROW_HEIGHT + offsetPoint.y),
                                        visibleBounds.bottom),
                                visibleBounds.top + contentHeight + 2 * padding + 2 * borderWidth
                        )
                ) + (- contentHeight - 2 * padding - 2 * borderWidth));
                clampedY = false;
            } else {
                // Otherwise the body goes below the anchor, starting ARROW_HEIGHT under it but no
                // lower than bottom minus the body height.
                shift_y = Math.min(
                        Math.max(
                                (anchorPoint.y + ARROW_HEIGHT + offsetPoint.y),
                                visibleBounds.top
                        ),
                        visibleBounds.bottom - contentHeight - 2 * padding - 2 * borderWidth
                );
                clampedY = false;
            }
        }
        // Only width overflow sets shift_x and clampedX here, centring the body in visibleBounds as
        // in the height case.
        clampedX = false;
        if ((contentWidth + 2 * padding + 2 * borderWidth) > visibleBounds.width()) {
            shift_x = ((visibleBounds.left)
                    + (visibleBounds.width() / 2)
                    - (contentWidth / 2) - padding
                    - borderWidth);
            clampedX = true;
        } else if ((anchorPoint.x + offsetPoint.x)
                < (contentWidth / 2 + 2 * padding + 2 * borderWidth + ARROW_HEIGHT)) {
        }
        // Fractions are truncated toward zero by the int cast.
        return new Point((int)shift_x, (int)shift_y);
    }

    /**
     * Top-left of the body for the fallback path, measured against mapBounds; it has no oversize
     * case and always leaves clampedX and clampedY false.
     */
    private Point computeFlippedOffset() {
        float shift_x = 0;
        float shift_y = 0;
        // Vertical placement follows the same rules as computeOffset, with mapBounds in place of
        // visibleBounds.
        if (!mapBounds.contains(anchorPoint.x, anchorPoint.y)) {
            if ((anchorPoint.y + offsetPoint.y) > mapBounds.height()) {
                //Case -> Point is below view pane
                shift_y = (Math.max(
                        Math.min(
                                (anchorPoint.y - ARROW_HEIGHT + offsetPoint.y),
                                mapBounds.bottom),
                        mapBounds.top
                ) + (-contentHeight - 2 * padding - 2 * borderWidth)
                );
                clampedY = false;
            } else {
                //Case -> Point is above view pane
                shift_y = Math.min(
                        Math.max(
                                (anchorPoint.y + ARROW_HEIGHT + offsetPoint.y),
                                mapBounds.top
                        ),
                        mapBounds.bottom - contentHeight - 2 * padding - 2 * borderWidth
                );
                clampedY = false;
            }
        } else {
            if ((anchorPoint.y + offsetPoint.y)
                    > mapBounds.top + contentHeight + 2 * padding + 2 * borderWidth +
                    ARROW_HEIGHT) {
                shift_y = Math.max(
                        Math.min(
                                (anchorPoint.y - ARROW_HEIGHT + offsetPoint.y),
                                mapBounds.bottom
                        ),
                        mapBounds.top + contentHeight + 2 * padding + 2 * borderWidth)
                        + (-contentHeight - 2 * padding - 2 * borderWidth
                );
                clampedY = false;
            } else {
                shift_y = Math.min(
                        Math.max(
                                (anchorPoint.y + ARROW_HEIGHT + offsetPoint.y),
                                mapBounds.top
                        ),
                        mapBounds.bottom - contentHeight - 2 * padding - 2 * borderWidth
                );
                clampedY = false;
            }
        }
        // Near the left edge means the anchor x is below half the content width plus padding,
        // border and ARROW_HEIGHT. Example: content 100, padding 8 and border 1 give a threshold
        // of 50 + 16 + 2 + 15 = 83.
        if ((anchorPoint.x + offsetPoint.x) <
                (contentWidth / 2 + 2 * padding + 2 * borderWidth + ARROW_HEIGHT)) {
            // Point is near the left side
            if (map.getViewportRect().width() > 1.5 * map.getViewportRect().height()) {
                shift_x = Math.min(
                        Math.max(
                                (anchorPoint.x + ARROW_HEIGHT + offsetPoint.x),
                                mapBounds.left),
                        mapBounds.right - contentWidth - 2 * padding - 2 * borderWidth
                );
            } else {
                shift_x = Math.max(
                        mapBounds.left,
                        (anchorPoint.x - (contentWidth / 2) - padding - borderWidth)
                );
            }
            clampedX = false;
        } else {
            // On the right side, a wide viewport puts the body left of the anchor with its right
            // edge ARROW_HEIGHT short of it; otherwise it is centred on the anchor and kept inside
            // mapBounds.right.
            if(map.getViewportRect().width() > 1.5 * map.getViewportRect().height()) {
                shift_x = (Math.max(
                        Math.min(
                                (anchorPoint.x - ARROW_HEIGHT + offsetPoint.x),
                                mapBounds.right
                        ),
                        mapBounds.left +
                                contentWidth + 2 * padding + 2 * borderWidth) +
                        (-contentWidth - 2 * padding - 2 * borderWidth
                        )
                );
            } else {
                shift_x = Math.min(
                        (mapBounds.right - contentWidth - 2 * padding - 2 * borderWidth),
                        (anchorPoint.x - (contentWidth / 2) - padding - borderWidth)
                );
            }
            clampedX = false;
        }
        return new Point((int)shift_x, (int)shift_y);
    }

    /**
     * Body and arrow for the unclamped mode: computeOffset supplies the body's top-left, then the
     * anchor's position relative to the body picks an arrow direction, a one-time pan, an outline
     * without arrow, or the fallback placement.
     */
    private void buildPath() {
        float borderDelta = borderWidth / 2.f;
        Point newOffsets = computeOffset();

        bubbleBounds = new RectF(
                bubbleRect.left + (int) borderDelta,
                bubbleRect.top + (int) borderDelta,
                (bubbleRect.left + contentWidth + 2 * padding + borderWidth),
                (bubbleRect.top + contentHeight + 2 * padding + borderWidth));

        // Half the border is added before truncating. Example: offset (50, 217) with border 1
        // gives a body at 50..167 by 217..284 for content 100 x 50.
        int left = (int) (borderDelta + newOffsets.x);
        int top = (int) (borderDelta + newOffsets.y);
        bubbleBounds = new RectF(left, top,
                left + contentWidth + 2 * padding + borderWidth,
                top + contentHeight + 2 * padding + borderWidth);
        // Directions are tried down, left, right, up, so an anchor both below and left of the body
        // gets a down arrow; none of them is used while a clamped flag is set.
        if ((anchorPoint.y + offsetPoint.y) > (bubbleBounds.top + bubbleBounds.height() + borderDelta) && (!(clampedY || clampedX))) {
            buildArrowDownPath();
        } else if (anchorPoint.x + offsetPoint.x < bubbleBounds.left && !clampedY && !clampedX) {
            buildArrowLeftPath();
        } else if (anchorPoint.x + offsetPoint.x > (borderDelta + bubbleBounds.left + bubbleBounds.width()) && !clampedY && !clampedX) {
            buildArrowRightPath();
        } else if ((anchorPoint.y + offsetPoint.y) < bubbleBounds.top && !clampedY && !clampedX) {
            buildArrowUpPath();
        } else if (!bubbleBounds.contains(anchorPoint.x, anchorPoint.y)
                && (clampedY || clampedX)) {
            // Clamped body with the anchor outside it: the arrow direction is chosen again without
            // the clamped conditions.
            buildClampedPath();
        } else if (bubbleBounds.contains(anchorPoint.x, anchorPoint.y) && preferInverted &&
                (shiftCount == 0) && (stateCounter == 0)) {
            // Anchor covered by the body: the map is panned by the body height plus the arrow less
            // the anchor's depth into the body. Example: body top 217, height 68 and anchor y 250
            // give 68 + 15 - 33 = 50, a pan of (0, -50).
            float yShift = bubbleBounds.height() + ARROW_HEIGHT -
                    Math.abs(bubbleBounds.top - anchorPoint.y - offsetPoint.y);
            if (shiftCount == 0) {
                setVisibility(View.INVISIBLE);
                map.getMapModel().panByPixels(0, (int) (-yShift), Map.Animation.LINEAR);
                shiftCount++;
            }
            float arrow_x = Math.max(
                    Math.min(
                            (anchorPoint.x + offsetPoint.x + ARROW_WIDTH / 2.f),
                            (bubbleBounds.right - padding)
                    ),
                    (bubbleBounds.left + padding + ARROW_WIDTH)
            );
            bubblePath.moveTo(arrow_x, anchorPoint.y + offsetPoint.y - borderDelta);
            bubblePath.moveTo(anchorPoint.x + offsetPoint.x, bubbleBounds.top + bubbleBounds.height() + ARROW_HEIGHT);
            bubblePath.lineTo(arrow_x - ARROW_WIDTH, bubbleBounds.bottom);
            appendRoundedRectPath();
            bubblePath.lineTo(arrow_x, bubbleBounds.bottom);
            bubblePath.close();
        } else if (visibleBounds.contains(anchorPoint.x, anchorPoint.y) && (clampedY || clampedX)) {
            // Clamped body with the anchor visible: the rounded rectangle is drawn without an
            // arrow, starting at the bottom-left corner.
            bubblePath.moveTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.top);
            bubblePath.moveTo(bubbleBounds.left, bubbleBounds.bottom);
            appendRoundedRectPathReversed();
            bubblePath.close();
        } else if (GeoMath.isEmptyRect(mapBounds)) {
            // With an empty mapBounds the rounded rectangle is likewise drawn without an arrow.
            bubblePath.moveTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.top);
            bubblePath.moveTo(bubbleBounds.left, bubbleBounds.bottom);
            appendRoundedRectPathReversed();
            bubblePath.close();
        } else {
            // Any other case re-places the body against mapBounds.
            buildFallbackPath();
        }
    }

    /**
     * Arrow choice for a clamped body in the same order as buildPath (down, left, right, up); an
     * anchor under the body gets no arrow.
     */
    private void buildClampedPath() {
        float borderDelta = borderWidth / 2.f;
        if ((anchorPoint.y + offsetPoint.y) >
                (bubbleBounds.top + bubbleBounds.height() + borderDelta)) {
            buildArrowDownPath();
        } else if (anchorPoint.x + offsetPoint.x < bubbleBounds.left) {
            buildArrowLeftPath();
        } else if (anchorPoint.x + offsetPoint.x >
                borderDelta + bubbleBounds.left + bubbleBounds.width()) {
            buildArrowRightPath();
        } else if (anchorPoint.y + offsetPoint.y < bubbleBounds.top) {
            buildArrowUpPath();
        } else {
            bubblePath.moveTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.top);
            bubblePath.moveTo(bubbleBounds.left, bubbleBounds.bottom);
            appendRoundedRectPathReversed();
            bubblePath.close();
        }
    }

    /**
     * Re-places the body with computeFlippedOffset and picks the arrow from where the anchor lies;
     * up is the default once the other directions are ruled out.
     */
    private void buildFallbackPath() {
        float borderDelta = borderWidth / 2.f;
        Point offset = computeFlippedOffset();
        bubbleBounds = new RectF(
                (borderDelta + offset.x),
                (borderDelta + offset.y),
                (borderDelta + offset.x + contentWidth + 2 * padding + borderWidth),
                (borderDelta + offset.y + contentHeight + 2 * padding + borderWidth));
        // Anchor within ARROW_HEIGHT of the body on any side means no arrow, just the rounded
        // rectangle. Example: a body at 50..167 counts anchors in 35..182 horizontally.
        RectF boundsEnlargedWithMargin = new RectF(
                (bubbleBounds.left - ARROW_HEIGHT),
                (bubbleBounds.top - ARROW_HEIGHT),
                (bubbleBounds.right + ARROW_HEIGHT),
                (bubbleBounds.bottom + ARROW_HEIGHT));
        if (boundsEnlargedWithMargin.contains(anchorPoint.x, anchorPoint.y)) {
            bubblePath.moveTo(bubbleBounds.left + ARROW_WIDTH, bubbleBounds.top);
            bubblePath.moveTo(bubbleBounds.left, bubbleBounds.bottom);
            appendRoundedRectPathReversed();
            bubblePath.close();
        } else if (anchorPoint.y + offsetPoint.y > bubbleBounds.top + bubbleBounds.height() + borderDelta) {
            buildArrowDownPath();
        } else if (anchorPoint.x + offsetPoint.x < bubbleBounds.left) {
            buildArrowLeftPath();
        } else if (anchorPoint.x + offsetPoint.x > borderDelta + bubbleBounds.left + bubbleBounds.width()) {
            buildArrowRightPath();
        } else {
            buildArrowUpPath();
        }
    }

    /**
     * A fresh Path each call drops the previous outline; if the projection or bubbleRect is
     * missing the path stays empty and bubbleBounds keeps its old value.
     */
    private void updatePath() {
        bubblePath = new Path();
        MapViewport projection = map.getMapController().getProjection();
        if (projection == null || !projection.isValid() || bubbleRect == null) {
            return;
        }

        // Reprojected here so the arrow follows the current projection.
        anchorPoint = projection.getScreenPoint(geoAnchor);

        // The centred and shifting modes share one outline; clamped and unclamped each have their
        // own builder.
        if (placementMode == LAYOUT_MODE_SHIFTED_X ||
                placementMode == LAYOUT_MODE_CENTERED) {
            layoutBubbleAboveCenter();
        } else if (placementMode == LAYOUT_MODE_CLAMPED) {
            layoutBubbleClamped();
        } else if(placementMode == LAYOUT_MODE_UNCLAMPED) {
            buildPath();
        }
    }

    /**
     * Nothing is done when a transform starts; hiding happens in onMapStateChanged.
     */
    @Override
    public void onTransformStart(MapViewImpl2 map) {

    }

    @Override
    public void onTransformEnd(MapViewImpl2 map) {
        // Shows the bubble and its content again and raises stateCounter, which at 3 or more stops
        // the clamped mode, then lays out anew.
        setVisibility(VISIBLE);
        contentView.setVisibility(VISIBLE);
        stateCounter++;
        refresh();
    }

    /**
     * Generic map events and object additions or removals do not affect the bubble.
     */
    @Override
    public void onMapEvent(MapViewImpl2 map, MapEvent event) {

    }

    @Override
    public void onObjectAdded(MapViewImpl2 map, MapObject object) {

    }

    @Override
    public void onObjectRemoved(MapViewImpl2 map, MapObject object) {

    }

    @Override
    public void onMapStateChanged(MapViewImpl2 map, boolean isAnimation) {
        // Both views are hidden. onAnimationRequested then skips refreshes until onTransformEnd
        // shows this view again.
        setVisibility(INVISIBLE);
        contentView.setVisibility(INVISIBLE);
    }

    @Override
    public void onAnimationRequested(MapViewImpl2 map, Map.Animation animation, boolean isAnimation) {
        if (getVisibility() == INVISIBLE) {
            return; // We are waiting for an animation to finish.
        }
        // Moving from 2 to 3 here ends the clamped mode without another transform end.
        if (stateCounter == 2) {
            stateCounter++;
        }
        refresh();
    }

    /**
     * Hit test against the body only, so touches on the arrow fall outside; multi-touch events
     * never count and coordinates are truncated to whole pixels.
     */
    @SuppressLint("NewApi")
    public boolean containsTouch(MotionEvent event) {
        boolean ret = false;
        if (bubbleBounds != null) {
            if (event.getPointerCount() == 1 && bubbleBounds.contains((int) event.getX(),
                    (int) event.getY())) {
                ret = true;
            }
        }
        return ret;
    }

    public View getContentView() {
        return contentView;
    }
}
