package app.adapter

/** An entry that SpacingItemDecoration pads. */
interface SpacedItemData
