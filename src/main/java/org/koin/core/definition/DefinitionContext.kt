/*
 * Base for the receiver of definition lambdas, letting them fetch dependencies and properties from
 * a Koin instance. Subclasses pick the scope used by the scope-less get by implementing
 * currentScope. The other get overload takes an explicit scope, and getFromScope looks one up by
 * id, so both bypass currentScope. Reified type parameters supply the class for the scope lookups.
 */
package org.koin.core.definition

import org.koin.core.Koin
import org.koin.core.error.MissingPropertyException
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * DefinitionContext - Applied from receivers
 *
 * @param koin
 *
 * @suppress
 */
sealed class DefinitionContext(
        val koin: Koin
) {
    /**
     * Get scope instance
     */
    abstract fun currentScope(): Scope

    /**
     * @see Koin.get
     */
    inline fun <reified T : Any> get(
            qualifier: Qualifier? = null,
            noinline parameters: ParametersDefinition? = null): T =
            currentScope().get(T::class, qualifier, parameters)

    /**
     * @see Koin.get
     */
    inline fun <reified T : Any> get(
            qualifier: Qualifier? = null,
            scope: Scope,
            noinline parameters: ParametersDefinition? = null): T =
            scope.get(T::class, qualifier, parameters)

    /**
     * Get instance from scope id
     */
    inline fun <reified T : Any> getFromScope(
            scopeId: String,
            qualifier: Qualifier? = null,
            noinline parameters: ParametersDefinition? = null): T {
        val scope = koin.getScope(scopeId)
        return scope.get(T::class, qualifier, parameters)
    }

    /**
     * Get property value
     */
    fun <T : Any> getProperty(key: String, defaultValue: T? = null): T {
        // Any null result from Koin becomes a MissingPropertyException naming the key, so callers
        // never receive null.
        return koin.getProperty(key, defaultValue) ?: throw MissingPropertyException("Property '$key' is missing")
    }
}
