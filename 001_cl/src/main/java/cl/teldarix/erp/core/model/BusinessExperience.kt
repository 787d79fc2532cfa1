/*
 * Six kinds of business experience, including GENERIC, with no attached data.
 */
package cl.teldarix.erp.core.model

enum class BusinessExperience {
    RETAIL,
    FOOD_SERVICE,
    GROCERY,
    CLOTHING,
    CAFE_BAR,
    GENERIC,
}
