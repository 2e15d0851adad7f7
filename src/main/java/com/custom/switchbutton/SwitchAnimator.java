/*
 * Drives a frame-by-frame animation on the thread that created it. animate picks a signed
 * per-frame step from the start and end positions, and an AnimateRunnable then reports that step
 * to the listener. While the listener asks to continue, the runnable reposts itself through a
 * Handler about every 16 ms. Clearing the running flag ends the chain at its next frame.
 */
package com.custom.switchbutton;

import android.os.Handler;
import android.os.Message;

class SwitchAnimator {
    private static final int ANIMATE_MESSAGE = 0x100;
    /**
     * Integer division gives 16 ms per frame, slightly more than 60 frames per second.
     */
    private static final int FRAME_DELAY = 1000 / 60;
    private static final int DEFAULT_SPEED = 7;
    private int startPosition;
    private int endPosition;
    private int currentSpeed;
    private boolean running = false;
    private OnAnimateListener listener;
    /**
     * Size of the per-frame step, before animate gives it a sign.
     */
    private int speed = DEFAULT_SPEED;


    interface OnAnimateListener {


        void onAnimateStart();


        boolean shouldContinue();


        void onAnimate(int speed);


        void onAnimateEnd();
    }

    /**
     * Runs the Runnable carried by an animation message and ignores any other message.
     */
    private static class AnimateHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ANIMATE_MESSAGE && msg.obj != null) {
                Runnable runnable = (Runnable) msg.obj;
                runnable.run();
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so create
     * must be called on a thread with a Looper, and every frame runs on that thread.
     */
    private AnimateHandler handler = new AnimateHandler();

    private SwitchAnimator() {
    }

    static SwitchAnimator create() {
        return new SwitchAnimator();
    }

    /**
     * Must be called before animate, because animate calls the listener without a null check.
     */
    SwitchAnimator setOnAnimateListener(OnAnimateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("onAnimateListener can not be null");
        }
        this.listener = listener;
        return this;
    }


    /**
     * Zero or negative values fall back to 7.
     */
    public void setSpeed(int speed) {
        if (speed <= 0) {
            this.speed = DEFAULT_SPEED;
        } else {
            this.speed = speed;
        }
    }


    /**
     * For start 0, end 100 and speed 7, each frame reports +7; for start 100 and end 0, it reports
     * -7. Equal positions call onAnimateEnd at once, without onAnimateStart. The first frame runs
     * synchronously inside this call.
     */
    void animate(int startPosition, int endPosition) {
        running = true;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        currentSpeed = speed;
        if (this.endPosition > this.startPosition) {
            currentSpeed = Math.abs(speed);
        } else if (this.endPosition < this.startPosition) {
            currentSpeed = -Math.abs(speed);
        } else {
            running = false;
            listener.onAnimateEnd();
            return;
        }
        listener.onAnimateStart();
        new AnimateRunnable().run();
    }


    /**
     * Only clears the flag, so a frame already queued still arrives but returns without calling
     * the listener. onAnimateEnd is not called here.
     */
    void stop() {
        running = false;
    }

    class AnimateRunnable implements Runnable {

        private void onFrame() {

        }

        private void scheduleNext() {
            Message msg = handler.obtainMessage();
            msg.what = ANIMATE_MESSAGE;
            // The same runnable instance is queued again for every frame.
            msg.obj = this;
            handler.sendMessageDelayed(msg, FRAME_DELAY);
        }

        @Override
        public void run() {
            if (!running) {
                return;
            }
            onFrame();
            listener.onAnimate(currentSpeed);
            // Only the listener decides when the animation is done, because the positions are used
            // just to choose the sign of the step.
            if (listener.shouldContinue()) {
                scheduleNext();
            } else {
                stop();
                listener.onAnimateEnd();
            }
        }
    }
}
