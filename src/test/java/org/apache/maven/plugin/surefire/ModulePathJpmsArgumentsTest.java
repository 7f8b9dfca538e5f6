/*
 * Checks how ModulePathJpmsArguments splits a test class path into a class path and a module path,
 * and which --add-opens and --add-exports pairs it builds. Each JPMS argument is a String array,
 * which args joins with spaces for comparison. The result helper wraps two maps as a
 * ResolvePathsResult, so arguments can be checked without real jars. Only the first test builds
 * real files in a temporary folder and reads the logger's captured output.
 */
package org.apache.maven.plugin.surefire;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonMap;
import static org.codehaus.plexus.languages.java.jpms.ModuleNameSource.MODULEDESCRIPTOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.maven.plugin.surefire.ModulePathJpmsArguments.Layout;
import org.apache.maven.plugin.surefire.log.PluginConsoleLogger;
import org.apache.maven.surefire.booter.Classpath;
import org.apache.maven.surefire.providerapi.ProviderRequirements;
import org.codehaus.plexus.languages.java.jpms.JavaModuleDescriptor;
import org.codehaus.plexus.languages.java.jpms.LocationManager;
import org.codehaus.plexus.languages.java.jpms.ModuleNameSource;
import org.codehaus.plexus.languages.java.jpms.ResolvePathsResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModulePathJpmsArgumentsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainModuleLayoutSplitsPathsAndLogsBrokenElements() throws Exception
    {
        // a.jar gets a manifest naming automatic module a, so it can resolve as the module that
        // descriptor m requires; the jar itself holds no entries.
        File a = tmp.newFile( "a.jar" );
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put( Attributes.Name.MANIFEST_VERSION, "1.0" );
        manifest.getMainAttributes().putValue( "Automatic-Module-Name", "a" );
        new JarOutputStream( new FileOutputStream( a ), manifest ).close();
        String dir = tmp.newFolder().getPath();
        // An empty folder and an empty file that is not a real jar, the second expected to fail
        // resolution.
        String broken = tmp.newFile( "broken.jar" ).getPath();
        // Captures logger output; autoflush makes each println reach the buffer before the
        // assertion.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Layout layout = ModulePathJpmsArguments.forMainModule( new LocationManager(),
                new Classpath( asList( a.getPath(), dir, broken ) ),
                JavaModuleDescriptor.newModule( "m" ).requires( "a" ).build(), System.getProperty( "java.home" ),
                singleton( "p" ), new PluginConsoleLogger( new PrintStream( out, true ) ) );

        // Only a, required by m, is expected on the module path; the folder and the broken jar
        // stay on the class path in input order.
        assertEquals( asList( dir, broken ), layout.getClasspath().getClassPath() );
        assertEquals( asList( a.getPath() ), layout.getModulepath().getClassPath() );
        // m opens package p only to a, the single other module on the module path.
        assertEquals( asList( "--add-opens m/p=a" ), args( layout.getJpmsArguments() ) );
        // The failure for the broken element is expected as a warning naming its path.
        assertTrue( out.toString().startsWith( "[WARNING] Exception for '" + broken + "'." ) );
    }

    @Test
    public void testModuleLayoutPutsEverythingOnModulePath()
    {
        // With a test module descriptor, every element is expected on the module path in order,
        // with an empty class path and no extra arguments.
        Layout layout = ModulePathJpmsArguments.forTestModule( new Classpath( asList( "t", "m" ) ) );

        assertTrue( layout.getClasspath().getClassPath().isEmpty() );
        assertEquals( asList( "t", "m" ), layout.getModulepath().getClassPath() );
        assertTrue( layout.getJpmsArguments().isEmpty() );
    }

    @Test
    public void jpmsArguments()
    {
        // b exports s only to c and exports q to everyone.
        JavaModuleDescriptor b = JavaModuleDescriptor.newModule( "b" )
                .exports( "s", singleton( "c" ) ).exports( "q" ).build();
        JavaModuleDescriptor m = JavaModuleDescriptor.newModule( "m" ).build();
        Map<String, JavaModuleDescriptor> descriptors = new HashMap<>();
        // The same descriptor sits under two elements, yet the expected output names b once, so a
        // duplicate module is not repeated.
        descriptors.put( "b.jar", b );
        descriptors.put( "b2.jar", b );
        descriptors.put( "a.jar", JavaModuleDescriptor.newModule( "a" ).exports( "r", singleton( "m" ) ).build() );
        descriptors.put( "m.jar", m );
        Map<String, ModuleNameSource> modulePath = new LinkedHashMap<>();
        // none.jar is on the module path but has no descriptor in the map, and the expected output
        // skips it.
        for ( String element : asList( "b.jar", "none.jar", "a.jar", "b2.jar", "m.jar" ) )
        {
            modulePath.put( element, MODULEDESCRIPTOR );
        }

        // Worked case: a exports r to m and b exports s to c, and each qualified export becomes an
        // export to ALL-UNNAMED, while b's unqualified q adds nothing. m opens p and p2, one pair
        // per package, to a and b but not to itself. a comes before b although b.jar is first on
        // the path.
        assertEquals( asList( "--add-exports a/r=ALL-UNNAMED", "--add-exports b/s=ALL-UNNAMED",
                "--add-opens m/p=a,b", "--add-opens m/p2=a,b" ),
                args( ModulePathJpmsArguments.of( result( descriptors, modulePath ), "m", asList( "p", "p2" ) ) ) );
        // With only the main module there is no module to open to, so the list is empty.
        Map<String, ModuleNameSource> mainOnly = singletonMap( "m.jar", MODULEDESCRIPTOR );
        assertTrue( ModulePathJpmsArguments.of( result( singletonMap( "m.jar", m ), mainOnly ), "m",
                singleton( "p" ) ).isEmpty() );
        // Null maps are expected to give an empty list rather than an exception.
        assertTrue( ModulePathJpmsArguments.of( result( null, modulePath ), "m", singleton( "p" ) ).isEmpty() );
        assertTrue( ModulePathJpmsArguments.of( result( descriptors, null ), "m", singleton( "p" ) ).isEmpty() );
    }

    @Test
    public void junitPlatformOpensOnlyForModularPathWithTestDescriptor()
    {
        // With both flags true, two JUnit Platform commons packages are opened to ALL-UNNAMED, in
        // this order.
        assertEquals( asList(
                "--add-opens org.junit.platform.commons/org.junit.platform.commons.util=ALL-UNNAMED",
                "--add-opens org.junit.platform.commons/org.junit.platform.commons.logging=ALL-UNNAMED" ),
                args( ModulePathJpmsArguments.junitPlatformArguments( new ProviderRequirements( true, true ) ) ) );
        // Either flag false yields no arguments.
        assertTrue( ModulePathJpmsArguments.junitPlatformArguments( new ProviderRequirements( true, false ) ).isEmpty() );
        assertTrue( ModulePathJpmsArguments.junitPlatformArguments( new ProviderRequirements( false, true ) ).isEmpty() );
    }

    /**
     * Turns each pair into one string, e.g. {"--add-opens", "m/p=a"} becomes "--add-opens m/p=a".
     */
    private static List<String> args( List<String[]> pairs )
    {
        List<String> args = new ArrayList<>();
        for ( String[] pair : pairs )
        {
            args.add( String.join( " ", pair ) );
        }
        return args;
    }

    /**
     * Returns the given maps as they are, nulls included, so the tests control exactly what
     * ModulePathJpmsArguments.of sees.
     */
    private static ResolvePathsResult<String> result( final Map<String, JavaModuleDescriptor> descriptors,
                                                      final Map<String, ModuleNameSource> modulePath )
    {
        return new ResolvePathsResult<String>()
        {
            @Override
            public Map<String, JavaModuleDescriptor> getPathElements()
            {
                return descriptors;
            }

            @Override
            public Map<String, ModuleNameSource> getModulepathElements()
            {
                return modulePath;
            }
        };
    }
}
