package com.taldetor.keygen.items

data class ItemState(
    val isBigChars: Boolean,
    val isSmallChars: Boolean,
    val isDigitalChars: Boolean,
    val isSymbolsChars: Boolean,
    val isCustomChars: Boolean,
    val customChars: String,
    val isDictonaryPath: Boolean,
    val dictonaryPath: String,
    val minimumLength: Int,
    val maximumLength: Int
) {
    companion object Factory {
        /**
         * The flags come from whether the config strings are non-empty, but the texts come from
         * the separate arguments and can differ from config.
         */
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
