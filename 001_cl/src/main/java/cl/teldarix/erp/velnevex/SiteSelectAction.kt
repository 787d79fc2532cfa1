/*
 * Wraps a site option as a no-argument function that passes the option's site to a callback.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.model.SiteOption

internal class SiteSelectAction(
    private val onSelect: (SiteSummary) -> Unit,
    private val option: SiteOption
) : () -> Unit {
    fun select() {
        onSelect(option.site)
    }

    override fun invoke() {
        select()
    }
}
