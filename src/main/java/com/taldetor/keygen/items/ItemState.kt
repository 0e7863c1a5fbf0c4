/*
 * Snapshot for the settings screen. create copies the flags and length bounds from a config and
 * sets each enabled toggle from whether the config's value is non-empty. The displayed text comes
 * in separately, so it can stay filled while its toggle is off.
 */
package com.taldetor.keygen.items

data class ItemState(
    val bigChars: Boolean,
    val smallChars: Boolean,
    val digitalChars: Boolean,
    val symbolsChars: Boolean,
    val customCharsEnabled: Boolean,
    val customChars: String,
    val dictonaryPathEnabled: Boolean,
    val dictonaryPath: String,
    val minimumLength: Int,
    val maximumLength: Int
) {
    companion object Factory {
        fun create(config: ItemPasswordConfig, customChars: String, dictonaryPath: String) = ItemState(
            config.bigChars,
            config.smallChars,
            config.digitalChars,
            config.symbolsChars,
            config.customChars.isNotEmpty(),
            customChars,
            config.dictonaryPath.isNotEmpty(),
            dictonaryPath,
            config.minimumLength,
            config.maximumLength
        )
    }
}
