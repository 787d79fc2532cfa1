/*
 * Six POS setup kinds, each listed and labelled once in AppModels.
 */
package cl.teldarix.erp.core.model

enum class PosConfigurationType {
    SALES,
    MINIMARKET,
    RESTAURANT,
    GROCERY,
    CLOTHING,
    CAFE_BAR,
}
