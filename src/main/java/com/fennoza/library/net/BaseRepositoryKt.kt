/*
 * Services come lazily from YiHttp.getService, or at once through createRealService. Repositories
 * come lazily from T's no-argument constructor.
 */
package com.fennoza.library.net

inline fun <reified T> createService(): Lazy<T> = lazy {
    YiHttp.getService(T::class.java)
}

inline fun <reified T> createRealService(): T = createService<T>().value

inline fun <reified T> createRepository(): Lazy<T> = lazy {
    return@lazy T::class.java.newInstance()
}
