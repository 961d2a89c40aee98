package app.convert

data class SpacingConfig(val left: Int, val top: Int, val right: Int, val bottom: Int)
