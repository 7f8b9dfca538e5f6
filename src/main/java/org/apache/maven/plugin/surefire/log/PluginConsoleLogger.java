/*
 * Prefixes a message with "[WARNING] " and prints it, then prints the throwable's stack trace, to
 * the stream given at construction.
 */
package org.apache.maven.plugin.surefire.log;

import java.io.PrintStream;

/**
 * Writes the plugin's messages to a stream.
 */
public final class PluginConsoleLogger
{
    private final PrintStream out;

    public PluginConsoleLogger( PrintStream out )
    {
        this.out = out;
    }

    public void warning( String message, Throwable t )
    {
        out.println( "[WARNING] " + message );
        t.printStackTrace( out );
    }
}
