package com.evvenor.prodality.vemos.queuerequestdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline request queue: the Room table "actions" and its replay. */
@RunWith(RobolectricTestRunner.class)
public class QueueRequestQueueTest {

    /** Room refuses the main thread, so reads go through a worker as the app's tasks do. */
    private static <T> T off(Callable<T> read) throws Exception {
        return Executors.newSingleThreadExecutor().submit(read).get();
    }

    @Test
    public void writeTaskStoresAndDeletesAnAction() throws Exception {
        QueueRequestDatabase db = QueueRequestDatabase.Companion.create(RuntimeEnvironment.getApplication());
        QueueRequest admit = new QueueRequest(0, "admit", "guestAdmit", "{\"count\":1}", "venue-1", "user-1");

        new QueueRequestWriteTask(admit, db, 1).execute().get();
        List<QueueRequest> stored = off(() -> db.getActionDao().getAll());
        assertEquals(1, stored.size());
        assertEquals("guestAdmit", stored.get(0).getActionUrl());
        assertEquals("{\"count\":1}", stored.get(0).getActionData());
        assertTrue(stored.get(0).getActionID() > 0);

        new QueueRequestWriteTask(stored.get(0), db, 0).execute().get();
        assertTrue(off(() -> db.getActionDao().getAll()).isEmpty());
    }
}
