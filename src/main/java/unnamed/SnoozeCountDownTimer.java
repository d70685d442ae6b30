package unnamed;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.dratara.base.R;

/**
 * Shows the minutes and seconds left until the snoozed alarm rings again; the view is visible
 * while it counts.
 */
public class SnoozeCountDownTimer extends CountDownTimer {

    private Context context;
    private TextView textView;

    public SnoozeCountDownTimer(Context context, long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.context = context;
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long seconds = (millisUntilFinished + 999) / 1000;
        textView.setText(context.getString(R.string.snoozeCountDownTimer_text, seconds / 60, seconds % 60));
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish() {
        textView.setVisibility(View.GONE);
    }
}
