package app.audio

/** An entry of a list adapter. */
interface ItemData
