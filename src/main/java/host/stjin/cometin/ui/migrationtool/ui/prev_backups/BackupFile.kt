/*
 * Holds one backup's timestamp and file name for the previous-backups list.
 */
package host.stjin.cometin.ui.migrationtool.ui.prev_backups

class BackupFile(lastModified: Long, name: String) {
    var backupTimestamp: Long = lastModified
    var backupFileName: String = name
}
