/*
 * Static front end over a single shared TaskScheduler; every method forwards to it.
 */
package ru.zaldania.time;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class TimeManager {
    /**
     * Stays null until init runs, so any other method called before init throws
     * NullPointerException.
     */
    private static TaskScheduler timer = null;

    public static void addTask(Integer id, Long time, TaskScheduler.TaskHandler taskHandler) {
        timer.addTask(id, time, taskHandler);
    }

    public static void removeTask(Integer id) {
        timer.removeTask(id);
    }

    public static TaskScheduler.Task getActiveTask() {
        return timer.getActiveTask();
    }

    public static Boolean hasTaskForId(Integer id) {
        return timer.hasTaskForId(id);
    }

    public static String format(Long time) {
        return timer.format(time);
    }

    /**
     * Builds the scheduler with the device vibrator and the default notification sound; calling it
     * again replaces the scheduler, and its task map, with an empty one.
     */
    public static void init(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(context, notification);

        timer = new TaskScheduler((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), ringtone);
    }
}
