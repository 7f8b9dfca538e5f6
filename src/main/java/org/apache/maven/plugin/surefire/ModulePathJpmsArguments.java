/*
 * Builds the class path, module path and extra module-system options for a forked test JVM.
 * forMainModule asks the LocationManager to resolve the test class path against the main module
 * descriptor. It logs failures for single path elements and splits the rest into class path and
 * module path. It then passes the same resolve result to of, which derives the export and open
 * options. forTestModule places everything on the module path with no extra options, while
 * junitPlatformArguments adds JUnit Platform options on its own.
 */
package org.apache.maven.plugin.surefire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.maven.plugin.surefire.log.PluginConsoleLogger;
import org.apache.maven.surefire.booter.Classpath;
import org.apache.maven.surefire.providerapi.ProviderRequirements;
import org.codehaus.plexus.languages.java.jpms.JavaModuleDescriptor;
import org.codehaus.plexus.languages.java.jpms.LocationManager;
import org.codehaus.plexus.languages.java.jpms.ResolvePathsRequest;
import org.codehaus.plexus.languages.java.jpms.ResolvePathsResult;

/**
 * Creates the class path, the module path and the JPMS arguments for the forked JVM:
 *
 * <ul>
 *     <li>with a main module descriptor, the test class path is resolved and split into class path
 *     and module path;</li>
 *     <li>with a test module descriptor, the whole test class path goes on the module path.</li>
 * </ul>
 */
final class ModulePathJpmsArguments
{
    private ModulePathJpmsArguments()
    {
        // Throwing here stops even reflective instantiation of this static-only holder.
        throw new IllegalAccessError( "Utility class" );
    }

    /**
     * Holds arguments and changes for the forked JVM in order to move to the Java 9 module path
     */
    static final class Layout
    {
        private final Classpath classpath;
        private final Classpath modulepath;
        /**
         * Each entry is a two-element array of option name and value, as built by of and
         * junitPlatformArguments.
         */
        private final List<String[]> jpmsArguments;

        Layout( Classpath classpath, Classpath modulepath, List<String[]> jpmsArguments )
        {
            this.classpath = classpath;
            this.modulepath = modulepath;
            this.jpmsArguments = jpmsArguments;
        }

        Classpath getClasspath()
        {
            return classpath;
        }

        Classpath getModulepath()
        {
            return modulepath;
        }

        List<String[]> getJpmsArguments()
        {
            return jpmsArguments;
        }
    }

    static Layout forMainModule( LocationManager locationManager, Classpath testClasspath,
                                 JavaModuleDescriptor mainModule, String javaHome,
                                 Collection<String> testPackages,
                                 PluginConsoleLogger logger )
            throws IOException
    {
        // Resolution also takes in statically required modules and all service providers, and
        // looks up system modules under javaHome.
        ResolvePathsRequest<String> req = ResolvePathsRequest.ofStrings( testClasspath.getClassPath() )
                .setIncludeAllProviders( true )
                .setJdkHome( javaHome )
                .setIncludeStatic( true )
                .setModuleDescriptor( mainModule );

        ResolvePathsResult<String> result = locationManager.resolvePaths( req );

        // A failure on one path element is only logged, so the layout is still built from the
        // elements that did resolve.
        for ( Map.Entry<String, Exception> entry : result.getPathExceptions().entrySet() )
        {
            logger.warning( "Exception for '" + entry.getKey() + "'.", entry.getValue() );
        }

        // Module path entries are the keys of the module-path map, so their order follows that
        // map's iteration order.
        return new Layout( new Classpath( result.getClasspathElements() ),
                new Classpath( result.getModulepathElements().keySet() ),
                of( result, mainModule.name(), testPackages ) );
    }

    static Layout forTestModule( Classpath testClasspath )
    {
        // A test module descriptor needs no split, so the class path is empty and no extra options
        // are added here.
        return new Layout( Classpath.emptyClasspath(), testClasspath, Collections.emptyList() );
    }

    static List<String[]> of( ResolvePathsResult<String> result, String mainModule, Collection<String> testPackages )
    {
        // Sorted sets drop duplicate names and keep the generated options in a stable alphabetical
        // order.
        SortedSet<String> exports = new TreeSet<>();
        SortedSet<String> modules = new TreeSet<>();

        Map<String, JavaModuleDescriptor> descriptors = result.getPathElements();
        Map<String, ?> modulePath = result.getModulepathElements();
        // If either map is null, nothing is collected and the method returns an empty list.
        if ( descriptors != null && modulePath != null )
        {
            for ( String element : modulePath.keySet() )
            {
                JavaModuleDescriptor module = descriptors.get( element );
                // Path elements with no descriptor, or with a descriptor that has no name, add
                // neither a module nor exports.
                if ( module != null && module.name() != null )
                {
                    modules.add( module.name() );

                    // qualified exports are opened up to the unnamed module as well
                    for ( JavaModuleDescriptor.JavaExports export : module.exports() )
                    {
                        Set<String> targets = export.targets();
                        // Only exports with a non-empty target list are recorded, e.g. module lib
                        // exporting lib.internal to some module yields lib/lib.internal.
                        if ( targets != null && !targets.isEmpty() )
                        {
                            exports.add( module.name() + "/" + export.source() );
                        }
                    }
                }
            }
        }

        List<String[]> args = new ArrayList<>( );
        for ( String export : exports )
        {
            // For example, lib/lib.internal becomes the pair --add-exports and
            // lib/lib.internal=ALL-UNNAMED.
            args.add( new String[] { "--add-exports", export + "=ALL-UNNAMED" } );
        }

        // The main module is never a target of its own opens. With modules {app, junit, lib}, main
        // module app and test package app.t, the result is --add-opens app/app.t=junit,lib.
        modules.remove( mainModule );
        if ( !modules.isEmpty() )
        {
            String targets = String.join( ",", modules );
            for ( String testPackage : testPackages )
            {
                args.add( new String[] { "--add-opens", mainModule + "/" + testPackage + "=" + targets } );
            }
        }

        return args;
    }

    static List<String[]> junitPlatformArguments( ProviderRequirements forkRequirements )
    {
        // Both conditions must hold; otherwise an empty immutable list is returned.
        if ( forkRequirements.isModularPath() && forkRequirements.hasTestModuleDescriptor() )
        {
            List<String[]> args = new ArrayList<>();
            // These two options open packages of org.junit.platform.commons to code on the class
            // path.
            args.add( new String[]{
                    "--add-opens",
                    "org.junit.platform.commons/org.junit.platform.commons.util=ALL-UNNAMED" } );
            args.add( new String[]{
                    "--add-opens",
                    "org.junit.platform.commons/org.junit.platform.commons.logging=ALL-UNNAMED" } );
            return args;
        }
        else
        {
            return Collections.emptyList();
        }
    }
}
