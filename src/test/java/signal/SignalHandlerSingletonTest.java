/*
 * Installs SignalHandlerSingleton.instance for USR2, raises the signal and waits briefly, then
 * checks that the process is still running and the handler is still installed; the earlier handler
 * is restored in finally.
 */
package signal;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class SignalHandlerSingletonTest {

    @Test
    public void aRoutedSignalIsIgnoredAndTheProcessGoesOn() throws InterruptedException {
        Signal usr2 = new Signal("USR2");
        SignalHandler previous = Signal.handle(usr2, SignalHandlerSingleton.instance);
        try {
            Signal.raise(usr2);
            Thread.sleep(200);
            assertSame(SignalHandlerSingleton.instance, Signal.handle(usr2, SignalHandlerSingleton.instance));
        } finally {
            Signal.handle(usr2, previous);
        }
    }
}
