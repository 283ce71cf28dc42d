package com.galvaren.app.work;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.galvaren.app.AppTest;
import com.galvaren.app.DemoNewsApp;

import java.util.List;

/** Base of the tests that first let the work DemoNewsApp queues at start run (it saves the config, anchors the news id). */
public abstract class SettledWork extends AppTest {
    protected static WorkManager wm() { return WorkManager.getInstance(DemoNewsApp.get()); }

    protected static List<WorkInfo> infos(Class<?> worker) {
        try { return wm().getWorkInfosByTag(worker.getName()).get(); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Waits until the forced sync and the periodic jobs queued at start have run. */
    protected static void settle() {
        await(() -> settled(infos(ConfigSyncWorker.class), 2) && settled(infos(UpdatesWorker.class), 1));
    }

    private static boolean settled(List<WorkInfo> infos, int queuedAtStart) {
        return infos.size() >= queuedAtStart && infos.stream().allMatch(w -> w.getState().isFinished()
                || w.getState() == WorkInfo.State.ENQUEUED && w.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000);
    }
}
