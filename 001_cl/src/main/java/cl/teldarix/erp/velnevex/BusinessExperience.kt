/*
 * Fixed set of business kinds, carried by each business profile state.
 */
package cl.teldarix.erp.velnevex

internal enum class BusinessExperience { RETAIL, FOOD_SERVICE, GROCERY, CLOTHING, CAFE_BAR, GENERIC }
