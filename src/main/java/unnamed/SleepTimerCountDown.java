package unnamed;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.dratara.base.R;

/**
 * Sleep timer of the night clock: shows the station title and the minutes left on each tick;
 * the creator decides in onFinish what happens at the end.
 */
public abstract class SleepTimerCountDown extends CountDownTimer {

    /**
     * Kept current on each tick, so the timer can be saved and resumed from it.
     */
    public long millisUntilFinished;

    private Context context;
    private TextView textView;
    private String title;

    public SleepTimerCountDown(Context context, long millisInFuture, long countDownInterval, TextView textView, String title) {
        super(millisInFuture, countDownInterval);
        this.context = context;
        this.textView = textView;
        this.title = title;
        this.millisUntilFinished = millisInFuture;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        this.millisUntilFinished = millisUntilFinished;
        textView.setText(getInfoText());
    }

    /**
     * @return the station title and the minutes left, a started minute counting as a whole one
     */
    public String getInfoText() {
        long minutes = (millisUntilFinished + 59999) / 60000;
        return context.getString(R.string.sleepTimerCountDown_info, title, minutes);
    }
}
