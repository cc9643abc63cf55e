/*
 * User roles, with ADMIN and USER as the only two values.
 */
package hu.belnenia.ats_ble.model

enum class Role {ADMIN, USER}
