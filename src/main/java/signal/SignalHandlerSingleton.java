package signal;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalHandlerSingleton  implements SignalHandler {

    /**
     * The single shared handler; the private constructor keeps it the only instance.
     */
    public static final SignalHandlerSingleton instance = new SignalHandlerSingleton();

    private SignalHandlerSingleton() { }

    /**
     * The empty body means any signal delivered to this handler is consumed with no action.
     */
    @Override
    public void handle(Signal signal) { }

}
