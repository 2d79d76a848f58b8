/*
 * Checks how the shared download pool fills its slots from two registered listeners and how it
 * shuts down. Each listener submits a Held task while its counter, which starts at 5, is still
 * positive. Held tasks block on mGo, so their slots stay taken until the test counts the latch
 * down. After that the listeners keep refilling the pool until both counters drop below zero, and
 * only then is stop() tried.
 */
package com.teltario.server.snm.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The download pool shared by the high and normal priority downloaders. */
@RunWith(RobolectricTestRunner.class)
public class DownloadExecutorTest {
    /**
     * Shared by every Held task, so one countDown releases all of them at once.
     */
    private final CountDownLatch mGo = new CountDownLatch(1);
    private final AtomicInteger mIds = new AtomicInteger();

    /** A download that holds its slot until the test lets it go. */
    private class Held extends DownloadRunnable {
        /**
         * Each Held gets a new user from user(), so no two downloads share a user id.
         */
        Held(int priority) {
            super(RuntimeEnvironment.getApplication(), new DownloadObject(1, "a", user(), 1), priority);
        }

        @Override
        public void run() {
            try {
                mGo.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool thread can still see it after the wait
                // ends.
                Thread.currentThread().interrupt();
            }
        }
    }

    private SocialNetworkUser user() {
        SocialNetworkUser user = new SocialNetworkUser();
        // Ids run u1, u2, and so on, for each test instance.
        user.setId("u" + mIds.incrementAndGet());
        return user;
    }

    @Test
    public void tasksAskedFitTheFreeSlotsAndAStoppedPoolEndsItsThreads() throws Exception {
        SnmTestSupport.freshApp();
        final DownloadExecutor executor = DownloadExecutor.getInstance();
        final AtomicInteger highLeft = new AtomicInteger(5);
        final AtomicInteger normalLeft = new AtomicInteger(5);
        executor.registerExecutorListener(new DownloadExecutor.HighPriorityExecutorListener() {
            @Override
            public void onFinishExecute() {
                if (highLeft.getAndDecrement() > 0) executor.execute(new Held(Thread.MAX_PRIORITY));
            }
        });
        executor.registerExecutorListener(new DownloadExecutor.NormalPriorityExecutorListener() {
            @Override
            public void onFinishExecute() {
                if (normalLeft.getAndDecrement() > 0) executor.execute(new Held(Thread.MIN_PRIORITY));
            }
        });

        // four slots: three high tasks and one normal one are taken, none is left waiting
        executor.start();
        // getAndDecrement returns the old value, so 5, 4 and 3 each submitted a task and 2 is
        // left.
        assertEquals(2, highLeft.get());
        assertEquals(4, normalLeft.get());
        assertEquals(0, executor.getQueue().size());

        mGo.countDown();
        boolean stopped = false;
        for (int i = 0; i < 500 && !stopped; i++) {
            Thread.sleep(10);
            // A counter goes below zero only after its listener has seen 0, that is after all five
            // of its tasks were submitted. The && keeps stop() from being tried until both sides
            // get there. The loop gives up after 500 sleeps of 10 ms.
            stopped = highLeft.get() < 0 && normalLeft.get() < 0 && executor.stop();
        }
        assertTrue(stopped);
        // a stopped pool ends its threads, and the next pool has its own queue
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertNotSame(executor.getQueue(), DownloadExecutor.getInstance().getQueue());
    }
}
