/*
 * When isUseReflex returns true, the base constructor fills the receiver's public fields with
 * objects from YiHttp.getService, chosen by each field's declared type. Subclasses opt in by
 * overriding isUseReflex.
 */
package com.fennoza.library.net

import com.fennoza.library.net.utils.LogUtils

open class BaseRepository {
    companion object {
        private const val TAG = "BaseRepository"
    }

    open fun isUseReflex() = false

    init {
        //通过反射为非接口类型的公开字段注入服务实例
        if (isUseReflex()) {
            // Class.fields returns public fields only, inherited ones included.
            this::class.java.fields
                .map {
                    return@map it.apply {
                        isAccessible = true
                    }
                }.filterNot {
                    it.type.isInterface
                }.forEach { field ->
                    field.set(this@BaseRepository, YiHttp.getService(field.type))
                    // Logs the runtime class of the object just injected.
                    LogUtils.d("${field.get(this@BaseRepository).javaClass}")
                }
        }
    }
}
