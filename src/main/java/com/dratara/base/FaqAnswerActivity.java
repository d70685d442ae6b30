/*
 * Shows one FAQ question and its answer full screen, picked by the position extra from two
 * parallel string arrays; the close button finishes the activity.
 */
package com.dratara.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class FaqAnswerActivity extends BaseActivity {

    private void showQuestionAndAnswer() {
        // The same position indexes both arrays, so the arrays must stay aligned and the caller
        // must set the extra.
        int position = this.getIntent().getIntExtra("position", -1);

        String[] questions = this.getResources().getStringArray(R.array.faqQuestions);
        String[] answers = this.getResources().getStringArray(R.array.faqAnswers);

        ((TextView) findViewById(R.id.tvQuestion)).setText(questions[position]);
        ((TextView) findViewById(R.id.tvAnswer)).setText(answers[position]);
    }

    /**
     * The public void method taking a View has the signature of a layout onClick handler.
     */
    public void onCloseBtnTapped(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_faqanswer);

        this.showQuestionAndAnswer();
    }
}
