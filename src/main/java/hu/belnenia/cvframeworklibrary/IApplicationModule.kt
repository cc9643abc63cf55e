/*
 * Lets an application add its own Koin module alongside the library's.
 */
package hu.belnenia.cvframeworklibrary

import org.koin.core.module.Module

interface IApplicationModule {
    val modules: Module
}
