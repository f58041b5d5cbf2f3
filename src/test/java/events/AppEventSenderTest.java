package events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppEventSenderTest {
    private final List<String> got = new ArrayList<>();
    private final MsgListener listener = (key, args) -> got.add(key + ":" + args);

    @Test
    public void deliversToListenersOfTheCodeUntilUnregistered() {
        AppEventSender bus = AppEventSender.getInstance();
        bus.register(listener, 17);
        bus.register(listener, 17);
        bus.send(17, "a");
        bus.send(18, "b");
        assertEquals("[17:a]", got.toString());
        bus.unregister(listener);
        bus.send(17, "c");
        assertEquals("[17:a]", got.toString());
    }

    @Test
    public void sendFromAnotherThreadArrivesOnTheMainThread() throws Exception {
        final List<Boolean> onMain = new ArrayList<>();
        MsgListener l = (key, args) -> onMain.add(Looper.myLooper() == Looper.getMainLooper());
        AppEventSender.getInstance().register(l, 2);
        Thread t = new Thread(() -> AppEventSender.getInstance().send(2, null));
        t.start();
        t.join();
        assertEquals(0, onMain.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", onMain.toString());
        AppEventSender.getInstance().unregister(l);
    }
}
