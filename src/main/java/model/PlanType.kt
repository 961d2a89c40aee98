/*
 * Support plans; ANNUAL_MONTHLY has no SKU and only carries a derived price.
 */
package model

enum class PlanType {
    ANNUAL,
    MONTHLY,
    ANNUAL_MONTHLY,
    ONE_TIME,
    ONE_TIME_STRIKETHROUGH
}
