/*
 * Definition context that resolves dependencies from the scope it was constructed with.
 */
package org.koin.core.definition

import org.koin.core.Koin
import org.koin.core.scope.Scope

/**
 * @suppress
 */
internal class ScopedContext(koin: Koin, private val scope: Scope) : DefinitionContext(koin) {
    override fun currentScope(): Scope = scope

}
