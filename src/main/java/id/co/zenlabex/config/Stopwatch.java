package id.co.zenlabex.config;

import org.apache.log4j.Logger;

/**
 * Times a named step and logs it at DEBUG on the "id.co.zenlabex.config.Stopwatch" logger. With
 * that logger above DEBUG, start hands back one shared watch that does nothing, so the name is
 * never built.
 */
public class Stopwatch {

    static Logger log = Logger.getLogger(Stopwatch.class);
    static final Stopwatch NOOP = new Stopwatch(null);

    final String name;
    final long start;

    Stopwatch(String name) {
        this.name = name;
        this.start = System.nanoTime();
    }

    public static boolean isEnabled() {
        return log.isDebugEnabled();
    }

    public static boolean isDisabled() {
        return !log.isDebugEnabled();
    }

    /**
     * The watch that does nothing.
     */
    public static Stopwatch noop() {
        return NOOP;
    }

    /**
     * ${1}, ${2} and so on in the name stand for the arguments in order.
     */
    public static Stopwatch start(String name, Object... args) {
        if (isDisabled()) {
            return NOOP;
        }
        for (int i = 0; i < args.length; i++) {
            name = name.replace("${" + (i + 1) + "}", String.valueOf(args[i]));
        }
        return new Stopwatch(name);
    }

    public void stop() {
        if (name != null && log.isDebugEnabled()) {
            log.debug(name + " " + (System.nanoTime() - start) / 1000 + " us");
        }
    }
}
