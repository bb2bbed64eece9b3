/*
 * Extends Android's CountDownTimer so that only the end matters: ticks are ignored and onFinish is
 * forwarded to a listener.
 */
package app.common;

import android.os.CountDownTimer;

public class CountdownTimer extends CountDownTimer {
    FinishListener listener;

    public CountdownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        // setOnFinishListener must be called before the countdown ends, because the listener field
        // has no default.
        listener.onCountdownFinished();
    }

    @Override
    public void onTick(long countdown) {}

    public interface FinishListener {
        void onCountdownFinished();
    }

    public void setOnFinishListener(FinishListener listener) {
        this.listener = listener;
    }
}
