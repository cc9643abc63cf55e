/*
 * Definition context that resolves dependencies from the Koin root scope.
 */
package org.koin.core.definition

import org.koin.core.Koin
import org.koin.core.scope.Scope

/**
 * @suppress
 */
internal class DefaultContext(koin: Koin) : DefinitionContext(koin) {
    override fun currentScope(): Scope = koin.rootScope

}
