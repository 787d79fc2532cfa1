package cl.teldarix.erp.velnevex

/**
 * File-private pairing of a menu item with its submenu items; unusable outside this file.
 */
private data class SidebarEntry(val menu: MenuItem, val subs: List<SubMenuItem>)
