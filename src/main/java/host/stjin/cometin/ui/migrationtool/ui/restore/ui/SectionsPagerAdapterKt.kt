package host.stjin.cometin.ui.migrationtool.ui.restore.ui

import host.stjin.cometin.R

/**
 * Titles of the tabs shown by [SectionsPagerAdapter].
 */
internal val TAB_TITLES = arrayOf(
    R.string.modules,
    R.string.settings
)
