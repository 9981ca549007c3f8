/*
 * Runs countdown timers keyed by id, each reporting its remaining time every second as mm:ss text
 * to a replaceable handler. Re-adding a known id only swaps the handler on the running timer. When
 * a countdown ends the handler is told, then the device vibrates and the shared ringtone plays.
 */
package ru.zaldania.time;

import android.media.Ringtone;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class TaskScheduler {
    private static final String TAG = "TaskScheduler";

    public interface TaskHandler {
        void tick(String time);
        void finish();
    }

    /**
     * Inner class, so every task uses the scheduler's shared formatter, vibrator and ringtone.
     */
    public class Task extends CountDownTimer {

        private TaskHandler taskHandler = null;
        private Date currentTime = null;
        private Integer id = null;

        public Task(Integer id, Long time, TaskHandler taskHandler) {
            // One second is dropped from the requested time: 90000 ms counts down 89000 ms with
            // ticks every 1000 ms, so the first text shown is 01:29.
            super(time - 1000, 1000);
            this.id = id;
            this.taskHandler = taskHandler;
            // Keeps the last remaining time so a newly attached handler can be shown it at once.
            currentTime = new Date(time - 1000);
            this.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            currentTime.setTime(millisUntilFinished);
            if (taskHandler != null)
                taskHandler.tick(outFormat.format(currentTime));
        }

        @Override
        public void onFinish() {
            currentTime.setTime(0);
            if (taskHandler != null)
                taskHandler.finish();
            // No delay, 500 ms on, 500 ms off, 500 ms on; -1 stops it repeating.
            vibrator.vibrate(new long[]{0, 500, 500, 500}, -1);
            ringtone.play();
        }

        public Integer getId() {return id; }

        public void setTaskHandler(TaskHandler taskHandler) {
            this.taskHandler = taskHandler;
            if (this.taskHandler != null)
                this.taskHandler.tick(outFormat.format(currentTime));
        }
    }

    private HashMap<Integer, Task> tasks = new HashMap<>();
    private DateFormat outFormat = new SimpleDateFormat("mm:ss");
    private Task activeTask = null;
    private Vibrator vibrator = null;
    private Ringtone ringtone = null;

    public TaskScheduler(Vibrator vibrator, Ringtone ringtone) {
        this.vibrator = vibrator;
        this.ringtone = ringtone;
        // durations are formatted as epoch offsets, so no local zone offset may apply
        outFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void addTask(Integer id, Long time, TaskHandler taskHandler) {
        // The time argument is ignored for a known id, and the running countdown keeps its
        // original length.
        if (tasks.containsKey(id)) {
            Log.i(TAG, "tasks contains key " + id + " set " + taskHandler);
            tasks.get(id).setTaskHandler(taskHandler);
        } else {
            Log.i(TAG, "new tasks for " + id + " set " + taskHandler);
            Task task = new Task(id, time, taskHandler);
            tasks.put(id, task);
        }
        activeTask = tasks.get(id);
    }

    public Task getActiveTask() {
        return activeTask;
    }

    public void removeTask(Integer id) {
        if (tasks.containsKey(id)) {
            tasks.get(id).cancel();
            tasks.remove(id);
        }
    }

    public Boolean hasTaskForId(Integer id) {
        return tasks.containsKey(id);
    }

    /**
     * Formats a millisecond value as mm:ss within the hour: 125000 gives 02:05, and an hour or
     * more wraps round.
     */
    public String format(Long time) {
        Date date = new Date(time);
        return outFormat.format(date);
    }
}
