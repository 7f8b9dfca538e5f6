/*
 * Holds path elements in their given order. The constructor copies the collection into a read-only
 * list, so later changes to the caller's collection don't show and the list from getClassPath
 * cannot be modified.
 */
package org.apache.maven.surefire.booter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of class path or module path elements.
 */
public final class Classpath
{
    private final List<String> elements;

    public Classpath( Collection<String> elements )
    {
        this.elements = Collections.unmodifiableList( new ArrayList<>( elements ) );
    }

    public static Classpath emptyClasspath()
    {
        return new Classpath( Collections.<String>emptyList() );
    }

    public List<String> getClassPath()
    {
        return elements;
    }
}
