package cl.teldarix.erp.velnevex

/**
 * Pairing of a menu item with its submenu items.
 */
internal data class SidebarEntry(val menu: MenuItem, val subs: List<SubMenuItem>)
