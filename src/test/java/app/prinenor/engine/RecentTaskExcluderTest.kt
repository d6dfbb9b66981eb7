/*
 * Checks which app tasks RecentTaskExcluder marks as excluded from recents. Two shadow tasks are
 * registered, one whose id matches the activity's taskId and one whose id is one higher. When an
 * activity is passed, only the task with the activity's id changes. With a null activity, every
 * listed task is excluded.
 */
package app.prinenor.engine

import android.app.ActivityManager
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppTask

@RunWith(RobolectricTestRunner::class)
class RecentTaskExcluderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Robolectric tasks start with no task info, so each one is given a RecentTaskInfo with the
     * requested id, which the excluder compares against.
     */
    private fun task(id: Int) = ShadowAppTask.newInstance().also { task ->
        Shadow.extract<ShadowAppTask>(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { taskId = id })
    }

    private fun excluded(tasks: List<ActivityManager.AppTask>) =
        tasks.map { Shadow.extract<ShadowAppTask>(it).isExcludedFromRecents }

    @Test
    fun onlyTheActivityTaskChangesWhenItMatchesOtherwiseAll() {
        val tasks = listOf(task(activity.taskId + 1), task(activity.taskId))
        shadowOf(context.getSystemService(ActivityManager::class.java)).setAppTasks(tasks)
        RecentTaskExcluder.instance.setExcludeFromRecents(context, activity, true)
        assertEquals(listOf(false, true), excluded(tasks))
        // The first task was left alone by the earlier call, so seeing it become true shows that a
        // null activity reaches every task.
        RecentTaskExcluder.instance.setExcludeFromRecents(context, null, true)
        assertEquals(listOf(true, true), excluded(tasks))
    }
}
