package id.co.zenlabex.config;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/**
 * A Groovy shell over the given binding, parented to the config classes' loader so scripts see
 * them.
 */
public class GShell extends GroovyShell {

    public GShell(Binding binding) {
        super(GShell.class.getClassLoader(), binding);
    }
}
