/*
 * Builds the test class path from the test output, then the main output, then the dependencies,
 * and picks the layout by whether the test output holds module-info.class. Without that file, the
 * main output's descriptor is resolved and the comma-separated packages are opened. JUnit Platform
 * arguments are always appended with the modular-path flag set. It prints the class path, the
 * module path, then one argument per line.
 */
package org.apache.maven.plugin.surefire;

import static java.util.Arrays.asList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.surefire.log.PluginConsoleLogger;
import org.apache.maven.surefire.booter.Classpath;
import org.apache.maven.surefire.providerapi.ProviderRequirements;
import org.codehaus.plexus.languages.java.jpms.LocationManager;
import org.codehaus.plexus.languages.java.jpms.ResolvePathRequest;

/**
 * Prints the class path, the module path and the JPMS arguments for
 * {@code <main-output> <test-output> <test-packages, comma-separated> <dependency>...}.
 */
public final class ModulePathJpmsExample
{
    public static void main( String[] args ) throws IOException
    {
        List<String> elements = new ArrayList<>( asList( args[1], args[0] ) );
        // args[2] is the package list, which subList(3, ...) leaves out; with fewer than three
        // arguments this throws.
        elements.addAll( asList( args ).subList( 3, args.length ) );
        Classpath testClasspath = new Classpath( elements );
        boolean testDescriptor = new File( args[1], "module-info.class" ).exists();
        ModulePathJpmsArguments.Layout layout;
        if ( testDescriptor )
        {
            layout = ModulePathJpmsArguments.forTestModule( testClasspath );
        }
        else
        {
            LocationManager locationManager = new LocationManager();
            // Resolving the main output reads its module descriptor; logger warnings go to
            // System.out, mixed with the printed paths.
            layout = ModulePathJpmsArguments.forMainModule( locationManager, testClasspath,
                    locationManager.resolvePath( ResolvePathRequest.ofFile( new File( args[0] ) ) )
                            .getModuleDescriptor(), System.getProperty( "java.home" ),
                    asList( args[2].split( "," ) ), new PluginConsoleLogger( System.out ) );
        }
        List<String[]> jpmsArguments = new ArrayList<>( layout.getJpmsArguments() );
        jpmsArguments.addAll( ModulePathJpmsArguments.junitPlatformArguments(
                new ProviderRequirements( true, testDescriptor ) ) );
        // Elements are joined with the platform separator, ':' on Unix and ';' on Windows; an
        // empty path prints a blank line.
        System.out.println( String.join( File.pathSeparator, layout.getClasspath().getClassPath() ) );
        System.out.println( String.join( File.pathSeparator, layout.getModulepath().getClassPath() ) );
        for ( String[] pair : jpmsArguments )
        {
            System.out.println( String.join( " ", pair ) );
        }
    }
}
