/*
 * Checks EventHandler, a queue that hands each posted EventFilter to its registered listeners on a
 * thread of its own, along with its delayed variant and ProgressListener's many entry points.
 * Recorder counts down a latch per event, so a test can wait for delivery and then compare
 * payloads, threads and arrival times. After releaseAll is called with the first queue's tag,
 * later posts to that queue are not delivered.
 */
package ji.v1event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The event queue the panels register with, and the progress commands decoders send.
 */
class EventSourcesTest {

    static class Recorder implements EventHandler.Listener {
        final Vector payloads = new Vector();
        final Vector threads = new Vector();
        final Vector times = new Vector();
        final CountDownLatch done;

        /**
         * The latch opens after the given number of events, so await returns once that many have
         * arrived.
         */
        Recorder(int expected) { done = new CountDownLatch(expected); }

        public void onEvent(EventFilter e) {
            payloads.addElement(e.getPayload());
            threads.addElement(Thread.currentThread());
            times.addElement(Long.valueOf(System.currentTimeMillis()));
            done.countDown();
        }
    }

    @Test
    void queueDeliversInOrderOnItsOwnThreadUntilReleased() throws Exception {
        EventHandler queue = new EventHandler("jiDocumentEvents", "-t1");
        Recorder first = new Recorder(3);
        Recorder second = new Recorder(3);
        queue.addListener(first);
        queue.addListener(second);
        // Adding first a second time does not double its deliveries: it still receives exactly
        // three events.
        queue.addListener(first);

        EventFlag flag = new EventFlag(this, 47, 2);
        DocumentCommand cmd = new DocumentCommand(this, 4, "50");
        // post, a and enqueue all feed the same queue, and the payloads arrive in the order they
        // were posted.
        queue.post(new EventFilter(this, flag, true));
        queue.a(new EventFilter(this, cmd, false));
        queue.enqueue(new EventFilter(this, "third", false));

        assertTrue(first.done.await(5, TimeUnit.SECONDS));
        assertTrue(second.done.await(5, TimeUnit.SECONDS));
        assertEquals(3, first.payloads.size());
        assertEquals(flag, first.payloads.elementAt(0));
        assertEquals(cmd, first.payloads.elementAt(1));
        assertEquals("third", second.payloads.elementAt(2));
        // Delivery runs on the queue's thread, not on the caller's.
        assertNotSame(Thread.currentThread(), first.threads.elementAt(0));

        EventHandler.releaseAll("-t1");
        queue.post(new EventFilter(this, "late", false));
        // The 200 ms wait gives a late delivery time to show up, and the count staying at three
        // shows that the post was dropped.
        Thread.sleep(200);
        assertEquals(3, first.payloads.size());
    }

    @Test
    void delayedQueueHoldsEachEventBack() throws Exception {
        EventHandler queue = new EventHandler("jiDocumentEventsDelayed", true, 200, "-t2");
        Recorder r = new Recorder(1);
        queue.addListener(r);
        long posted = System.currentTimeMillis();
        queue.dispatch(new EventFilter(this, "deferred", true));
        assertTrue(r.done.await(5, TimeUnit.SECONDS));
        // The delayed queue holds the event back, so it arrives at least 200 ms after dispatch.
        assertTrue(((Long) r.times.elementAt(0)).longValue() - posted >= 200);
        queue.dispose();
    }

    @Test
    void everyProgressNameReachesTheListenerAndAReusedCommandCountsAsNew() {
        final Vector got = new Vector();
        final Object panel = new Object();
        ProgressListener listener = new ProgressListener() {
            public void postEvent(DocumentCommand e) {
                // as DocumentPanel2.handleEvent: each command is handled once per panel
                if (!e.isHandledBy(panel)) {
                    e.markHandledBy(panel);
                    got.addElement(e.getText());
                }
            }
        };
        DocumentCommand progress = new DocumentCommand(this, 4, "");
        String[] steps = { "10", "20", "30", "40", "50", "60", "70", "80", "90" };
        int i = 0;
        // Each of the eight calls goes through a different ProgressListener method yet reaches
        // postEvent. Each changes the command's text first, which lets the same object be recorded
        // again.
        progress.setValue(steps[i++]); listener.progressChanged(progress);
        progress.setText(steps[i++]);  listener.handleCommand(progress);
        progress.setMessage(steps[i++]); listener.handleEvent(progress);
        progress.setValue(steps[i++]); listener.commandPerformed(progress);
        progress.setValue(steps[i++]); listener.eventOccurred(progress);
        progress.setValue(steps[i++]); listener.post(progress);
        progress.setValue(steps[i++]); listener.dispatch(progress);
        progress.setValue(steps[i++]); listener.handle(progress);
        // A repeat with no change in between is recognised as already handled, so got ends with
        // eight entries, the last being "80", and steps[8] is never used.
        listener.handle(progress);
        assertEquals(8, got.size());
        assertEquals("80", got.lastElement());
        // Handling the command does not consume it.
        assertFalse(progress.isConsumed());
    }
}
