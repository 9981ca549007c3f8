/*
 * Shows one approach as a row with its order number and a rest-time label, and serves as the
 * TimeManager task handler that rewrites the label on each tick and resets it on finish. Views are
 * found after inflation, so setters must follow it.
 */
package ru.zaldania.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zaldania.R;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.time.TaskScheduler;
import ru.zaldania.time.TimeManager;

/**
 * Элемент, который содержит в себе информацию о подходе
 */
public class ApproachLayout extends RelativeLayout implements TaskScheduler.TaskHandler {
    private static final String TAG = "ApproachLayout";

    private Integer index;
    private Approach approach = null;
    private TextView timerTextView;
    private TextView indexTextView;

    public ApproachLayout(Context context) {
        super(context);
    }

    public ApproachLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the editor preview the lookups are skipped, leaving both text views null.
        if (!isInEditMode()) {
            indexTextView = (TextView) findViewById(R.id.order_number);
            timerTextView = (TextView) findViewById(R.id.rest_timer);
        }
    }

    public void setApproach(Approach _approach) {
        approach = _approach;
        timerTextView.setText(TimeManager.format(approach.getRestTime()));
        // Re-adds the task with this view as handler only when one already exists for the id, so a
        // running countdown keeps updating after rebinding.
        if (TimeManager.hasTaskForId(approach.getInnerId())) {
            TimeManager.addTask(approach.getInnerId(), approach.getRestTime(), this);
        }
    }

    public void setIndex(Integer _index) {
        index = _index;
        indexTextView.setText(String.valueOf(index));
    }

    @Override
    public void tick(String output) {
        final TextView text = (TextView) findViewById(R.id.rest_timer);
        text.setText(output);
    }

    @Override
    public void finish() {
        // Needs setApproach first, since approach starts null.
        timerTextView.setText(TimeManager.format(approach.getRestTime()));
        // Dropping the task stops setApproach from re-adding it.
        if (TimeManager.hasTaskForId(approach.getInnerId())) {
            TimeManager.removeTask(approach.getInnerId());
        }
    }
}
