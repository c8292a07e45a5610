package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/** Tells apart bindings made for one SDK module, e.g. "CORE_MODULE". */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)

/** Tells apart the default, IO and main coroutine contexts. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)

/** Tells apart the SDK's settings, e.g. "CLIENT_API_KEY". */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)
