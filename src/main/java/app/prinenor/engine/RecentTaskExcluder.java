/*
 * Sets the exclude-from-recents flag on the app's own tasks through ActivityManager. When the
 * given activity has a valid task id, it looks for the app task with that id and changes only that
 * one. Otherwise it changes every app task. A failed platform call is caught, so failures are
 * swallowed and the method never throws from them.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

import runtime.Result;
import kotlin.ResultKt;

public final class RecentTaskExcluder {
    public static final RecentTaskExcluder instance = new RecentTaskExcluder();

    private RecentTaskExcluder() {}

    public final void setExcludeFromRecents(Context context, Activity activity, boolean exclude) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Uses the application context to look up the activity service; without that service the
        // method does nothing.
        Object systemService = context.getApplicationContext().getSystemService("activity");
        ActivityManager manager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        if (manager == null) {
            return;
        }
        Object match = null;
        Object tasksResult;
        try {
            tasksResult = manager.getAppTasks();
        } catch (Throwable error) {
            tasksResult = ResultKt.createFailure(error);
        }
        // A failed read is replaced by null, and a null or empty task list ends the method.
        if (Result.isFailure(tasksResult)) {
            tasksResult = null;
        }
        List tasks = (List) tasksResult;
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        Integer taskId = activity != null ? Integer.valueOf(activity.getTaskId()) : null;
        // A null activity or a task id of -1 skips matching and goes straight to updating all
        // tasks.
        if (taskId != null && taskId.intValue() != -1) {
            for (Object candidate : tasks) {
                Object infoResult;
                try {
                    infoResult = ((ActivityManager.AppTask) candidate).getTaskInfo();
                } catch (Throwable error) {
                    infoResult = ResultKt.createFailure(error);
                }
                if (Result.isFailure(infoResult)) {
                    infoResult = null;
                }
                ActivityManager.RecentTaskInfo info = (ActivityManager.RecentTaskInfo) infoResult;
                // A task whose info cannot be read counts as not matching, and the search moves
                // on.
                if (info != null && info.taskId == taskId.intValue()) {
                    match = candidate;
                    break;
                }
            }
            ActivityManager.AppTask target = (ActivityManager.AppTask) match;
            // Example: the activity is in task 42 and the tasks are 41 and 42; only 42 changes,
            // and the method returns even if that call throws.
            if (target != null) {
                try {
                    target.setExcludeFromRecents(exclude);
                    return;
                } catch (Throwable error) {
                    return;
                }
            }
        }
        // No task matched the activity's task id: apply the setting to every app task.
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            ActivityManager.AppTask task = (ActivityManager.AppTask) next;
            // Each task is updated independently, so one failing call does not stop the rest.
            try {
                task.setExcludeFromRecents(exclude);
            } catch (Throwable error) {
            }
        }
    }
}
