package com.lansarix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Joystick: a base circle and a knob that follows the finger, kept inside the base. The knob's
 * angle from the centre is turned into a Direction for the listener; near the centre it is
 * DIRECTION_CENTER. Release and reset() put the knob back in the centre and report DIRECTION_CENTER.
 */
public class RockerView extends View {

    public enum Direction {
        DIRECTION_UP, DIRECTION_DOWN, DIRECTION_LEFT, DIRECTION_RIGHT,
        DIRECTION_UP_LEFT, DIRECTION_UP_RIGHT, DIRECTION_DOWN_LEFT, DIRECTION_DOWN_RIGHT,
        DIRECTION_CENTER
    }

    /** DIRECTION_8: eight 45-degree sectors; DIRECTION_4_ROTATE_45: four 90-degree sectors. */
    public enum DirectionMode {
        DIRECTION_8, DIRECTION_4_ROTATE_45
    }

    /** MOVE: report on every move; STATE_CHANGE: report only when the direction changes. */
    public enum CallBackMode {
        CALL_BACK_MODE_MOVE, CALL_BACK_MODE_STATE_CHANGE
    }

    public interface RockerDirectionChangeListener {
        void report(Direction direction);
    }

    // Share of the travel radius near the centre that counts as DIRECTION_CENTER.
    private static final float DEAD_ZONE = 0.2f;

    /** false: touches are ignored. */
    public boolean enable = true;

    // readVersion may swap the listener from a pool thread.
    private volatile RockerDirectionChangeListener listener;
    private volatile DirectionMode directionMode = DirectionMode.DIRECTION_8;
    private CallBackMode callBackMode = CallBackMode.CALL_BACK_MODE_MOVE;
    private Direction lastDirection = Direction.DIRECTION_CENTER;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX, centerY, baseRadius, knobRadius;
    private float knobX, knobY;

    public RockerView(Context context) {
        this(context, null);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.argb(0x80, 0x9E, 0x9E, 0x9E));
        knobPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
    }

    public void setRockerDirectionChangeListener(RockerDirectionChangeListener listener, DirectionMode mode) {
        this.directionMode = mode;
        this.listener = listener;
    }

    public void setCallBackMode(CallBackMode mode) {
        callBackMode = mode;
    }

    /** Knob back to the centre, reporting DIRECTION_CENTER. */
    public void reset() {
        knobX = centerX;
        knobY = centerY;
        lastDirection = Direction.DIRECTION_CENTER;
        report(Direction.DIRECTION_CENTER);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        baseRadius = Math.min(w, h) / 2f;
        knobRadius = baseRadius / 3f;
        knobX = centerX;
        knobY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, baseRadius, basePaint);
        canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enable) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        return true;
    }

    // Puts the knob under the finger, clamped to the travel radius, and reports its direction.
    private void moveKnob(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        float travel = baseRadius - knobRadius;
        float dist = (float) Math.hypot(dx, dy);
        if (dist > travel && dist > 0) {
            dx = dx * travel / dist;
            dy = dy * travel / dist;
            dist = travel;
        }
        knobX = centerX + dx;
        knobY = centerY + dy;
        invalidate();
        // 0 degrees points right, 90 up (screen y grows downwards).
        double angle = Math.toDegrees(Math.atan2(-dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        Direction direction = dist <= travel * DEAD_ZONE ? Direction.DIRECTION_CENTER : toDirection(angle);
        if (callBackMode == CallBackMode.CALL_BACK_MODE_STATE_CHANGE && direction == lastDirection) {
            return;
        }
        lastDirection = direction;
        report(direction);
    }

    private Direction toDirection(double angle) {
        if (directionMode == DirectionMode.DIRECTION_4_ROTATE_45) {
            // Sectors of 90 degrees centred on right, up, left, down.
            Direction[] four = {Direction.DIRECTION_RIGHT, Direction.DIRECTION_UP,
                    Direction.DIRECTION_LEFT, Direction.DIRECTION_DOWN};
            return four[(int) (((angle + 45) % 360) / 90)];
        }
        // Sectors of 45 degrees, counter-clockwise from right.
        Direction[] eight = {Direction.DIRECTION_RIGHT, Direction.DIRECTION_UP_RIGHT,
                Direction.DIRECTION_UP, Direction.DIRECTION_UP_LEFT, Direction.DIRECTION_LEFT,
                Direction.DIRECTION_DOWN_LEFT, Direction.DIRECTION_DOWN, Direction.DIRECTION_DOWN_RIGHT};
        return eight[(int) (((angle + 22.5) % 360) / 45)];
    }

    private void report(Direction direction) {
        RockerDirectionChangeListener l = listener;
        if (l != null) {
            l.report(direction);
        }
    }
}
