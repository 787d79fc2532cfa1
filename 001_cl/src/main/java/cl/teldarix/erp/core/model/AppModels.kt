/*
 * Defines the fixed set of point-of-sale setup choices and a short Spanish label for each setup
 * mode. Each option pairs a PosConfigurationType with a title, subtitle and description. Both the
 * option list and configurationLabel cover all six PosConfigurationType values, one entry or
 * branch each.
 */
package cl.teldarix.erp.core.model

/**
 * Entries follow the enum declaration order, and each type appears exactly once. Nothing checks
 * this list against the enum, so a new PosConfigurationType constant needs its own entry added
 * here by hand.
 */
val posConfigurationOptions = listOf(
    PosConfigurationOption(
        type = PosConfigurationType.SALES,
        title = "Punto de ventas",
        subtitle = "Ventas generales y mostrador",
        description = "Interfaz mas transversal para caja, cobro, consulta de ventas y operacion comercial general.",
    ),
    PosConfigurationOption(
        type = PosConfigurationType.MINIMARKET,
        title = "Minimarket",
        subtitle = "Retail, abarrotes y venta minorista",
        description = "Prioriza inventario, reposicion, codigos de barra, stock y dinamica de caja rapida.",
    ),
    PosConfigurationOption(
        type = PosConfigurationType.RESTAURANT,
        title = "Restaurant",
        subtitle = "Comida rapida, sushi o food service",
        description = "Enfatiza pedidos, cola operativa, caja del local y flujo de cocina o despacho.",
    ),
    PosConfigurationOption(
        type = PosConfigurationType.GROCERY,
        title = "Abarrotes",
        subtitle = "Tienda de conveniencia y abarrotes",
        description = "Gestion de inventario por unidad, codigos de barra, reposicion rapida y venta asistida.",
    ),
    PosConfigurationOption(
        type = PosConfigurationType.CLOTHING,
        title = "Tienda de ropa",
        subtitle = "Boutique, zapateria y accesorios",
        description = "Variantes por talle y color, inventario de prendas, venta rapida y gestion de stock.",
    ),
    PosConfigurationOption(
        type = PosConfigurationType.CAFE_BAR,
        title = "Cafeteria / Bar",
        subtitle = "Cafe, bar, heladeria y picoteo",
        description = "Pedidos por mesa, caja rapida, menu digital y flujo de preparacion.",
    ),
)

/**
 * The when has no else branch, so adding a PosConfigurationType constant stops compilation here
 * until it gets a label; for example, CAFE_BAR returns "Modo cafeteria/bar".
 */
fun configurationLabel(type: PosConfigurationType): String = when (type) {
    PosConfigurationType.SALES -> "Modo ventas"
    PosConfigurationType.MINIMARKET -> "Modo minimarket"
    PosConfigurationType.RESTAURANT -> "Modo restaurant"
    PosConfigurationType.GROCERY -> "Modo abarrotes"
    PosConfigurationType.CLOTHING -> "Modo tienda de ropa"
    PosConfigurationType.CAFE_BAR -> "Modo cafeteria/bar"
}
