/*
 * Holds the supported and enabled tag type lists, plus the wiegand type and a power byte.
 */
package hu.belnenia.ats_ble.model

data class Config (

    var supportedTags: List<TagType>,
    var enabledTags: List<TagType>,
    val wiegandType: Int,
    val power: Byte

)
