/*
 * Carries two flags fixed at construction: whether the fork uses a module path and whether the
 * tests have their own module descriptor. The tests expect JUnit Platform opens only when both are
 * true.
 */
package org.apache.maven.surefire.providerapi;

/**
 * What the forked JVM of a test provider needs.
 */
public final class ProviderRequirements
{
    private final boolean modularPath;
    private final boolean testModuleDescriptor;

    public ProviderRequirements( boolean modularPath, boolean testModuleDescriptor )
    {
        this.modularPath = modularPath;
        this.testModuleDescriptor = testModuleDescriptor;
    }

    public boolean isModularPath()
    {
        return modularPath;
    }

    public boolean hasTestModuleDescriptor()
    {
        return testModuleDescriptor;
    }
}
